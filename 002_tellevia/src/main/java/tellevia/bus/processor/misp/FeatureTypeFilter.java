/*
 * Turns an XML Schema document read from a message payload into delimited text, writes it to a
 * temporary file, and makes that file the new payload. process picks the output encoding and the
 * separator, with message properties taking precedence over the instance values. It opens the temp
 * file and hands both streams to transform, which runs a namespace-aware SAX parser feeding a
 * GenericHandler. The handler waits for an xs:schema element and tracks depth below it. Along the
 * way it fills a MispSchema with the schema id and target namespace, imports, namespace prefixes,
 * the top-level element, and each complex type with its extension base, elements and attributes.
 * When that schema element closes, the handler passes the MispSchema to
 * MispSchemaUtil.dumpFeatureType together with the writer and separator.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.MispSchema;
import tellevia.bus.processor.csv.MispSchemaUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * FeatureType抽出フィルタ
 *  WFSのGetFeature要求のレスポンスとして取得したXML形式のFeatureTypeから
 *  独自形式のCSVに変換するフィルタです。
 *  <code>application.properties</code>に以下の項目を定義してください。
 *    単一システム処理互換用
 *    featuretypefilter.output.encoding:
 *        出力文字コード
 *    featuretypefilter.separator:
 *        出力区切り文字
 *    マルチシステム処理用
 *	  メッセージのプロパティとして、以下の項目を渡してください
 *    featuretypefilter.output.encoding:
 *        出力文字コード
 *    featuretypefilter.separator:
 *        出力区切り文字
 */
public class FeatureTypeFilter implements Processor {

	/** 出力文字コード定義キー */
	public static final String PROPS_OUTPUT_ENCODING = "featuretypefilter.output.encoding";

	/** 変換後フィールド区切り文字定数キー */
	public static final String PROPS_SEPARATOR = "featuretypefilter.separator";

	/** デフォルトの出力文字コード */
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(
			PROPS_OUTPUT_ENCODING, System.getProperty("system.os.encoding"));

	/** デフォルトの変換後フィールド区切り文字 */
	public static final String DEFAULT_SEPARATOR = SystemProps.get(
			FeatureTypeFilter.PROPS_SEPARATOR, ":");

	/** 出力文字コード */
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;

	/** 変換後フィールド区切り文字 */
	private String separator = DEFAULT_SEPARATOR;

	//Log instance
	private static Log log = LogFactory.getLog(FeatureTypeFilter.class);

	//filter target featuretype namespace
	private String filterTargetNameSpace = "http://www.w3.org/2001/XMLSchema";

	//filter target featuretype name
	private String filterTargetTagName = "schema";

	//filter target featuretype depth
	private int filterTargetLevel = 0;

	//work directory
	private File workDir = new File(SystemProps
			.get("system.work.path", "./work"));

	/**
	 * コンストラクタ．
	 */
	public FeatureTypeFilter() {
		// Instances start with defaults read once at class load: the encoding from
		// featuretypefilter.output.encoding, with the system property system.os.encoding passed as
		// fallback, and the separator with ":" as fallback. The setters replace them per instance.
		super();
	}

