/*
 * Converts an XML message payload in one of two directions, chosen at construction, by running it
 * through a SAX filter that feeds an XML serializer writing a temporary work file; that file then
 * becomes the message's new payload. In the XML-to-text direction, GML Point, LineString and
 * Polygon elements and their Multi wrappers collapse into text such as POINT(1 2), and the Base64
 * content of attachment elements named by the schema is decoded into files whose names replace it.
 * In the text-to-XML direction, those texts expand back into GML elements, and elements marked
 * with the attached-file dfsType get the named file's Base64 content. The attachment directory and
 * the schema context are read during transform, so they must be set before process is called.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.MispSchema;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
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
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * group of MISP Processor Class.<br>
 * This class provides builtin filter functionality to converter processor.<br>
 *
 *
 */
public class BuiltinFilter implements Processor {
	private static Log log = LogFactory.getLog(BuiltinFilter.class);

	/** 変換モード：CSV→XML (csv2xml) */
	public static final int MODE_CSV2XML  = 0;
	/** 変換モード：XML→CSV (xml2csv) */
	public static final int MODE_XML2CSV = 1;

	/* EXP系SYMBOL定義 */
	private static final String EXP_SYMBOL_POINT = "POINT";
	/**
	 * These symbol words start the text values written by the XML-to-text filter, and the
	 * text-to-XML filter splits on them, so POINT(1 2)POINT(3 4) yields one piece per symbol.
	 */
	private static final String EXP_SYMBOL_LINESTRING = "LINESTRING";
	private static final String EXP_SYMBOL_POLYGON = "POLYGON";
	/**
	 * In the text form, a point's coordinates are separated by a space and consecutive points or
	 * rings by a comma, as in LINESTRING(1 2,3 4).
	 */
	private final char EXP_COORD_SEP = ' ';
	private final char EXP_POINT_SEP = ',';
	private final char EXP_LINEAR_RING_SEP = ',';

	/* XML系タグ名定義 */
	// POINT
	private static final String XML_TAG_POINT = "Point";
	/**
	 * The Multi and member wrapper tags are dropped when converting XML to text and generated
	 * again when converting text to XML, but only when two or more geometries share a value.
	 */
	private static final String XML_TAG_MULTI_POINT = "MultiPoint";
	private static final String XML_TAG_POINT_MEMBER = "pointMember";
	private static final String XML_TAG_POINT_COORD = "coordinates";
	/**
	 * On the XML-to-text side, a Point child named either coordinates or coord is accepted as the
	 * coordinate text.
	 */
	private static final String XML_TAG_POINT_COORD2 = "coord";
	// LINESTRING
	private static final String XML_TAG_LINESTRING = "LineString";
	private static final String XML_TAG_LINESTRING_COORD = "coordinates";
	private static final String XML_TAG_MULTI_LINESTRING = "MultiLineString";
	private static final String XML_TAG_LINESTRING_MEMBER = "lineStringMember";
	// POLYGON
	private static final String XML_TAG_POLYGON = "Polygon";
	private static final String XML_TAG_POLYGON_OUTER_BOUNDARY = "outerBoundaryIs";
	private static final String XML_TAG_POLYGON_INNER_BOUNDARY = "innerBoundaryIs";
	private static final String XML_TAG_POLYGON_LINEAR_RING = "LinearRing";
	private static final String XML_TAG_POLYGON_COORD = "coordinates";
	// MULTIPOLYGON
	private static final String XML_TAG_MULTI_POLYGON = "MultiPolygon";
	private static final String XML_TAG_POLYGON_MEMBER = "polygonMember";
	/**
	 * In GML the separators are swapped: the coordinates of a tuple are joined by a comma and
	 * tuples by a space, so "1,2 3,4" corresponds to the text "1 2,3 4".
	 */
	private final char XML_COORD_SEP = ',';
	private final char XML_POINT_SEP = ' ';

