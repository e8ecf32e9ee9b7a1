/*
 * Runs an XSLT stylesheet over XML, either on a bus message's payload or on a caller's stream
 * pair. Settings come from instance fields, whose defaults are read from system properties. For
 * messages, properties of the same names can override them for one call. Both process methods
 * write encoding, declaration and indent into the shared outputProperties object and then call
 * transform, which picks the SAX path or the stream-based path by comparing the Java version
 * string. Stylesheet parameters come from parameterList as alternating name and value entries and
 * are applied on either path.
 */
package tellevia.bus.processor.xslt;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * JAXPでXSLT変換するクラス.
 *
 */
public class XslTransformer implements Processor {
    private static Log log = LogFactory.getLog(XslTransformer.class);

 	/**
 	 * XSLTファイルパスを指定するためのプロパティの名前
 	 */
 	public static final String PROPS_XSLT_FILE = "xslttransformer.xslt.file";
 	
 	/**
 	 * XML文字コードを指定するためのプロパティの名前
 	 */
 	public static final String PROPS_XML_ENCODING = "xslttransformer.xml.encoding";
 	
 	/**
 	 * XMLの宣言部を出力しないか否かを指定するためのプロパティの名前
 	 */
 	public static final String PROPS_OMIT_XML_DECLARATION = "xslttransformer.omit.xml.declaration";
 	
 	/**
 	 * XMLをインデントするか否かを指定するためのプロパティの名前
 	 */
 	public static final String PROPS_INDENT = "xslttransformer.indent";
 	
 	/**
 	 * 名前空間を有効にするか否かを指定するためのプロパティの名前
 	 */
 	public static final String PROPS_FEATURE_NAMESAPCE = "xslttransformer.feature.namespace";
 	
 	/**
 	 * 名前空間プリフィックスを有効にするか否かを指定するためのプロパティの名前
 	 */
 	public static final String PROPS_FEATURE_NAMESAPCE_PREFIXES = "xslttransformer.feature.namespace.prefixes";
 	
 	/**
 	 * SAXのプロパティを指定する(名前空間を有効にする)ためのプロパティの名前
 	 */
 	public static final String SAX_FEATURE_NAMESAPCE_URI = "http://xml.org/sax/features/namespaces"; 
  
 	/**
 	 * SAXのプロパティを指定する(名前空間プリフィックスを有効にする)ためのプロパティの名前
 	 */
 	public static final String SAX_FEATURE_NAMESAPCE_PREFIX_URI = "http://xml.org/sax/features/namespace-prefixes";
 	
 	/**
 	 * XML文字コードのデフォルト値
 	 */
 	public static final String DEFAULT_XML_ENCODING = SystemProps.get(PROPS_XML_ENCODING, "UTF-8");
 	
 	/**
 	 * XMLの宣言部を出力しないか否かのデフォルト値
 	 */
 	public static final String DEFAULT_OMIT_XML_DECLARATION = SystemProps.get(PROPS_OMIT_XML_DECLARATION, "no");
 	
 	/**
 	 * XMLをインデントするか否かのデフォルト値
 	 */
 	public static final String DEFAULT_INDENT = SystemProps.get(PROPS_INDENT, "yes");
 	
 	
 	
 	/**
 	 * Path of the stylesheet; a message property under PROPS_XSLT_FILE replaces it for that call
 	 * only. The SAX path opens it as a file, the stream path passes it as a system ID.
 	 */
 	private String xsltFile;
 	/**
 	 * Set in the constructor only when the platform factory supports both SAXSource and SAXResult;
 	 * otherwise it stays null, and transformSax then fails inside its try block and throws
 	 * XslTransformerException.
 	 */
 	private SAXTransformerFactory saxTransFactory;
 	/**
 	 * Starts as the serializer's default properties for the xml method. Before every transform,
 	 * both process methods overwrite the encoding, omit-declaration and indent keys on this one
 	 * object; other keys are kept.
 	 */
 	private Properties outputProperties = OutputPropertiesFactory.getDefaultMethodProperties("xml");
 	/**
 	 * Alternating name and value strings, e.g. [a, com.alpha.beta, b, com.bravo.charlie] sets
 	 * parameter a to com.alpha.beta and b to com.bravo.charlie; null means no parameters.
 	 */
 	private List parameterList;
 	