	/**
	 *  XML形式のFeatureTypeをCSV形式に変換します．
	 * @param message XML形式のFeatureTypeを持つメッセージ
	 */
	public void process(Message message) throws ProcessorException {
		// 引数チェック
		if (message == null) {
			// A null message is rejected before any temp file is created.
			ProcessorException e = new FeatureTypeFilterException(
					"A message is null.");
			e.fillInStackTrace();
			throw e;
		}
		// The message property, when present, wins for this call only; the field itself is left
		// unchanged, so later messages still see the instance value.
		String outputEncoding_ = outputEncoding;
		if (message.getProperties().containsKey(
				FeatureTypeFilter.PROPS_OUTPUT_ENCODING)) {
			outputEncoding_ = message.getProperties().getProperty(
					FeatureTypeFilter.PROPS_OUTPUT_ENCODING);
		}
		// A separator given in the message properties is kept in a local too, which transform
		// then hands to the handler.
		String separator_ = separator;
		if (message.getProperties().containsKey(
				FeatureTypeFilter.PROPS_SEPARATOR)) {
			separator_ = message.getProperties().getProperty(
					FeatureTypeFilter.PROPS_SEPARATOR);
		}

		// The temp file name starts with this class name, and the file goes into workDir, taken
		// from system.work.path or ./work; createTempFile fails if that directory does not exist.
		File workFile = null;
		try {
			// ファイルに出力
			workFile = File.createTempFile(FeatureTypeFilter.class.getName(), ".xml",
					workDir);

			// An unknown encoding name makes this constructor throw, which ends up as a
			// FeatureTypeFilterException below.
			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(workFile), outputEncoding_);
			// ストリームをメッセージから取得
			InputStream in = new BufferedInputStream(message.getPayload()
					.getInputStream());

			// Both streams are closed even when transform fails; closing the writer flushes what
			// dumpFeatureType wrote, so the file is complete before it is attached.
			try {
				transform(in, out, separator_);
			} finally {
				in.close();
				out.close();
			}
			// メッセージにCSVデータを設定
			StandardPayload payload = new StandardPayload();
			// The payload is replaced only after a successful transform, so on any failure the
			// message keeps its original payload.
			payload.attach(workFile);
			message.setPayload(payload);
		} catch (Exception e) {
			// Every failure, including a FeatureTypeFilterException from transform, is logged at
			// error level and rethrown as a new FeatureTypeFilterException carrying only the
			// message text.
			log.error(e.getMessage(), e);
			FeatureTypeFilterException ex = new FeatureTypeFilterException(
					e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * XML形式の入力ファイルを読み込みCSV形式に変換し， 指定された出力ストリームに出力します。
	 * @param in XML形式のFeatureType情報を持つストリーム
	 * @param out 出力ストリーム
	 * @param separator 区切り文字
	 * @throws ProcessorException 例外発生
	 */
	protected void transform(InputStream in, OutputStreamWriter out, String separator)
			throws ProcessorException {
		// The handler writes to out only when the target schema element closes, so an input
		// without a matching xs:schema yields an empty file.
		try {
			XMLReader parser = this.getXMLReader();
			GenericHandler handler = new GenericHandler(out);
			// Without this call the handler would keep DEFAULT_SEPARATOR and ignore both
			// setSeparator on this filter and the message property.
			handler.setSeparator(separator);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(in));
		} catch (Exception e) {
			// Parse and I/O errors are printed, logged at debug level and wrapped with the cause's
			// stack trace copied, so the trace points at the parser.
			e.printStackTrace();
			log.debug(e.getMessage(), e);
			ProcessorException exception = new FeatureTypeFilterException(
					e.getMessage());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	/**
	 * JAXPのXMLReaderを取得します。
	 * @return XMLReader XMLReader
	 * @throws ParserConfigurationException 設定例外
	 * @throws SAXException SAX例外
	 */
	private XMLReader getXMLReader() throws ParserConfigurationException,
			SAXException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace processing must be on, because the handler matches on namespaceURI and
		// localName, which may be empty without it.
		factory.setFeature("http://xml.org/sax/features/namespaces", true);
		// 外部エンティティを解決しない
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);

		return xmlReader;
	}

	/**
	 * 出力エンコーディングを取得します．
	 * @return String 出力エンコーディング
	 */
	public String getOutputEncoding() {
		return outputEncoding;
	}

	/**
	 * 区切り文字を取得します．
	 * @return 区切り文字
	 */
	public String getSeparator() {
		return separator;
	}

	/**
	 * 出力エンコーディングを指定します．
	 * @param outputEncoding 出力エンコーディング
	 */
	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}

	/**
	 * 区切り文字を指定します．
	 * @param separator 区切り文字
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	///////////////////////////////////////////////////////////////////////
	class GenericHandler extends DefaultHandler {
		OutputStreamWriter out;

		/**
		 * One handler is built per transform call, so each message starts with an empty
		 * MispSchema.
		 */
		MispSchema schema = new MispSchema();

