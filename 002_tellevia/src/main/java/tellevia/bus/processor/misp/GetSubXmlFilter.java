/*
 * Extracts fragments from an XML payload: process parses it and writes only the content of each
 * element matching the configured namespace and local name into a temp file, which replaces the
 * payload. transform chains a namespace-aware SAX reader, a GetSubXmlFilterImpl and a Xerces
 * XMLSerializer, so events flow from reader to filter to serializer to file. The filter forwards
 * element and text events only inside a match, optionally including the matching element's own
 * tags. Events it does not override pass through unchanged.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 *  サブXMLを取り出すフィルタ
 * 指定した名前空間、要素名に一致する非結合要素を取り出し、
 * 出力するフィルタ
 */
public class GetSubXmlFilter implements Processor {
    //Log instance
    private static Log log = LogFactory.getLog(GetSubXmlFilter.class);

    //target XML namespace
	private String targetNameSpace = "";

    //target XML tag name
    private String targetTagName = "";

    //if true include target XML tag / default false
    private boolean includeTargetTag = false;

    //work directory
    private File workDir = 
        new File(SystemProps.get("system.work.path","./work"));



    /**
	 * コンストラクタ．
	 * 取り出しXML要素の指定を行う.
	 *   nameSpace:名前空間
	 *    tagName:要素名
	 *    includeTargetTag:始発要素名も含める場合はtrue、
	 *   始発要素名を除いた下位の要素のみを出力する場合はfalse
	 */
    public GetSubXmlFilter(
       String nameSpace,
       String tagName,
       boolean includeTargetTag)
    { 
    	// Empty strings act as wildcards; null values are not allowed, since startElement calls
    	// equals on both.
    	super();
        targetNameSpace = nameSpace;
        targetTagName = tagName;
        this.includeTargetTag = includeTargetTag;
    }

	/**
	 *  指定されたタグの子要素全てを取り出す
	 * @param message XMLを持つメッセージ
	 */
    public void process(Message message) throws ProcessorException {
    	// 引数チェック
        if(message == null) {
            // A null message fails before a temp file is created.
            ProcessorException e =
                new BuiltinFilterException("A message is null.");
            e.fillInStackTrace();
            throw e;
        }

        File workFile = null;
		try {
			// ファイルに出力
			workFile = File.createTempFile(GetSubXmlFilter.class.getName(),".xml",workDir);

			//ファイルへの出力ストリーム
			OutputStream out = new BufferedOutputStream(new FileOutputStream(workFile));
			//バッファリングされた入力ストリーム
			InputStream in = new BufferedInputStream(message.getPayload().getInputStream());
            
			//入力ストリームをパースし、指定要素の下位要素のみを出力する
			try {
				// Both streams are closed even when transform throws; closing the buffered output
				// pushes the serializer's bytes into workFile.
				transform(in, out);
			} finally {
				in.close();
				out.close();
			}
			
			// The payload is replaced only after the whole document has been written.
			StandardPayload payload = new StandardPayload();
			payload.attach(workFile);
			message.setPayload(payload);
        } catch (Exception e) {
        	// On failure the partly written temp file is deleted and the old payload stays. The
        	// cause is logged at error level and rethrown as BuiltinFilterException with its
        	// message only.
        	if (workFile != null) {
        		workFile.delete();
        	}
        	log.error(e.getMessage(), e);
        	BuiltinFilterException ex = new BuiltinFilterException(e.getMessage());
            ex.fillInStackTrace();
            throw ex;
        }
    }

	/**
	 *  XML形式の入力ファイルをパースし、指定タグの下位要素のみを出力します．
	 *  バッファリングされた入力ストリームを指定された出力ストリームに出力します。
	 * @param in バッファリングされた入力ストリーム
	 * @param out 出力ストリーム
	 * @throws ProcessorException 例外発生
	 */
    protected void transform(
    	InputStream in,
    	OutputStream out)
        throws ProcessorException {

    	try {
    		// filter.parse installs the filter as the reader's handler, so every reader event
    		// passes through GetSubXmlFilterImpl before reaching the serializer.
    		ContentHandler contentHandler = this.getSerializer(out);
    		XMLReader parser = this.getXMLReader();
            
    		XMLFilter filter = new GetSubXmlFilterImpl(parser);
    		filter.setContentHandler(contentHandler);
    		filter.parse(new InputSource(in));
    	} catch (Exception e){
    		// Errors are printed, logged, and wrapped with the cause's stack trace copied onto the
    		// new exception.
    		e.printStackTrace();
    		log.error(e.getMessage(), e);
    		ProcessorException exception = new BuiltinFilterException(e.getMessage());
    		exception.setStackTrace(e.getStackTrace());
    		throw exception;
        }
   	}