 	/**
 	 * These three start from the class-level defaults, which are read from system properties once
 	 * when the class loads, with fallbacks UTF-8, no and yes.
 	 */
 	private String xmlEncoding = DEFAULT_XML_ENCODING;
 	private String omitXmlDeclaration = DEFAULT_OMIT_XML_DECLARATION;
 	private String indent = DEFAULT_INDENT;
 	private File workDir;
 	
 	/**
 	 * コンストラクタ.
 	 */
 	public XslTransformer() {
 		// Temporary output files are created here; the directory must exist, or createTempFile
 		// throws and process reports the failure.
 		this.workDir = new File(SystemProps.get("system.work.path", "./work"));
 		
 		//  SAX変換に対応していればSAX用のファクトリとして保持します。
        TransformerFactory transfomerFactory = TransformerFactory.newInstance();
        // The cast to SAXTransformerFactory is made only when both features are reported.
        if (transfomerFactory.getFeature(SAXSource.FEATURE) && transfomerFactory.getFeature(SAXResult.FEATURE)) {
        	this.saxTransFactory = (SAXTransformerFactory) transfomerFactory;
        }
	}
	
	/**
	 * Transforms the payload into a temporary file and makes that file the new payload. A message
	 * property with a matching PROPS_ key overrides the instance value, e.g.
	 * xslttransformer.indent=no turns indentation off for this message only.
	 */
	public void process(Message message) throws ProcessorException {
		if (message == null) {
			ProcessorException exception = new XslTransformerException("A message is null.");
			exception.fillInStackTrace();
			
			throw exception;
		}
		
		File workFile = null;
		try {
			// Overrides go into locals so the instance fields keep their values for later
			// messages.
			String xsltFile = this.xsltFile;
			String xmlEncoding = this.xmlEncoding;
			String omitXmlDeclaration = this.omitXmlDeclaration;
			String indent = this.indent;
			
			if (message.getProperties().containsKey(PROPS_XSLT_FILE)) {
				xsltFile = message.getProperties().getProperty(PROPS_XSLT_FILE);
			}
 			if (message.getProperties().containsKey(PROPS_XML_ENCODING)) {
 				xmlEncoding = message.getProperties().getProperty(PROPS_XML_ENCODING);
 			}
 			if (message.getProperties().containsKey(PROPS_INDENT)) {
 				indent = message.getProperties().getProperty(PROPS_INDENT);
 			}
 			if (message.getProperties().containsKey(PROPS_OMIT_XML_DECLARATION)) {
 				omitXmlDeclaration = message.getProperties().getProperty(PROPS_OMIT_XML_DECLARATION);
 			}

			//  各種属性を指定します。
			this.outputProperties.setProperty(OutputKeys.ENCODING, xmlEncoding);
			// The transform methods read these settings from outputProperties, so they must be
			// written before transform is called.
			this.outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration);
			this.outputProperties.setProperty(OutputKeys.INDENT, indent);
			
			//  ファイルを生成
			workFile = File.createTempFile(XslTransformer.class.getName(), ".xml", this.workDir);
			
			// Output goes to a temp file in workDir, named with this class name as prefix and .xml
			// as suffix.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(workFile));
			InputStream is = new BufferedInputStream(message.getPayload().getInputStream());
			
			try {
				transform(xsltFile, is, os);
			} finally {
				// Both streams are closed even when transform throws, so the temp file can still
				// be deleted in the catch below.
				os.close();
				is.close();
			}
			
			//  Message内にペイロードのXMLを設定します。
			StandardPayload payload = new StandardPayload();
			payload.attach(workFile);

			// The payload is replaced only after a successful transform; on failure the message
			// keeps its original payload.
			message.setPayload(payload);
		} catch (Exception e) {
			// workFile is still null if createTempFile itself failed, so there is nothing to
			// delete then.
			if (workFile != null) {
				workFile.delete();
			}
			log.debug(e.getMessage(), e);
			// Only the message text is carried into the wrapper, not the cause.
			ProcessorException exception = new XslTransformerException(e.getMessage());
			exception.fillInStackTrace();
			
			throw exception;
		}
	}

	/**
	 * Same transformation with instance settings only (no per-message overrides); the caller's
	 * streams are left open.
	 */
	public void process(InputStream is, OutputStream os) throws ProcessorException {
			String xmlEncoding = this.xmlEncoding;
			String omitXmlDeclaration = this.omitXmlDeclaration;
			String indent = this.indent;
			
			//  各種属性を指定します。
			this.outputProperties.setProperty(OutputKeys.ENCODING, xmlEncoding);
			this.outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration);
			this.outputProperties.setProperty(OutputKeys.INDENT, indent);
			
			transform(this.xsltFile, is, os);
			
	}
	
	/**
	 * xslt変換を実施する.
	 * @param xsltFile xsltファイル
	 * @param is 入力ストリーム
	 * @param os 出力ストリーム
	 * @throws ProcessorException
	 */
	protected void transform(String xsltFile, InputStream is, OutputStream os) throws ProcessorException {
		String jdkVer = System.getProperty("java.version");
		// The version strings are compared as text: "1.4.2" sorts below "1.5" and takes the stream
		// path, while "1.6.0" or "17" sorts at or above it and takes the SAX path.
		boolean jdk15 = (jdkVer.compareTo("1.5") >= 0);
		
		if (jdk15) {
			transformSax(xsltFile, is, os);
		} else {
			transformDom(xsltFile, is, os);
		}
	}
	
	/**
	 * ドキュメントモデル方式のXSLT変換を実施する.
	 * @param xsltFile xsltファイル
	 * @param is 入力ストリーム
	 * @param os 出力ストリーム
	 */
	protected void transformDom(String xsltFile, InputStream is, OutputStream os) {
		
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// The stylesheet is resolved as a system ID here, not opened as a file.
			Transformer transformer = tFactory.newTransformer(new StreamSource(xsltFile));
			Result result = new StreamResult(os);

			// Output properties and parameters must be set before transform is called to take
			// effect.
			transformer.setOutputProperties(this.outputProperties);
			
			if (this.parameterList != null) {
				// Pairs are read two at a time; a list of odd length makes the last get(cnt + 1)
				// throw.
				for (int cnt = 0; cnt < this.parameterList.size(); cnt += 2) {
					String name = (String) this.parameterList.get(cnt);
					String value = (String) this.parameterList.get(cnt + 1);
					
					transformer.setParameter(name, value);
				}
			}
			
			transformer.transform(new StreamSource(is), result);
			

		} catch (Exception e) {
			// Any exception here is printed to standard error and not rethrown.
			e.printStackTrace();
		}		
	}
	
	/**
	 * イベント駆動方式のXSLT変換を実施する.
	 * @param xsltFile xsltファイル
	 * @param is 入力ストリーム
	 * @param os 出力ストリーム
	 * @throws ProcessorException
	 */
	protected void transformSax(String xsltFile, InputStream is, OutputStream os) throws ProcessorException {
	
		try {
			// The stylesheet is compiled by feeding SAX events from the reader into a
			// TemplatesHandler.
			TemplatesHandler templatesHandler = this.saxTransFactory.newTemplatesHandler();
	        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
	        // 外部エンティティを読み込まない
	        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        // The same reader later parses the input document, so these entity settings cover both
	        // parses.
	        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        xmlReader.setContentHandler(templatesHandler);

			InputStream xsltFileSource = new FileInputStream(xsltFile);
			try {
		        // The stylesheet stream is closed after the parse, whether or not it succeeded.
		        xmlReader.parse(new InputSource(xsltFileSource));
			} finally {
				xsltFileSource.close();
			}
	            
	        // Templates are available only after the stylesheet parse has finished.
	        Templates templates = templatesHandler.getTemplates();
	        TransformerHandler transformerHandler = this.saxTransFactory.newTransformerHandler(templates);

			if (this.parameterList != null) {
				for (int cnt = 0; cnt < this.parameterList.size(); cnt += 2) {
					String name = (String) this.parameterList.get(cnt);
					String value = (String) this.parameterList.get(cnt + 1);
					
					// Parameters go on the handler's Transformer before the input parse starts the
					// transformation.
					transformerHandler.getTransformer().setParameter(name, value);
				}
			}
	        
	        xmlReader.setContentHandler(transformerHandler);
	        // Registering the handler as lexical handler lets comments and CDATA boundaries reach
	        // the transformer as well.
	        xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", transformerHandler);
	        
	        Properties xmlProps = this.outputProperties;
	        // The serializer takes encoding, indent and declaration from outputProperties, as set
	        // by the calling process method.
	        Serializer serializer = SerializerFactory.getSerializer(xmlProps);
	        serializer.setOutputStream(os);
	        
	    	Result result = new SAXResult(serializer.asContentHandler());
	        transformerHandler.setResult(result);
	            
	        // This parse drives the whole chain: reader, transformerHandler, serializer, os. os is
	        // not closed here.
	        xmlReader.parse(new InputSource(is));

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			ProcessorException exception = new XslTransformerException(e.getMessage());
			// The wrapper gets the message and the original stack trace, but no cause.
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}	
		
	}
	

	/**
	 * xsltFileを取得します。
	 * @return						xsltFile を戻します。
	 */
	public String getXsltFile() {
		return this.xsltFile;
	}

	/**
	 * xsltFileを設定します。
	 * @param xsltFile				xsltFile を設定。
	 */
	public void setXsltFile(String xsltFile) {
		this.xsltFile = xsltFile;
	}

	/**
	 * 出力プロパティを取得します。
	 * @return						出力プロパティ を戻します。
	 */
	public Properties getOutputProperties() {
		// Returns the live object that the process methods overwrite on each call.
		return this.outputProperties;
	}

	/**
	 * 出力プロパティを設定します。
	 * @param outputProperties		出力プロパティ を設定。
	 */
	public void setOutputProperties(Properties outputProperties) {
		// The new object replaces the old one; the next process call still overwrites its
		// encoding, omit-declaration and indent keys.
		this.outputProperties = outputProperties;
	}

	/**
	 * indentを取得します。
	 * @return						indent を戻します。
	 */
	public String getIndent() {
		return this.indent;
	}

	/**
	 * indentを設定します。
	 * @param indent				indent を設定。
	 */
	public void setIndent(String indent) {
		this.indent = indent;
	}

	/**
	 * omitXmlDeclarationを取得します。
	 * @return						omitXmlDeclaration を戻します。
	 */
	public String getOmitXmlDeclaration() {
		return this.omitXmlDeclaration;
	}

	/**
	 * omitXmlDeclarationを設定します。
	 * @param omitXmlDeclaration	omitXmlDeclaration を設定。
	 */
	public void setOmitXmlDeclaration(String omitXmlDeclaration) {
		this.omitXmlDeclaration = omitXmlDeclaration;
	}
	

	/**
	 * xmlEncoding を取得する.
	 * @return xmlEncoding を戻します。
	 */
	public String getXmlEncoding() {
		return this.xmlEncoding;
	}

	/**
	 * xmlEncoding を設定する.
	 * @param xmlEncoding xmlEncoding を設定。
	 */
	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	/**
	 * parameterListを取得します。
	 * @return						parameterList を戻します。
	 */
	public List getParameterList() {
		return this.parameterList;
	}

	/**
	 * parameterListを設定します。
	 *
	 * [例]
	 *
	 * <map>
	 * 	<list name="parameterList">
	 * 		<string>a</string>
	 * 		<string>com.alpha.beta</string>
	 * 		<string>b</string>
	 * 		<string>com.bravo.charlie</string>
	 * 	</list>
	 * </map>
	 *
	 * @param parameterList			parameterList を設定。
	 */
	public void setParameterList(List parameterList) {
		// The list reference is stored as given, so later changes to it affect the next transform.
		this.parameterList = parameterList;
	}
}