		public GenericHandler(OutputStreamWriter out) {
			super();
			this.out = out;
		}

		/**
		 * The target counters stay at -1 until an element matches filterTargetNameSpace and
		 * filterTargetTagName, then give the depth below it. currLevel is the depth below the
		 * element at filterTargetLevel, which is what the schema level constants refer to.
		 */
		private int currTotalTagLevel = -1; //total current top level (begin -1)

		private int currTotalTagIndex = 0; //index of total current child element or value type (begin 0)

		private int currTargetTagLevel = -1; //target current top level (begin -1)

		private int currTargetTagIndex = 0; //index of target current child element or value type (begin 0)

		private int currLevel = -1; //current top level (begin -1)

		private int currIndex = 0; //index of current child element or value type (begin 0)

		/**
		 * transform overwrites this through setSeparator before parsing starts.
		 */
		private String separator = DEFAULT_SEPARATOR; //separator

		/**
		 * 解析対象とする要素の開始のイベントハンドラ.
		 *   総タグ数をカウントする
		 */
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {

			// Example with filterTargetLevel 0: xs:schema matches and sets both currTargetTagLevel
			// and currLevel to 0. A child xs:complexType gives 1, its xs:complexContent 2, and the
			// xs:extension inside 3, which is EXTENSION_LEVEL.
			currTotalTagLevel++;
			// An element is tested for a match only while outside a target; an empty target
			// namespace or name matches anything. Nested elements with a matching name are only
			// counted.
			if (currTargetTagLevel < 0) {
				//check target tag manual
				if ((filterTargetNameSpace.equals("") || namespaceURI
						.equals(filterTargetNameSpace))
						&& (filterTargetTagName.equals("") || localName
								.equals(filterTargetTagName))) {
					currTargetTagLevel = 0;
					currTargetTagIndex = 0;
				}
			} else {
				currTargetTagLevel++;
			}

			// Elements above filterTargetLevel are counted but not recorded; the element at
			// exactly that level resets currLevel so the level constants are measured from it.
			if (currTargetTagLevel >= filterTargetLevel) {
				if (currTargetTagLevel == filterTargetLevel) {
					currLevel = 0;
					currIndex = 0;
				} else {
					currLevel++;
				}
				startElement2(namespaceURI, localName, qName, atts);
			}
		}