	/** 変換モード */
	private int filterMode;
	/** 添付ファイルパス（パス指定） */
	private String attatchDir = "";
	/** 現在切り込み中スキーマ */
	private MispSchemaCx schemaCx = null;
	/** ワークディレクトリオブジェクト */
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));
	/** 添付ファイル用タグ値一覧 */
	private List attatchFileElementList = new ArrayList();

	/**
	 * コンストラクタ<br>
	 */
	public BuiltinFilter(int mode) {
		// transform compares only against MODE_XML2CSV, so any other value, not just MODE_CSV2XML,
		// selects the text-to-XML filter.
		filterMode = mode;
	}

	/**
	 * 添付ファイルパス（パス指定）取得処理<br>
	 * 添付ファイルパス（パス指定）を取得する。<br>
	 *
	 * @return 添付ファイルパス（パス指定）
	 */
	public String getAttatchDir() {
		return attatchDir;
	}
	/**
	 * 添付ファイルパス（パス指定）設定処理<br>
	 * 添付ファイルパス（パス指定）を設定する。<br>
	 *
	 * @param attatchDir 添付ファイルパス（パス指定）
	 */
	public void setAttatchDir(String attatchDir) {
		// In the XML-to-text direction this is the output directory for decoded attachments ("./"
		// when empty); in the text-to-XML direction it is the base for relative attachment paths.
		this.attatchDir = attatchDir;
	}

	/**
	 * スキーマ関連情報取得処理<br>
	 * スキーマ関連情報を取得する。<br>
	 *
	 * @return スキーマ関連情報
	 */
	public MispSchemaCx getSchemaCx() {
		return schemaCx;
	}
	/**
	 * スキーマ関連情報設定処理<br>
	 * スキーマ関連情報を設定する。<br>
	 *
	 * @param schemaCx スキーマ関連情報
	 */
	public void setSchemaCx(MispSchemaCx schemaCx) {
		// When this is null, the attachment path list built in transform stays empty and no
		// element is handled as an attachment.
		this.schemaCx = schemaCx;
	}

	/**
	 * メッセージに対する処理<br>
	 * 処理部処理する。<br>
	 * 本処理では、メッセージのペイロードを指し示すストリームを受け取り、
	 * データを変換する。<br>
	 * 変換後ストリームをメッセージに再設定する。<br>
	 *
	 *
	 * @param message メッセージ
	 * @exception ProcessorException
	 */
	public void process(Message message) throws ProcessorException {
		// A null message is rejected before any work file is created.
		if (message == null) {
			ProcessorException e = new BuiltinFilterException("A message is null.");
			e.fillInStackTrace();
			throw e;
		}

		// Kept null until createTempFile succeeds, so the catch block deletes a file only if one
		// was made.
		File workFile = null;
		try {

			// ワークファイルを作成
			workFile = File.createTempFile(BuiltinFilter.class.getName(), ".xml", this.workDir);
		    OutputStream out = new BufferedOutputStream(new FileOutputStream(workFile));

			// ペイロードを指し示すストリームを編集ファイルに出力
		    InputStream in = new BufferedInputStream(message.getPayload().getInputStream());
		    // The finally block closes both streams before the payload is replaced, so all
		    // serialized output is flushed to workFile first, even if transform throws.
		    try {
		    	transform(in, out);
		    } finally {
		    	in.close();
		    	out.close();
		    }

			// ファイル編集データをペイロードに設定
		    StandardPayload payload = new StandardPayload();
		    // On success the work file is not deleted here; it stays on disk as the new payload's
		    // content.
		    payload.attach(workFile);
		    message.setPayload(payload);

		} catch(Exception e){
			// Any failure, including a BuiltinFilterException from transform, removes the
			// half-written work file and is rethrown as a new BuiltinFilterException carrying only
			// the message.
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
	 * データ変換処理<br>
	 * データ変換処理を実行する。<br>
	 * 入力ストリームのデータを異なるデータ形式，例えばXMLからCSVまたは
	 * CSVからXMLへ変換して，出力ストリームとして出力する。<br>
	 * 変換方向はコンストラクタで指定する。<br>
	 *
	 * @param in INPUTストリーム
	 * @param out OUTPUTストリーム
	 * @exception ProcessorException 処理例外
	 */
	protected void transform(InputStream in, OutputStream out) throws ProcessorException {
		try {
		    // The serializer is the last ContentHandler in the chain; the filter forwards or
		    // rewrites parser events, and the serializer writes them to out as XML.
		    ContentHandler contentHandler = getSerializer(out);
			XMLReader parser = getXMLReader();
			// Both filters are inner classes and read the outer attatchDir, workDir and
			// attatchFileElementList, so the attachment list is rebuilt below before parsing
			// starts.
			XMLFilter filter = null;

			// 変換モードによって生成するフィルタを変更する
			if (this.filterMode == MODE_XML2CSV) {
				// 変換モード：XML→CSV (xml2csv)
				filter = new BuiltinFilterXml2Csv(parser);
			} else {
				// 変換モード：CSV→XML (csv2xml)
				filter = new BuiltinFilterCsv2Xml(parser);
			}
			// 添付ファイル用タグ値一覧を編集する
			makeAttatchFileElementList();

			// フィルタにコンテントハンドラをセットして変換実行
			filter.setContentHandler(contentHandler);
			// Parsing drives the whole conversion; nothing is written to out except through events
			// that the filter passes to the serializer.
			filter.parse(new InputSource(in));

	    } catch(Exception e){
	    	// The new exception reuses the original stack trace so the log and caller see where
	    	// the parse failed.
	    	log.error(e.getMessage(), e);
	    	ProcessorException exception = new BuiltinFilterException(e.getMessage());
	    	exception.setStackTrace(e.getStackTrace());
			throw exception;
	    }

	}

	/**
	 * 添付ファイル用タグ値一覧編集処理<br>
	 * 添付ファイル用タグ値一覧を編集する<br>
	 *
	 */
	private void makeAttatchFileElementList() {

		// Cleared on every call so paths from a previously set schema do not linger.
		attatchFileElementList.clear();
		// Without a schema context, the list stays empty.
		if (this.schemaCx != null) {
			MispSchema schema = this.schemaCx.getSchema();

			// 添付ファイル型が存在するXPATH一覧を取得
			List xpathList = MispSchemaUtil.getAttatchFileXpathList(schema, "");

			// XPATH一覧に以下のパターンで添付を保存
			// http://schemas.xmlsoap.org/soap/envelope/<Envelope
			// http://schemas.xmlsoap.org/soap/envelope/<Body
			// http://www.infosharp.org/misp<GetFeatureResponse
			// http://www.infosharp.org/misp<FeatureCollection
			// http://www.opengis.net/gml<featureMember
			// XXXXX.ns<Fxxxxx
			// を接頭語に付けたテキスト
			String header = MispSchemaUtil.makeTagTreeText("http://schemas.xmlsoap.org/soap/envelope/", "Envelope")
			+ ">"
			+ MispSchemaUtil.makeTagTreeText("http://schemas.xmlsoap.org/soap/envelope/", "Body")
			+ ">"
			+ MispSchemaUtil.makeTagTreeText("http://www.infosharp.org/misp", "GetFeatureResponse")
			+ ">"
			+ MispSchemaUtil.makeTagTreeText("http://www.infosharp.org/misp", "FeatureCollection")
			+ ">"
			+ MispSchemaUtil.makeTagTreeText("http://www.opengis.net/gml", "featureMember")
			+ ">"
			+ MispSchemaUtil.makeTagTreeText(schema.getTargetNamespace(), schema.getFeatureElement().getName())
			+ ">";
			// Each attachment XPath becomes one full path text under the fixed SOAP Envelope,
			// Body, response, collection, featureMember and feature element chain; the XML-to-text
			// filter tests its current path text against these strings for exact equality, so
			// attachments at any other depth are not recognized.
			for (int cnt = 0; cnt < xpathList.size(); cnt++) {
				MispSchemaUtil.MispSchemaXpath xpath = (MispSchemaUtil.MispSchemaXpath)xpathList.get(cnt);
				// The XPath is turned into the same tag-tree text form as the header so the two
				// can be concatenated and compared as one string.
				String tagTreeText = MispSchemaUtil.convertXpathToTagTreeText(schema, xpath.getXpath());
				attatchFileElementList.add(header + tagTreeText);
			}
		}

	}

	/**
	 * CR/LF削除処理<br>
	 * CR/LF文字を削除する<br>
	 *
	 * @param val 変更対象文字列
	 * @return 変更後文字列
	 */
	private static String trimCrLf(String val) {
    	// Only CR and LF are removed; spaces and tabs stay, so the geometry code still trims
    	// separately.
    	val = val.replaceAll("\r", "");
    	val = val.replaceAll("\n", "");
    	return val;
	}


	/**
	 * XMLReaderを取得する<br>
	 * XMLReaderを取得する<br>
	 *
	 * @return XMLReaderインスタンス
	 * @exception ParserConfigurationException
	 * @exception SAXException
	 */
	private XMLReader getXMLReader()  throws ParserConfigurationException, SAXException {
		// 名前空間有効なParserを生成する
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is needed because both filters match elements by namespace URI and
		// local name rather than by prefix.
		factory.setFeature("http://xml.org/sax/features/namespaces", true);

		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// Set on the reader as well as the factory, so the reader actually used is namespace
		// aware.
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
		// 外部エンティティを読み込まない
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With both external entity features off, references to external entities are not fetched
		// while parsing.
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		return xmlReader;
	}

	/**
	 * XMLシリアライザを取得する<br>
	 * 指定された出力ストリームに対応したXMLシリアライザを取得する<br>
	 *
	 * @param out 出力ストリーム
	 * @return XMLSERIALIZERインスタンス
	 */
	private XMLSerializer getSerializer(OutputStream out) {
		OutputFormat formatter = new OutputFormat();
	    // Preserving whitespace keeps the text passed through characters unchanged, including the
	    // generated coordinate and Base64 text.
	    formatter.setPreserveSpace(true);

		return new XMLSerializer(out, formatter);
	}


	/**
	 * XML→CSV変換\変換フィルタ処理<br>
	 * XML形式からCSV形式變換を行う変換フィルタの処理部。<br>
	 */
    class BuiltinFilterXml2Csv extends XMLFilterImpl {
    	/**
    	 * The given reader becomes this filter's parent; parse on the filter makes the parent send
    	 * its events through this class's overrides.
    	 */
    	public BuiltinFilterXml2Csv(XMLReader parser) {
    		super(parser);
    	}

    	/**
    	 * XML形式⇒CSV形式変換処理<br>
    	 * XML座標形式をCSV座標にコンバートする<br>
    	 *
    	 * @param coord XML座標形式データ
    	 * @return CSV座標形式データ
    	 */
    	private String convertCoordXml2Csv(String coord) {
    		// Only the separator inside one tuple changes: "35.1,139.2" becomes "35.1 139.2".
    		return coord.replace(XML_COORD_SEP, EXP_COORD_SEP);
    	}

        /**
    	 * XML形式⇒CSV形式変換処理<br>
    	 * XML座標形式をCSV座標にコンバートする(CSV座標は複数連結している)<br>
    	 *
         * @param coordinates XML座標形式データ
    	 * @return CSV座標形式データ
    	 */
        private String convertCoordinatesXml2Csv(String coordinates) {
    		// POINT複数連結から生データへ変換
        	String[] coords = coordinates.split("" + XML_POINT_SEP);
        	// Tuples are split on single spaces, each is trimmed and converted, and they are
        	// joined with commas: "1,2 3,4" becomes "1 2,3 4".
        	coordinates = "";
        	for (int cnt = 0; cnt < coords.length; cnt++) {
        		if (cnt > 0) {
        			coordinates = coordinates + EXP_POINT_SEP;
        		}
        		coordinates = coordinates + convertCoordXml2Csv(coords[cnt].trim());
        	}
        	return coordinates;
  	}

        /* 書き込み中生データ一時保存変数 */
        /** 書き込み中タグ値 */
    	String currTagVal = "";
        /** 書き込み中タグ値(改行削除後) */
    	String currTrimedTagVal = "";
    	/* 検出中タグ検出用変数 */
        /** 書き込み中EXPタグ階層位置 */
    	private int currTagLevel = 0;
        /** 書き込み中出力EXPデータ */
    	private String currExpValue = "";

    	/** タグ解析用格納テーブル */
    	private String[] tblTag = new String[8];

    	/** 書き込み中タグ階層 */
    	private List currTagTree = new ArrayList();

    	/** 添付ファイル一時保存ファイル */
    	private File tmpFile;
        /**
         * Open only between the start and end of an attachment element; characters writes to it
         * and endElement closes it before decoding.
         */
        private FileWriter tmpFos;
        /** 書き込み中タグ名(XPATH形式) */
        private String currTagTreeText = "";
        /**
         * Number of coordinate lists taken into currExpValue for the current geometry; a Polygon
         * uses it to put a comma before every ring after the first.
         */
        private long cntExpNum = 0;


        /**
         * Each start pushes "namespace<local" onto the path, then either enters or deepens the GML
         * geometry tracking or forwards the event, except for the Multi and member wrappers, which
         * are dropped.
         */
        public void startElement(String namespaceURI, String localName, String qName,  Attributes atts)  throws SAXException {
    		ContentHandler handler = getContentHandler();
    		// With no downstream handler, events are ignored entirely and the path stack is not
    		// updated.
    		if (handler == null) {
    			return;
    		}

    		// 書き込み中タグ階層・タグ名(XPATH情報)を編集する
    		currTagTree.add(namespaceURI + "<" + localName);
    		// The path text is recomputed on every start and end so characters and endElement can
    		// test it against the attachment list.
    		currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

    		// An attachment element is still forwarded below as a normal start tag; only its text
    		// content is diverted to a temporary file.
    		if (attatchFileElementList.contains(currTagTreeText)) {
    			try {
    				// 添付ファイル型の場合は、テンポラリファイルを作成し、内部でファイル出力
                    tmpFile = File.createTempFile(BuiltinFilter.class.getName(), ".tmp", workDir);
                    // A failure to create the temporary file aborts the parse through the
                    // SAXException.
                    tmpFos = new FileWriter(tmpFile);
    			} catch (Exception e) {
    				log.error("createTempFile fail:" + e.getMessage());
    				throw new SAXException(e);
    			}
    		}

    		/* EXPタグ解析を実行する */
    		if (currTagLevel > 0) {
    			// 現在EXPタグ中の場合
    			if (currTagLevel < tblTag.length) {
    				// tblTag is indexed by depth inside the geometry; only indexes below 8 are
    				// recorded, and non-GML children are stored as empty so they never match the
    				// tag checks in endElement.
    				tblTag[currTagLevel] = "";
        			if (namespaceURI.equals("http://www.opengis.net/gml")) {
        				tblTag[currTagLevel] = localName;
        			}
    			}
			    // The geometry element itself counts as level 1, its direct children as level 2,
			    // and so on; elements inside the geometry are never forwarded.
			    currTagLevel++;
    		} else {
    	  		/* EXPタグ解析 最上位レベル(Multixxx/***xxx以外のタグ)を処理する */
    			currExpValue = "";
    			// At level 0, only a GML Point, LineString or Polygon starts a geometry; that
    			// element is not forwarded, and its text form later goes out as characters of the
    			// enclosing element.
    			if (namespaceURI.equals("http://www.opengis.net/gml")) {
    				if (localName.equals(XML_TAG_POINT)) {
    		    	    log.debug("Match XML TAG POINT");
    					currExpValue = EXP_SYMBOL_POINT + "(";
    				} else if (localName.equals(XML_TAG_LINESTRING)) {
    		    	    log.debug("Match XML TAG LINESTRING");
    					currExpValue = EXP_SYMBOL_LINESTRING + "(";
    				} else if (localName.equals(XML_TAG_POLYGON)) {
    		    	    log.debug("Match XML TAG POLYGON");
    					currExpValue = EXP_SYMBOL_POLYGON + "(";
    				}
    			}

    			// Starting a geometry records its tag at index 0 and resets the coordinate-list
    			// count.
    			if (currExpValue.length() > 0) {
    				tblTag[0] = localName;
    				currTagLevel = 1;
    				cntExpNum = 0;
    			} else {
       				// Any non-geometry element is forwarded unchanged, except for the GML Multi
       				// and member wrappers, whose children are then treated as separate top-level
       				// geometries.
       				if (! (namespaceURI.equals("http://www.opengis.net/gml")
       						&& (localName.equals(XML_TAG_MULTI_POINT)
       								 || localName.equals(XML_TAG_POINT_MEMBER)
       								 || localName.equals(XML_TAG_MULTI_LINESTRING)
       								 || localName.equals(XML_TAG_LINESTRING_MEMBER)
       								 || localName.equals(XML_TAG_MULTI_POLYGON)
       								 || localName.equals(XML_TAG_POLYGON_MEMBER)) )) {
        				handler.startElement(namespaceURI, localName, qName, atts);
       				}
    			}
    		}

    		// 書き込み値保持バッファを初期化する
			currTagVal = "";
			// Text is collected per element, from the last start or end event, so text before a
			// child element does not mix with text after it.
			currTrimedTagVal = "";
    	}

    	/**
    	 * Attachment text goes straight to the temporary file; all other text builds both a raw
    	 * buffer and a CR/LF-free buffer, because SAX may split one text node across several
    	 * calls.
    	 */
    	public void characters(char ch[], int start, int length) throws SAXException {
    		if (attatchFileElementList.contains(currTagTreeText)) {
   				try {
   					// Line breaks and indentation are no Base64 data; dropped here, the file holds
   					// whole quartets for decodeAttatchFile.
   					tmpFos.write(new String(ch, start, length).replaceAll("\\s", ""));
   				} catch (IOException e) {
   					log.error("FileWriter write fail:" + e.getMessage());
   				}
    		} else {
	    		// Both buffers are appended to, not replaced, because SAX may deliver one text
	    		// node in several characters calls.
	    		String text = new String(ch, start, length);

	    		// 書き込み値バッファに文字列を加算する
	    		currTagVal = currTagVal + text;
	    		// The CR/LF-free buffer is used only for geometry coordinates; the raw buffer is
	    		// what gets forwarded for ordinary elements.
	    		currTrimedTagVal= currTrimedTagVal + trimCrLf(text);
    		}
    	}

    	/**
    	 * Closing an element either completes an attachment, takes coordinate text into the
    	 * current geometry string, or forwards buffered text and the end tag, and then pops the
    	 * path.
    	 */
    	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    		int rc;
    		ContentHandler handler = getContentHandler();
    		if (handler == null) {
    			return;
    		}

    		if (attatchFileElementList.contains(currTagTreeText)) {
        		// The directory is created if missing; when attatchDir is empty, the decoded file
        		// goes to the current directory.
        		File tempDir = new File((attatchDir.length() == 0)? "./" : attatchDir);
    			tempDir.mkdirs();
    			try {
    				// The writer must be closed before decoding so that all buffered Base64
    				// characters are in the temporary file.
    				tmpFos.flush();
    				tmpFos.close();
    				// デコードした結果をattachファイルに保存する
	    			File attatchFile = File.createTempFile("attach", ".bin", tempDir);
	    			// A negative result means nothing was decoded from an empty temporary file or
	    			// decoding failed; in that case the output file is removed and the element
	    			// stays empty.
	    			rc = decodeAttatchFile(tmpFile, attatchFile);
	    			if (rc >= 0) {
			    		// データとして出力するdfsファイル名をchar[]に変換
		    		    log.debug("Save attatch file to " + attatchFile.getAbsolutePath());
			    		// Only the generated file name, not its path, replaces the Base64 content
			    		// as the element's text.
			    		char[] ch =  attatchFile.getName().toCharArray();
			    		// 末尾にファイル名を加えて、characters出力メソッド呼び出し
		                handler.characters(ch, 0, ch.length);
	    			} else {
	    				// The empty or failed output file is removed, and the element is still
	    				// closed below.
	    				attatchFile.delete();
	    			}
    				tmpFile.delete();
   				} catch (Exception e) {
   					log.error("createTempFile fail:" + e.getMessage());
   				}

    			// The end tag is forwarded whether or not decoding succeeded, matching the start
    			// tag forwarded in startElement.
    			handler.endElement(namespaceURI, localName, qName);

    		} else {
       			// Only text inside a child of the geometry (level 2 or deeper) can be coordinates;
       			// blank text is skipped.
       			if (currTagLevel > 1) {
        			// Blank text is skipped, so whitespace between child elements adds nothing to
        			// the geometry string.
        			if (currTrimedTagVal.length() > 0) {
        		/* EXPタグエリア解析 GML関連EXPタグのみ処理する */
        			    if (tblTag[0].equals(XML_TAG_POINT)
        			       && (tblTag[1].equals(XML_TAG_POINT_COORD) || tblTag[1].equals(XML_TAG_POINT_COORD2)) ) {
       			        	/* POINT
       			    		 * Point <lat, lon> ⇒ POINT(XXXXXX XXXXXX)
       			    		 */
	               			currExpValue = EXP_SYMBOL_POINT + "("
	               				+ convertCoordXml2Csv(currTrimedTagVal);
               				// Example: Point/coordinates "1,2" gives "POINT(1 2", and the closing
               				// parenthesis is added when the Point element itself ends.
               				cntExpNum++;
    					} else if (tblTag[0].equals(XML_TAG_LINESTRING) && tblTag[1].equals(XML_TAG_LINESTRING_COORD) ) {
       			    		/* LINESTRING
       			    		 * LineString tuples ⇒ LINESTRING(<lat, lon>,<lat, lon>,<lat, lon> ...)
       			    		 */
	               			currExpValue = EXP_SYMBOL_LINESTRING + "("
	               				+ convertCoordinatesXml2Csv(currTrimedTagVal);
               				// Example: LineString/coordinates "1,2 3,4" gives "LINESTRING(1 2,3
               				// 4".
               				cntExpNum++;
    					} else if (tblTag[0].equals(XML_TAG_POLYGON)
    	        				 && (tblTag[1].equals(XML_TAG_POLYGON_OUTER_BOUNDARY) || tblTag[1].equals(XML_TAG_POLYGON_INNER_BOUNDARY))
    	        				 && tblTag[2].equals(XML_TAG_POLYGON_LINEAR_RING) && tblTag[3].equals(XML_TAG_POLYGON_COORD) ) {
       			    		/* POLYGON
       			    		 * Polygon boundary tuples ⇒ POLYGON(<lat, lon>,<lat, lon>,<lat, lon>,<lat, lon> ...)
       			    		 */
               				if (cntExpNum > 0) {
		               			// Each ring is wrapped in parentheses and rings after the first
		               			// get a leading comma: outer "0,0 1,0 1,1 0,0" then inner "2,2 3,2
		               			// 2,2" build "POLYGON((0 0,1 0,1 1,0 0),(2 2,3 2,2 2)".
		               			currExpValue = currExpValue + ",";
               				}
	               			currExpValue = currExpValue + "("
	               				+ convertCoordinatesXml2Csv(currTrimedTagVal) + ")";
               				cntExpNum++;
    					}
       	    		}
    			} else {
     				// Outside a geometry, and also when the geometry element itself closes (level
     				// 1), the raw text collected since the last event is forwarded unchanged.
     				if (currTagVal.length() > 0) {
    					// 書き込み値をcharacters()を使用して書き込む
    					char[] ch =  currTagVal.toCharArray();
    					handler.characters(ch, 0, currTagVal.length());
    				}
    			}

    			/* EXPタグ解析 */
    			if (currTagLevel > 0) {
    				// 現在EXPタグ中の場合
    				currTagLevel--;
    				// The depth slot being left is cleared so a later sibling at the same depth
    				// starts fresh.
    				if (currTagLevel < tblTag.length) {
    					tblTag[currTagLevel] = "";
    				}
    				// Returning to level 0 means the geometry element itself has closed: the
    				// closing parenthesis completes the string, which goes out as text; members of
    				// a Multi wrapper each emit their own string back to back, such as POINT(1
    				// 2)POINT(3 4).
    				if (currTagLevel == 0) {
    					currExpValue = currExpValue + ")";
    					// データとして出力するEXPデータをchar[]に変換
    					char[] chrData =  currExpValue.toCharArray();
    					// characters出力メソッド呼び出し
    					handler.characters(chrData, 0, chrData.length);
    				}
    			} else {
    				// The wrapper end tags are dropped to match the start tags dropped in
    				// startElement.
    				if (! (namespaceURI.equals("http://www.opengis.net/gml")
    						&& (localName.equals(XML_TAG_MULTI_POINT)
    								 || localName.equals(XML_TAG_POINT_MEMBER)
    								 || localName.equals(XML_TAG_MULTI_LINESTRING)
    								 || localName.equals(XML_TAG_LINESTRING_MEMBER)
    								 || localName.equals(XML_TAG_MULTI_POLYGON)
    								 || localName.equals(XML_TAG_POLYGON_MEMBER)) )) {
     		            handler.endElement(namespaceURI, localName, qName);
    				}
    			}
	 		}

    		// 書き込み中タグ階層・タグ名(XPATH情報)を編集する
	 		if (currTagTree.size() > 0) {
    			// Popping restores the parent's path text so that text after this element is
    			// tested against the parent's path, not the closed child's.
    			currTagTree.remove(currTagTree.size() - 1);
    			currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);
    		}

    		// Cleared so text after this end tag is not joined to the text of the element just
    		// closed.
    		currTagVal = "";
    		currTrimedTagVal = "";

    	}

    	/**
    	 * 添付ファイルデコード処理<br>
    	 * 添付ファイルデータをデコードし、添付ファイルに保存する。<br>
    	 *
    	 * @param tmpFile 入力ファイル
    	 * @param attatchFile 出力ファイル
    	 * @return 処理バイト数
    	 */
    	private int decodeAttatchFile(File tmpFile, File attatchFile) {
    		// Decodes the Base64 characters of tmpFile into attatchFile in 4096-byte reads,
    		// carrying 0 to 3 leftover characters between reads so that every decode call except
    		// the last one at end of file gets a multiple of 4 characters.
    		FileInputStream fis = null;
    		FileOutputStream fos = null;

    		int rc = -1;
    		try {
	    		fis = new FileInputStream(tmpFile);
	    		fos = new FileOutputStream(attatchFile);

				// Base64デコードでは4文字毎に処理するので、4の倍数でバッファサイズを指定する
				int ENCODE_LEN = 4;
				// Buffer size is a multiple of 4 so a full read needs no carry-over.
				byte[] readBuf = new byte[ENCODE_LEN * 1024];
				byte[] remainBuf = new byte[ENCODE_LEN];

	    		// Count of carried-over characters held in remainBuf; it stays below 4.
	    		int currRemainLen = 0;
	    		int currReadLen;
	    		int cntTotalReadLen = 0;
	    		int cntTotalWriteLen = 0;
	    		do {
	    			currReadLen = fis.read(readBuf);
	    			if (currReadLen < 0) {
	    				currReadLen = 0;
		    		}
	    			cntTotalReadLen += currReadLen;
	    			byte[] tempBuf = null;
	    			// Fast path: nothing carried over and a full buffer, which is a multiple of 4,
	    			// is decoded in place.
	    			if (currRemainLen <= 0 && readBuf.length == currReadLen && (currRemainLen + currReadLen) % ENCODE_LEN == 0) {
	    				// 残データなしまた、バッファサイズちょうどの場合はそのまま変換処理に回す
	    				tempBuf = readBuf;
	    			} else {
	    				// 残データが存在する場合は、EOF時かそれ以外でバッファサイズに満たない場合はEOFとして変換処理を行う
	    				int currEncodeLen = currRemainLen + currReadLen;
	    				// While data is still arriving, the length is cut to a multiple of 4: with
	    				// nothing carried over and 10 characters read, 8 are decoded and 2 are
	    				// carried over; at end of file the read length is 0, so the carried-over
	    				// characters are decoded without cutting.
	    				if (currReadLen > 0) {
		    				// 変換サイズを4の倍数に切り詰める
	    					currEncodeLen = (currEncodeLen / ENCODE_LEN) * ENCODE_LEN;
	    				}
	    				// 変換対象バッファを生成
	        			tempBuf = new byte[currEncodeLen];

	        			// 変換データ用バッファへ対象データをセット（残データ、読込データの順）
	        			int currLen1 = (currRemainLen > currEncodeLen)? currEncodeLen : currRemainLen;
	        			// Carried-over characters come first, then as many newly read ones as fit
	        			// the cut length.
	        			int currLen2 = currEncodeLen - currLen1;
	        			for (int cnti = 0; cnti < currLen1; cnti++) {
	        				tempBuf[cnti] = remainBuf[cnti];
	        			}
	        			for (int cnti = 0; cnti < currLen2; cnti++) {
	        				tempBuf[currLen1 + cnti] = readBuf[cnti];
	        			}
	        			// 残データを再設定
	        			currLen1 = currRemainLen - currLen1;
	        			// Worked case: 2 carried over and 1 read gives a cut length of 0, so
	        			// nothing is decoded, currLen1 becomes 2, the remainder grows to 3, and
	        			// readBuf[0] is stored at remainBuf[2] after the existing two.
	        			currRemainLen += currReadLen - currEncodeLen;
	        			for (int cntj = currLen1; cntj < currRemainLen; cntj++) {
	        				remainBuf[cntj] = readBuf[(currLen2 + cntj) - currLen1];
	        			}
	    			}
	    			if (tempBuf.length > 0) {
	    				// Each decoded block is written straight to the output file; the byte
	    				// total decides the return value.
	    				byte[] base64Buf = Base64.decodeBase64(tempBuf);
	    				fos.write(base64Buf);
		    			cntTotalWriteLen += base64Buf.length;
	    			}
	    		} while (currReadLen > 0);


	    		// 出力データが無い場合、入力が0バイトならエラー(-1)、それ以外は0とする
	    		rc = (cntTotalWriteLen == 0)? ((cntTotalReadLen > 0) ? 0 : -1) : cntTotalWriteLen;
			} catch (FileNotFoundException e) {
	    		log.error("Fail to open file:" + tmpFile.getAbsolutePath() + "/" + attatchFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
	    		log.error("Fail to decode attatch file:" + e.getMessage());
			}

			// The streams are closed on every path; rc stays -1 when an exception was caught,
			// which makes endElement delete the output file.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return rc;
    	}

    }


	/**
	 * CSV→XML変換\変換フィルタ処理<br>
	 * CSV形式からXML形式變換を行う変換フィルタの処理部。<br>
	 */
    class BuiltinFilterCsv2Xml extends XMLFilterImpl {
    	/**
    	 * As in the XML-to-text filter, the given reader is the parent whose events pass through
    	 * these overrides.
    	 */
    	public BuiltinFilterCsv2Xml(XMLReader parser) {
    		super(parser);
    	}

    	/**
    	 * Prefix modes: no GML prefix mapping seen yet; GML bound to the prefix "gml"; or GML
    	 * bound to some other prefix, remembered in currPrefixName.
    	 */
    	private int MODE_NONE = 0;
    	private int MODE_SAME_NS_PREFIX = 1;
    	private int MODE_SAME_PREFIX = 2;

    	/**
    	 * CSV形式⇒XML形式変換処理<br>
    	 * CSV座標形式をXML座標にコンバートする<br>
    	 *
    	 * @param coord CSV座標形式データ
    	 * @return XML座標形式データ
    	 */
    	private String convertCoordCsv2Xml(String coord) {
    		// "1 2" becomes "1,2"; every space in the tuple is replaced, so "1 2 3" becomes
    		// "1,2,3".
    		return coord.replace(EXP_COORD_SEP, XML_COORD_SEP);
    	}

        /**
    	 * CSV形式⇒XML形式変換処理<br>
    	 * CSV座標形式をXML座標にコンバートする(CSV座標は複数連結している)<br>
    	 *
         * @param coordinates CSV座標形式データ
    	 * @return XML座標形式データ
    	 */
        private String convertCoordinatesCsv2Xml(String coordinates) {
        	// Points are split on commas, trimmed, converted, and joined with spaces: "1 2,3 4"
        	// becomes "1,2 3,4".
        	String[] coords = coordinates.split("" + EXP_POINT_SEP);
        	coordinates = "";
        	for (int cnt = 0; cnt < coords.length; cnt++) {
        		if (cnt > 0) {
        			coordinates = coordinates + XML_POINT_SEP;
        		}
        		coordinates = coordinates + convertCoordCsv2Xml(coords[cnt].trim());
        	}
        	return coordinates;
    	}

		/* GMLのprefixがgml以外の唯一のnamespaceに割り当てられたXMLは対応する */
		int currPrefixMode = this.MODE_NONE;
		String currPrefixName = "";
		/**
		 * Every mapping is forwarded; only the first GML binding seen while in MODE_NONE is
		 * recorded, so the geometry handlers know the input already declares the GML namespace.
		 */
		public void startPrefixMapping(String prefix, String namespace) throws SAXException {
			super.startPrefixMapping(prefix, namespace);
			if (currPrefixMode == this.MODE_NONE) {
				// 現在なんのnamespaceのprefixも記憶していない場合のみ動作
				if (namespace.equals("http://www.opengis.net/gml")) {
					// GMLのprefix発見
					if (prefix.equals("gml")) {
						// GMLのprefixがgmlの場合は，SKIP
						currPrefixMode = this.MODE_SAME_NS_PREFIX;
					} else {
						// 現在の非対応prefixを記憶
						currPrefixMode = this.MODE_SAME_PREFIX;
						currPrefixName = prefix;
					}
				}
			}
		}
		/**
		 * The mode returns to MODE_NONE only when the prefix that set it goes out of scope.
		 */
		public void endPrefixMapping(String prefix) throws SAXException {
			super.endPrefixMapping(prefix);
			if (currPrefixMode == this.MODE_SAME_NS_PREFIX) {
				// gmlのprefixが閉じられた場合，MODE解除（下位layer）
				if (prefix.equals("gml")) {
					currPrefixMode = this.MODE_NONE;
				}
			} else if (currPrefixMode == this.MODE_SAME_PREFIX) {
				// 非対応gmlのprefixが閉じた場合，MODE解除（下位layer）
				if (prefix.equals(currPrefixName)) {
					currPrefixMode = this.MODE_NONE;
				}
			}
		}

    	/* 書き込み中生データ一時保存変数 */
        /** 書き込み中タグ値 */
    	String currTagVal = "";
        /** 書き込み中タグ値(改行削除後) */
    	String currTrimedTagVal = "";
    	/** 書き込み中タグ種別 */
    	String currDfsType = "";

    	/**
    	 * The copy keeps every attribute except the misp dfsType marker, so the marker never
    	 * reaches the output.
    	 */
    	Attributes makeAttributes(Attributes atts) {
    		// 属性値からdfsType属性を削除する
    		AttributesImpl newAtts = new AttributesImpl(atts);
    		int index = newAtts.getIndex("http://www.infosharp.org/misp", "dfsType");
    		if (index >= 0) {
    			newAtts.removeAttribute(index);
    		}
    		return newAtts;
    	}

    	/** 書き込み中タグ階層 */
    	private List currTagTree = new ArrayList();


    	/**
    	 * Start tags are always forwarded, without the dfsType attribute and with the __tns__
    	 * prefix removed; the element's dfsType is remembered for endElement.
    	 */
    	public void startElement(String namespaceURI, String localName, String qName,  Attributes atts)  throws SAXException {
    		ContentHandler handler = getContentHandler();
    		if (handler == null) {
    			return;
    		}

    		// 書き込み中タグ階層・タグ名(XPATH情報)を編集する
    	    currTagTree.add(MispSchemaUtil.makeTagTreeText(namespaceURI, localName));

    		currTagVal = "";
    		currTrimedTagVal = "";

    	    // 読み込み中TAGに対するdfsType属性の有無を保存する
    		currDfsType = atts.getValue("http://www.infosharp.org/misp", "dfsType");
    		// currDfsType holds the value of the most recently started element, so for a leaf
    		// element endElement sees that element's own type.
    		if (currDfsType == null) {
       			currDfsType = "";
    		}

    		// dfsType属性を除いた属性テーブルを再作成する
    		Attributes newAtts = makeAttributes(atts);
       		// For a qName of the form __tns__:name, the bare local name is passed as the qName;
       		// the namespace URI is unchanged.
       		if (qName.equals("__tns__:" + localName)) {
           		// __tns__ prefix付きの場合は、prefixを除いたタグ名で出力
       			handler.startElement(namespaceURI, localName, localName, newAtts);
       		} else {
       			handler.startElement(namespaceURI, localName, qName, newAtts);
       		}

    	}

    	/**
    	 * Text is collected across calls, because SAX may split one text node; the CR/LF-free copy
    	 * is later trimmed and matched against the geometry patterns.
    	 */
    	public void characters(char ch[], int start, int length) throws SAXException {
    		String text = new String(ch, start, length);

    		// 書き込み値バッファに文字列を加算する
    		currTagVal = currTagVal + text;
    		currTrimedTagVal= currTrimedTagVal + trimCrLf(text);
    	}

    	/**
    	 * Closing an element decides, from the remembered dfsType, whether its text is an
    	 * attachment path, a possible geometry string, or plain text, and emits the result before
    	 * the end tag.
    	 */
    	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    		boolean match = false;
    		ContentHandler handler = getContentHandler();
    		if (handler == null) {
    			return;
    		}

    		// For an attachment element, the original text (the file path) is never forwarded; if
    		// the path is blank, the element ends up empty.
    		if (currDfsType.equals("misp:attachedFileType")) {

    			/* 添付ファイル型の場合は、ファイルをBase64エンコードして出力する */
      			match = true;
				// トリムして空値ではない場合は有効値とみなす
				currTrimedTagVal = currTrimedTagVal.trim();
				// Only a non-blank path is encoded.
				if (currTrimedTagVal.length() > 0) {
	    		    log.debug("Load attatch file from " + currTrimedTagVal);

	    			// 添付ファイルエンコード実行
		    	    encodeAttatchFile(handler, currTrimedTagVal);

				}

    		} else if (currDfsType.length() == 0
    				|| currDfsType.equals("gml:GeometryPropertyType")) {

    			// Geometry parsing is tried only for elements without a dfsType or with the GML
    			// geometry property type.
    			currTrimedTagVal = currTrimedTagVal.trim();

    			/* EXPタグ解析 */
    			/* POINT対応 */
        		Pattern pattern = Pattern.compile("^" + EXP_SYMBOL_POINT + "\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
        		// The patterns are anchored and case-insensitive: "point(1 2)" matches and group 1
        		// is "1 2", which is wrapped in parentheses again before being handed on.
        		Matcher matcher = pattern.matcher(currTrimedTagVal);
        		if (matcher.find()) {
    			    match = true;
        			// For "POINT(1 2)POINT(3 4)", group 1 is "1 2)POINT(3 4", so handlePoint
        			// receives "(1 2)POINT(3 4)".
        			handlePoint(handler, "(" + matcher.group(1) + ")");
    			}
    			/* LINESTRING対応 */
        		pattern = Pattern.compile("^" + EXP_SYMBOL_LINESTRING + "\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
        		matcher = pattern.matcher(currTrimedTagVal);
        		if (matcher.find()) {
    			    match = true;
        			handleLineString(handler, "(" + matcher.group(1) + ")");
    			}
    			/* POLYGON対応 */
        		pattern = Pattern.compile("^" + EXP_SYMBOL_POLYGON + "\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
        		matcher = pattern.matcher(currTrimedTagVal);
        		if (matcher.find()) {
    			    match = true;
        			handlePolygon(handler, "(" + matcher.group(1) + ")");
    			}
    		}

   			// Raw untrimmed text is forwarded only when no branch above consumed it.
   			if (!match && currTagVal.length() > 0) {
    			// 上記の処理のいずれかで処理されている場合はスキップ，されていない場合はchar出力
  				char[] ch =  currTagVal.toCharArray();
  				handler.characters(ch, 0, currTagVal.length());
   			}

   			// The end tag gets the same __tns__ prefix handling as the start tag so that the two
   			// match.
   			if (qName.equals("__tns__:" + localName)) {
       			// __tns__ prefix付きの場合は、prefixを除いたタグ名で出力
        		handler.endElement(namespaceURI, localName, localName);
        	} else {
    			handler.endElement(namespaceURI, localName, qName);
    		}

    		// 書き込み中タグ階層・タグ名(XPATH情報)を編集する
    		if (currTagTree.size() > 0) {
    			// The path stack is only pushed and popped here; nothing in this filter reads it
    			// back.
    			currTagTree.remove(currTagTree.size() - 1);
    		}

    		currTagVal = "";
    		currTrimedTagVal = "";

    	}

    	/**
    	 * 添付ファイルエンコード処理<br>
    	 * 添付ファイルデータをエンコードし、相当するタグ中に保存する。<br>
    	 *
    	 * @param handler ハンドラ
    	 * @param file 添付ファイルパス
    	 * @return 処理バイト数
    	 */
    	private int encodeAttatchFile(ContentHandler handler, String file) {
    		// Streams the file at the given path as Base64 characters to the handler, reading 3072
    		// bytes at a time and carrying 0 to 2 leftover bytes so that only the final chunk can
    		// produce padding.
    		FileInputStream fis = null;

    		int rc = -1;
    		// A relative path is resolved against attatchDir; an absolute path is used as given.
    		if (!MispSchema.isAbsolutePath(file)) {
    			// 添付ファイルパスが絶対パスでない場合は、添付ファイルパス（パス指定）を連結
    			file = MispSchema.makeFullPath(attatchDir, file);
    		}

			try {
				fis = new FileInputStream(file);

				// Base64では3byte毎に切り込みしていくので、3の倍数でバッファサイズを指定すると効率が良い
				int ENCODE_LEN = 3;
				// A buffer size that is a multiple of 3 lets a full read be encoded without any
				// carry-over.
				byte[] readBuf = new byte[ENCODE_LEN * 1024];
				byte[] remainBuf = new byte[ENCODE_LEN];

	    		int currRemainLen = 0;
	    		int currReadLen;
	    		int cntTotalReadLen = 0;
	    		int cntTotalWriteLen = 0;
	    		do {
	    			currReadLen = fis.read(readBuf);
	    			if (currReadLen < 0) {
	    				currReadLen = 0;
	    			}
	    			cntTotalReadLen += currReadLen;
	    			byte[] tempBuf = null;
	    			// Fast path: nothing carried over and a full 3072-byte read, which is a
	    			// multiple of 3, is encoded as is.
	    			if (currRemainLen <= 0 && readBuf.length == currReadLen && (currRemainLen + currReadLen) % ENCODE_LEN == 0) {
	    				// 残データなしまた、バッファサイズちょうどの場合はそのまま変換処理に回す
	    				tempBuf = readBuf;
	    			} else {
	    				// 残データが存在する場合は、EOF時かそれ以外でバッファサイズに満たない場合はEOFとして変換処理を行う
	    				int currEncodeLen = currRemainLen + currReadLen;
	    				// While data is still arriving, the length is cut to a multiple of 3: 10
	    				// bytes read with nothing carried over encode 9 and carry 1; at end of
	    				// file the read length is 0 and the carried-over bytes are encoded uncut,
	    				// giving the only padded block.
	    				if (currReadLen > 0) {
		    				// 変換サイズを3の倍数に切り詰める
	    					currEncodeLen = (currEncodeLen / ENCODE_LEN) * ENCODE_LEN;
	    				}
	    				// 変換対象バッファを生成
	        			tempBuf = new byte[currEncodeLen];

	        			// 変換データ用バッファへ対象データをセット（残データ、読込データの順）
	        			int currLen1 = (currRemainLen > currEncodeLen)? currEncodeLen : currRemainLen;
	        			int currLen2 = currEncodeLen - currLen1;
	        			for (int cnti = 0; cnti < currLen1; cnti++) {
	        				tempBuf[cnti] = remainBuf[cnti];
	        			}
	        			for (int cnti = 0; cnti < currLen2; cnti++) {
	        				tempBuf[currLen1 + cnti] = readBuf[cnti];
	        			}
	        			// 残データを再設定
	        			currLen1 = currRemainLen - currLen1;
	        			currRemainLen += currReadLen - currEncodeLen;
	        			for (int cntj = currLen1; cntj < currRemainLen; cntj++) {
	        				remainBuf[cntj] = readBuf[(currLen2 + cntj) - currLen1];
	        			}
	    			}
	    			if (tempBuf.length > 0) {
	    				// Because every chunk except the last is a multiple of 3 bytes, the Base64
	    				// pieces sent through characters join into one continuous text with
	    				// padding only at the end.
	    				byte[] base64Buf = Base64.encodeBase64(tempBuf);
	    		   		// データとして出力するEXPデータをchar[]に変換
	    	    		char[] chrData =  new String(base64Buf).toCharArray();
	    		   	    // characters出力メソッド呼び出し
	    	            handler.characters(chrData, 0, chrData.length);
		    			cntTotalWriteLen += chrData.length;
	    			}
	    		} while (currReadLen > 0);

	    		// An empty file still produces content, "====", so that the element is not left
	    		// empty.
	    		if (cntTotalReadLen == 0) {
		    		// 入力対象0データの場合には"===="文字列の強制出力
		    		char[] chrData = {'=','=','=','='};
		    	    // characters出力メソッド呼び出し
		            handler.characters(chrData, 0, chrData.length);
		            cntTotalWriteLen += chrData.length;
		    	}
	    		// rc is the number of characters emitted, "====" included, or -1 if an exception
	    		// was caught.
	    		rc = cntTotalWriteLen;

			} catch (FileNotFoundException e) {
	    		log.error("Fail to open file:" + file);
			} catch (Exception e) {
	    		log.error("Fail to encode attatch file:" + e.getMessage());
			}

			// The input stream is closed whether encoding succeeded or failed.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return rc;
    	}

    	/**
    	 * POINT変換処理<br>
    	 * POINT表記をXMLに変換する。<br>
    	 *
    	 * @param handler ハンドラ
    	 * @param data 文字列データ
    	 * @exception SAXException
    	 */
    	private void handlePoint(ContentHandler handler, String data) throws SAXException {
    	    // Upper-casing before the split also upper-cases the coordinate text, for example an
    	    // exponent 1e5 becomes 1E5.
    	    log.debug("Match EXP SYMBOL POINT:" + data);

    	    // MultiPointとPointが入り混じった状態を許可
    	    // POINTが2個以上の場合は，"MultiPoint" + "pointMember"で囲む
    	    // POINTが1個の場合は，単発POINT
    	    String[] datas = data.toUpperCase().split(EXP_SYMBOL_POINT);
    		// "(1 2)POINT(3 4)" splits into "(1 2)" and "(3 4)"; two or more pieces put one
    		// MultiPoint with a single pointMember around all the Points, and a single piece
    		// produces a bare Point.
    		if (datas.length > 1) {
     			handler.startElement("http://www.opengis.net/gml", XML_TAG_MULTI_POINT, "", new AttributesImpl());
    			handler.startElement("http://www.opengis.net/gml", XML_TAG_POINT_MEMBER, "", new AttributesImpl());
    		}
    		for (int cnt = 0; cnt < datas.length; cnt++) {
    			data = datas[cnt].trim();

    			// A piece that is not fully wrapped in parentheses is silently skipped.
    			Pattern pattern = Pattern.compile("^\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
        		Matcher matcher = pattern.matcher(data);
        		if (matcher.find()) {
        			data = matcher.group(1);

        			// If the input has no GML prefix mapping in scope, each generated geometry is
        			// wrapped in its own "gml" prefix mapping; if the input already mapped the GML
        			// namespace, no mapping is added.
        			if (currPrefixMode == this.MODE_NONE) {
	        			// GML prefix mapping
	        			handler.startPrefixMapping("gml", "http://www.opengis.net/gml");
        			}

     	    		/* POINT
     	    		 * POINT(<lat, lon>) ⇒ Point <lat, lon>
     	    		 */
   		    		handler.startElement("http://www.opengis.net/gml", XML_TAG_POINT, "", new AttributesImpl());
   		    		handler.startElement("http://www.opengis.net/gml", XML_TAG_POINT_COORD, "", new AttributesImpl());
		    		// The tuple "1 2" becomes the GML text "1,2".
		    		data = convertCoordCsv2Xml(data);
		    		// データとして出力するEXPデータをchar[]に変換
		    		char[] chrData = data.toCharArray();
		   	    	// characters出力メソッド呼び出し
		            handler.characters(chrData, 0, chrData.length);
		    		handler.endElement("http://www.opengis.net/gml", XML_TAG_POINT_COORD, "");
		    		handler.endElement("http://www.opengis.net/gml", XML_TAG_POINT, "");
		    		if (currPrefixMode == this.MODE_NONE) {
			    		handler.endPrefixMapping("gml");
		    		}
        		}
    		}
    		// The wrapper end tags mirror the condition used for the start tags, so they always
    		// pair up.
    		if (datas.length > 1) {
    			handler.endElement("http://www.opengis.net/gml", XML_TAG_POINT_MEMBER, "");
    			handler.endElement("http://www.opengis.net/gml", XML_TAG_MULTI_POINT, "");
    		}
    	}

    	/**
    	 * LINESTRING変換処理<br>
    	 * LINESTRING表記をXMLに変換する。<br>
    	 *
    	 * @param handler ハンドラ
    	 * @param data 表記データ
    	 * @exception SAXException
    	 */
    	private void handleLineString(ContentHandler handler, String data) throws SAXException {
    	    // Handled like POINT: pieces split on the upper-cased symbol, with a MultiLineString
    	    // and single lineStringMember wrapper only for two or more.
    	    log.debug("Match EXP SYMBOL LINESTRING:" + data);

    	    // MultiLineStringとLineStringが入り混じった状態を許可
    	    // LINESTRINGが2個以上の場合は，"MultiLineString" + "lineStringMember"で囲む
    	    // LINESTRINGが1個の場合は，単発LINESTRING
    	    String[] datas = data.toUpperCase().split(EXP_SYMBOL_LINESTRING);
    		if (datas.length > 1) {
     			handler.startElement("http://www.opengis.net/gml", XML_TAG_MULTI_LINESTRING, "", new AttributesImpl());
    			handler.startElement("http://www.opengis.net/gml", XML_TAG_LINESTRING_MEMBER, "", new AttributesImpl());
    		}
    		for (int cnt = 0; cnt < datas.length; cnt++) {
    			data = datas[cnt].trim();

    			Pattern pattern = Pattern.compile("^\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
        		Matcher matcher = pattern.matcher(data);
        		if (matcher.find()) {
        			data = matcher.group(1);

        			if (currPrefixMode == this.MODE_NONE) {
	        			// GML prefix mapping
        				handler.startPrefixMapping("gml", "http://www.opengis.net/gml");
        			}
     	    		/* LINESTRING
     	    		 * LINESTRING(<lat, lon>,<lat, lon>,<lat, lon>) ⇒
     	    		 *   LineString tuples <lat, lon> tuples <lat, lon> tuples <lat, lon>
     	    		 */
    	    		handler.startElement("http://www.opengis.net/gml", XML_TAG_LINESTRING, "", new AttributesImpl());
    	    		handler.startElement("http://www.opengis.net/gml", XML_TAG_LINESTRING_COORD, "", new AttributesImpl());
        			// "1 2,3 4" becomes "1,2 3,4" inside the coordinates element.
        			data = convertCoordinatesCsv2Xml(data);
        			// データとして出力するEXPデータをchar[]に変換
        			char[] chrData = data.toCharArray();
        		    // characters出力メソッド呼び出し
        	        handler.characters(chrData, 0, chrData.length);
    	    		handler.endElement("http://www.opengis.net/gml", XML_TAG_LINESTRING_COORD, "");
    	    		handler.endElement("http://www.opengis.net/gml", XML_TAG_LINESTRING, "");
    	    		if (currPrefixMode == this.MODE_NONE) {
	    	    		handler.endPrefixMapping("gml");
    	    		}
        		}
    		}
    		if (datas.length > 1) {
    			handler.endElement("http://www.opengis.net/gml", XML_TAG_LINESTRING_MEMBER, "");
    			handler.endElement("http://www.opengis.net/gml", XML_TAG_MULTI_LINESTRING, "");
    		}
		}

    	/**
    	 * POLYGON変換処理<br>
    	 * POLYGON表記をXMLに変換する。<br>
    	 *
    	 * @param handler ハンドラ
    	 * @param data 表記データ
    	 * @exception SAXException
    	 */
    	private void handlePolygon(ContentHandler handler, String data) throws SAXException {
    	    // Handled like POINT at the outer level; inside each polygon, the rings become
    	    // boundary elements.
    	    log.debug("Match EXP SYMBOL POLYGON:" + data);

    	    // MultiPolygonとPolygonが入り混じった状態を許可
    	    // POLYGONが2個以上の場合は，"MultiPolygon" + "polygonMember"で囲む
    	    // POLYGONが1個の場合は，単発POLYGON
    	    String[] datas = data.toUpperCase().split(EXP_SYMBOL_POLYGON);
    		if (datas.length > 1) {
     			handler.startElement("http://www.opengis.net/gml", XML_TAG_MULTI_POLYGON, "", new AttributesImpl());
    			handler.startElement("http://www.opengis.net/gml", XML_TAG_POLYGON_MEMBER, "", new AttributesImpl());
    		}
    		for (int cnt = 0; cnt < datas.length; cnt++) {
    			data = datas[cnt].trim();

    			Pattern pattern = Pattern.compile("^\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
        		Matcher matcher = pattern.matcher(data);
        		if (matcher.find()) {
        			data = matcher.group(1);


        			// The same prefix-mapping rule applies as for points and line strings.
        			if (currPrefixMode == this.MODE_NONE) {
	        			// GML prefix mapping
        				handler.startPrefixMapping("gml", "http://www.opengis.net/gml");
        			}
     	    		/* POLYGON
     	    		 * POLYGON(
     	    		 *   (<lat, lon>,<lat, lon>,<lat, lon>),
     	    		 *   (<lat, lon>,<lat, lon>,<lat, lon>,<lat, lon>,<lat, lon>,<lat, lon>,<lat, lon>),
     	    		 *   ...)
     	    		 * ⇒ Polygon boundary tuples <lat, lon> tuples <lat, lon> tuples <lat, lon>
     	    		 */
    	    		handler.startElement("http://www.opengis.net/gml", XML_TAG_POLYGON, "", new AttributesImpl());

    	    		// ポリゴンを分割線で分けて切り出す
    	    		pattern = Pattern.compile("\\)" + EXP_LINEAR_RING_SEP + "*", Pattern.CASE_INSENSITIVE);
    	    		// For the inner text "(0 0,1 0,1 1,0 0),(2 2,3 2,2 2)", splitting on a ')'
    	    		// followed by any number of commas gives "(0 0,1 0,1 1,0 0" and "(2 2,3 2,2
    	    		// 2)" minus its last parenthesis; split drops the trailing empty piece.
    	    		String[] boundarys = pattern.split(data);

    	    		for (int cntj = 0; cntj < boundarys.length; cntj++) {
    	    			data = boundarys[cntj].trim();
    	    			// Empty pieces are skipped, and substring(1) removes the leading
    	    			// parenthesis left by the split, so each piece is expected to begin with
    	    			// "(".
    	    			if (data.length() >= 1) {
        	    			// 先頭のカッコを除去する
        	    			data = data.substring(1);

        					// Only the first ring becomes outerBoundaryIs; every later ring
        					// becomes innerBoundaryIs, each with its own LinearRing and
        					// coordinates elements.
        					data = convertCoordinatesCsv2Xml(data);

        	    			// 先頭はouterBoundaryIs，それ以外はinnerBoundaryIs
        					String boundary = (cntj == 0)? XML_TAG_POLYGON_OUTER_BOUNDARY : XML_TAG_POLYGON_INNER_BOUNDARY;
        					// ポリゴン境界開始タグを出力
            	    		handler.startElement("http://www.opengis.net/gml", boundary, "", new AttributesImpl());
            	    		handler.startElement("http://www.opengis.net/gml", XML_TAG_POLYGON_LINEAR_RING, "", new AttributesImpl());
            	    		handler.startElement("http://www.opengis.net/gml", XML_TAG_POLYGON_COORD, "", new AttributesImpl());

            	    		char[] chrData = data.toCharArray();
            	    		// characters出力メソッド呼び出し
                	        handler.characters(chrData, 0, chrData.length);
                	        // ポリゴン境界の終了タグを出力
            	    		handler.endElement("http://www.opengis.net/gml", XML_TAG_POLYGON_COORD, "");
            	    		handler.endElement("http://www.opengis.net/gml", XML_TAG_POLYGON_LINEAR_RING, "");
            	    		handler.endElement("http://www.opengis.net/gml", boundary, "");
    	    			}
    	    		}
    	    		// The Polygon is closed after all of its rings, and the prefix mapping, if one
    	    		// was opened, is closed after the Polygon.
    	    		handler.endElement("http://www.opengis.net/gml", XML_TAG_POLYGON, "");
    	    		if (currPrefixMode == this.MODE_NONE) {
	    	    		handler.endPrefixMapping("gml");
    	    		}
        		}
    		}
    		// A MultiPolygon wrapper is closed only if two or more POLYGON pieces opened it.
    		if (datas.length > 1) {
    			handler.endElement("http://www.opengis.net/gml", XML_TAG_POLYGON_MEMBER, "");
    			handler.endElement("http://www.opengis.net/gml", XML_TAG_MULTI_POLYGON, "");
    		}
		}
    }

}