	/**
	 *  JAXPのXMLReaderを取得します。
	 * @return XMLReader
	 * @throws ParserConfigurationException 設定例外
	 * @throws SAXException SAX例外
	 */
    private XMLReader getXMLReader()
        throws ParserConfigurationException, SAXException {
        	SAXParserFactory factory = SAXParserFactory.newInstance();
        	// Namespace processing supplies the namespaceURI and localName that startElement
        	// compares against the target.
        	factory.setFeature("http://xml.org/sax/features/namespaces",
                               true);
        	// 外部エンティティを解決しない
        	factory.setFeature("http://xml.org/sax/features/external-general-entities",
                               false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities",
                               false);
        	SAXParser parser = factory.newSAXParser();
        	XMLReader xmlReader = parser.getXMLReader();
        	xmlReader.setFeature("http://xml.org/sax/features/namespaces",
                                 true);
			return xmlReader;
    }

	/**
	 *  XercesのXMLSerializerを生成する
	 * @param out 出力ストリーム
	 */
    private XMLSerializer getSerializer(OutputStream out) {
        	OutputFormat formatter = new OutputFormat();
        	// Whitespace in forwarded text is kept as received rather than reformatted.
        	formatter.setPreserveSpace(true);
        	return new XMLSerializer(out, formatter);
    }

    class GetSubXmlFilterImpl extends XMLFilterImpl {
        /**
         * コンストラクタ
         * 
         */
        public GetSubXmlFilterImpl(XMLReader parser) {
            super(parser);
        }

        /**
         * -1 outside any target, 0 on the matching element itself, and above 0 for each nested
         * level inside it.
         */
        private int currTagLevel = -1;  //top level (begin -1)

        /**
         * タグ囲みの開始のイベントハンドラです．
         */
        public void startElement(
                String namespaceURI,
                String localName,
                String qName,
                Attributes atts)
            throws SAXException {
           	// Without a content handler the event is dropped and the depth counter is not changed.
           	ContentHandler handler = getContentHandler();
            if (handler == null) {
            	return;
            }

           	// Trace for target t in <a><t><b>x</b></t></a>: a does not match; t matches and sets
           	// 0, with its tag forwarded only if includeTargetTag is set; b is forwarded and raises
           	// the level to 1.
           	if (currTagLevel >= 0) { //ターゲトタグの内側
           		handler.startElement(namespaceURI, localName, qName, atts);
           		currTagLevel++;
           	} else {
           		//ターゲットタグのチェック
           		if ((targetNameSpace.equals("") || namespaceURI.equals(targetNameSpace)) && (targetTagName.equals("") || localName.equals(targetTagName))) {
           			// Descendants are never tested again, so one named like the target is ordinary
           			// content; after the target closes, the next match starts a new fragment.
           			log.debug("Match TARGET XML TAG " + targetTagName);
           			currTagLevel = 0;
           			if (includeTargetTag) { // ターゲットタグを出力する場合
           				handler.startElement(namespaceURI, localName, qName, atts);
           			}
           		}
           	}
			return;
        }

        /**
         * タグ囲みの文字列を検出するイベントハンドラです．
         */
        public void characters(char[] ch, int start, int length)
            throws SAXException {
        	ContentHandler handler = getContentHandler();
            if (handler == null) {
            	return;
            }
        	
            // Only text at level 1 or deeper is forwarded; text lying directly in the target
            // element is dropped in both modes.
            if (currTagLevel > 0) { //ターゲットタグの内側
           		handler.characters(ch,start,length);
            }
			return;
        }

        /**
         * タグ囲みの文字の終端のイベントハンドラです．
         */
        public void endElement(
                String namespaceURI,
                String localName,
                String qName)
            throws SAXException {
        	ContentHandler handler = getContentHandler();
            if (handler == null) {
            	return;
            }

            // Closing tags inside the target are forwarded and lower the level. The target's own
            // end tag returns it to -1 and is forwarded only with includeTargetTag, matching the
            // start tag.
            if (currTagLevel > 0) { //ターゲットタグの内側
           		handler.endElement(namespaceURI, localName, qName);
           		currTagLevel--;
            } else if (currTagLevel == 0) { //ターゲットタグ
           		if (includeTargetTag) { //ターゲットタグを出力する場合
           			handler.endElement(namespaceURI, localName, qName);
           		}
           		currTagLevel--;
            }
			return;
		}
	}
}