		/**
		 * 解析対象とする要素のタグ囲みの文字列を検出するイベントハンドラです．
		 *   ターゲットタグの内側であればインデックスをカウントし、
		 *   ターゲットTopLevel以下の階層であればcharacters2()をコールします。 
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one text run into several calls, which characters2 joins.
			currTotalTagIndex++;
			if (currTargetTagLevel >= 0) {
				currTargetTagIndex++;
				if (currTargetTagLevel >= filterTargetLevel) {
					currIndex++;
					characters2(ch, start, length);
				}
			}
		}

		/**
		 * 解析対象とする要素の終了のイベントハンドラです．
		 *   ターゲットTopLevelのタグの終了を検出したら終了となります。
		 */
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			// endElement2 must still see currLevel at the closing element's depth, so 0 there
			// means the target is closing. Lowering both counters afterwards returns them to -1,
			// letting a later matching element start a new target.
			currTotalTagLevel--;
			if (currTargetTagLevel >= filterTargetLevel) {
				endElement2(namespaceURI, localName, qName);
				if (currLevel >= 0) {
					currLevel--;
				}
			}
			if (currTargetTagLevel >= 0) {
				currTargetTagLevel--;
			}
		}

		/**
		 * 名前空間の開始時のイベントです．
		 */
		public void startPrefixMapping(String prefix, String uri) {
			// XML Schema, XLink and default (empty-prefix) mappings are skipped. Mappings for the
			// target's direct children are also recorded, since SAX reports them while currLevel
			// is still 0. addNamespace is called once per declaration.
			if (!uri.equals("http://www.w3.org/2001/XMLSchema")
					&& !uri.equals("http://www.w3.org/1999/xlink")) {
				// SAX reports a mapping before the startElement of the element that declares it,
				// so the target's own declarations arrive while currLevel is still -1.
				if (currLevel <= XMLNS_LEVEL && prefix.length() > 0) {
					MispSchema.MispSchemaNamespace ns = schema.addNamespace();
					ns.setPrefix(prefix);
					ns.setUri(uri);
					log.debug("Namespace:" + prefix + "/" + uri);
				}
			}
		}

		/**
		 * Stack of qualified names from the target down to the current element: pushed in
		 * startElement2, popped in endElement2, and cleared when the target starts.
		 */
		private List currQNameTree = new ArrayList();

		private String currTagVal = "";

		/**
		 * A missing attribute comes back as an empty string, so the MispSchema setters never
		 * receive null from here.
		 */
		private String getAttrVal(Attributes atts, String name) {
			String val = atts.getValue(name);
			if (val == null) {
				val = "";
			}
			return val;
		}

		/**
		 * Set between the start and end of a depth-1 xs:complexType; while it is set, extensions,
		 * elements and attributes attach to the complex type added last.
		 */
		private boolean inComplexType = false;

		/** XMLSchema名前空間のXMLNS_LEVEL */
		private final int XMLNS_LEVEL = 0;

		/** XMLSchema名前空間のSCHEMA_LEVEL */
		private final int SCHEMA_LEVEL = 0;

		/** XMLSchema名前空間のFEATURETYPE_LEVEL */
		private final int FEATURETYPE_LEVEL = 1;

		/** XMLSchema名前空間のCOMPLEXTYPE_LEVEL */
		private final int COMPLEXTYPE_LEVEL = 1;

		/** XMLSchema名前空間のIMPORT_LEVEL */
		private final int IMPORT_LEVEL = 1;

		/** XMLSchema名前空間のEXTENSION_LEVEL */
		private final int EXTENSION_LEVEL = 3;

		/**
		 * タグ囲みの文字列の開始のイベントハンドラ.
		 *  XMLSchema名前空間のみを対象とし、得られるべき属性値のみを抽出
		 *　・xsd:schema id,targetNamespace属性のみ取得
		 * ・xsd:import namespace,schemaLocation属性のみ取得
		 * ・xsd:complexType name属性のみ得る
		 * ・xsd:element name,type属性のみ得る
		 * ・xsd:attribute name,type属性のみ得る
		 * @param namespaceURI
		 * @param localName
		 * @param qName
		 * @param atts
		 */
		private void startElement2(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			// At the target's own start, the name stack and the complex-type flag are reset so
			// nothing carries over from an earlier target.
			if (currLevel == 0) {
				currQNameTree.clear();
				inComplexType = false;
			}
			// Elements in other namespaces are not recorded, but still get pushed on the name
			// stack below.
			if (namespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
				if (currLevel == SCHEMA_LEVEL && localName.equals("schema")) {
					schema.setId(getAttrVal(atts, "id"));
					schema.setTargetNamespace(getAttrVal(atts, "targetNamespace"));
					log.debug("ID:" + schema.getId());
					log.debug("TargetNamespace" + schema.getTargetNamespace());
				} else if (currLevel == EXTENSION_LEVEL
						&& localName.equals("extension")) {
					// An extension base is taken only at depth 3, as in
					// xs:complexType/xs:complexContent/xs:extension; at other depths it is
					// ignored.
					if (inComplexType) {
						MispSchema.MispSchemaComplexType ct = schema
								.getComplexType(schema.getComplexTypeSize() - 1);
						ct.setExtension(getAttrVal(atts, "base"));
						log.debug("ElementType extension:"
								+ ct.getExtension());
					}
				} else if (currLevel == IMPORT_LEVEL
						&& localName.equals("import")) {
					// Imports count only as direct children of the target.
					MispSchema.MispSchemaImport im = schema.addImport();
					im.setUri(getAttrVal(atts, "namespace"));
					im.setLocation(getAttrVal(atts, "schemaLocation"));
					log.debug("Import:" + im.getUri() + "/"
							+ im.getLocation());
				} else if (currLevel == COMPLEXTYPE_LEVEL
						&& localName.equals("complexType")) {
					MispSchema.MispSchemaComplexType ct = schema.addComplexType(null);
					ct.setName(getAttrVal(atts, "name"));
					log.debug("ElementType:" + ct.getName());
					inComplexType = true;
				} else if (localName.equals("element")) {
					// An xs:element directly under the target becomes the feature element; a later
					// one at that depth overwrites the name and type set before.
					if (currLevel == FEATURETYPE_LEVEL) {
						schema.getFeatureElement().setName(
								getAttrVal(atts, "name"));
						schema.getFeatureElement().setType(
								getAttrVal(atts, "type"));
						log.debug("FeatureType:"
								+ schema.getFeatureElement().getName() + "/"
								+ schema.getFeatureElement().getType());
					} else {
						// Deeper elements at any depth, for example inside xs:sequence, go to the
						// last complex type; outside a complex type they are dropped.
						if (inComplexType) {
							MispSchema.MispSchemaComplexType ct = schema
									.getComplexType(schema
											.getComplexTypeSize() - 1);
							MispSchema.MispSchemaElement el = ct.addElement(-1);
							el.setName(getAttrVal(atts, "name"));
							el.setType(getAttrVal(atts, "type"));
							log.debug("ElementType element:"
									+ el.getName() + "/" + el.getType());
						}
					}
				} else if (localName.equals("attribute")) {
					// Attributes follow the same rule as nested elements, at any depth inside the
					// current complex type.
					if (inComplexType) {
						MispSchema.MispSchemaComplexType ct = schema
								.getComplexType(schema.getComplexTypeSize() - 1);
						MispSchema.MispSchemaAttribute attr = ct.addAttribute(-1);
						attr.setName(getAttrVal(atts, "name"));
						attr.setType(getAttrVal(atts, "type"));
						log.debug("ElementType attribute:"
								+ attr.getName() + "/" + attr.getType());
					}
				}
			}
			// Every element reaching here is pushed, XML Schema or not, so each pop in endElement2
			// stays paired with a push.
			currQNameTree.add(qName);
			currTagVal = "";
		}

		/**
		 * タグ囲みの文字列検出イベントハンドラです．<br>
		 * 始発の要素の直下の階層タグ囲み文字列を抽出します．
		 * @param ch
		 * @param start
		 * @param length
		 * @throws SAXException
		 */
		private void characters2(char[] ch, int start, int length)
				throws SAXException {
			currTagVal += new String(ch, start, length);
		}

		/**
		 * タグ囲みの終端のイベントハンドラ.
		 * <ol>
		 *    <li>XMLSchema名前空間のみを対象とする</li>
		 *　  <li>xsd:complexType終端ならinComplexTypeフラグをクリア</li>
		 * 　 <li>xsd:schema終端なら取り込みデータファイル出力</li>
		 * </ol>
		 *
		 */
		private void endElement2(String namespaceURI, String localName,
				String qName) throws SAXException {

			// Clearing the text first keeps one element's text from running into its next
			// sibling's.
			currTagVal = "";
			if (namespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
				if (currLevel == COMPLEXTYPE_LEVEL
						&& localName.equals("complexType")) {
					inComplexType = false;
				}
			}
			// At currLevel 0 the element at filterTargetLevel is closing, the whole schema has
			// been collected, and it is written using this handler's separator.
			if (currLevel == 0) {
				MispSchemaUtil.dumpFeatureType(schema, out, separator);
			}
			if (currQNameTree.size() > 0) {
				currQNameTree.remove(currQNameTree.size() - 1);
			}
		}

		public String getSeparator() {
			return separator;
		}

		public void setSeparator(String separator) {
			this.separator = separator;
		}
	}
}
