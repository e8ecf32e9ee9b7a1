/*
 * Flattens an XML payload into text lines made of a path, a separator and a trimmed value. The
 * lines are written to a temporary file in the chosen encoding, and that file becomes the
 * message's new payload. process resolves the encoding and separator, opens the streams and calls
 * transform, which parses the input with GenericHandler as content handler. Outside a matched
 * element, GenericHandler matches elements by namespace and local name, where empty matches any.
 * Inside a match it keeps a stack of qNames and writes one line per non-blank run of text, with
 * the stack joined by '/'. Text outside a matched element produces no output.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * XMLを「XPath 区切り文字 値」の行形式に変換するプロセッサ。
 * 動作設定値：無 Message Properties 
 *   xpathfilter.output.encoding    出力エンコーディング。デフォルトはOSエンコーディング 
 *   xpathfilter.separator          XPathと値の間の区切り文字。デフォルトは":" 
 * 出力結果はメッセージのペイロードとする。 
 *  
 */
public class XpathFilter implements Processor {

  public static final String PROPS_OUTPUT_ENCODING = "xpathfilter.output.encoding";
  public static final String PROPS_SEPARATOR = "xpathfilter.separator";

  /**
   * Both defaults are computed once when the class loads, from SystemProps, falling back to the
   * system.os.encoding JVM property and to ':' respectively.
   */
  public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING,
      System.getProperty("system.os.encoding"));
  public static final String DEFAULT_SEPARATOR = SystemProps.get(PROPS_SEPARATOR, ":");

  // 出力エンコーディング
  private String outputEncoding = DEFAULT_OUTPUT_ENCODING;
  /**
   * Instance values used when the message has no overriding property; they can be changed with the
   * setters.
   */
  private String separator = DEFAULT_SEPARATOR;
 
  private static Log log = LogFactory.getLog(XpathFilter.class);

  /**
   * Empty values match every namespace and local name; the no-argument constructor leaves both
   * empty, so the document's root element becomes the match.
   */
  private String filterTargetNameSpace = "";
  private String filterTargetTagName = "";
  /**
   * Depth below the matched element at which output starts; at its initial 0, the matched element
   * itself is the first path segment.
   */
  private int filterTargetLevel = 0;

  /**
   * When false, text that comes before a child element is written at the child's start. When true,
   * only text of elements that had no child close since their start is written, at their end.
   */
  private boolean ONLY_TAG_ENDPOINT = false;
  /**
   * Joins qNames into a path such as root/item/name.
   */
  private String XPATH_SEPARATOR = "/";

  /**
   * Read per instance from system.work.path, defaulting to ./work; temporary files are created
   * here, so the directory has to exist.
   */
  private File workDir = new File(SystemProps.get("system.work.path", "./work"));

  /**
   * コンストラクタ
   * 
   */
  public XpathFilter() {
  }

  /**
   * コンストラクタ
   * 
   */
  public XpathFilter(String nameSpace, String tagName) {
    this.filterTargetNameSpace = nameSpace;
    this.filterTargetTagName = tagName;
  }

  /**
   * XPath形式への変換処理を実行します。
   * 
   * @param message Message
   * @throws ProcessorException　変換処理中に例外が発生した場合
   */
  public void process(Message message) throws ProcessorException {
    // 必須パラメータチェック
    if (message == null) {
      // 必須パラメータ不足
      ProcessorException e = new XpathFilterException("A message is null.");
      e.fillInStackTrace();
      throw e;
    }

    // The encoding and the separator from the message apply to this call only.
    String outputEncoding = this.outputEncoding;
    // A property that is present overrides the default even when its value is empty.
    if (message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
      outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
    }
    String separator = this.separator;
    if (message.getProperties().containsKey(PROPS_SEPARATOR)) {
      separator = message.getProperties().getProperty(PROPS_SEPARATOR);
    }
   
    // Declared outside the try so the catch block can delete a partly written file.
    File workFile = null;
    try {

      // 作業用ファイル作成
      workFile = File.createTempFile(XpathFilter.class.getName(), ".xml", this.workDir);

      // 出力ストリームをオープン
      OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(workFile), outputEncoding);
      // 入力ストリームをオープン
      InputStream in = new BufferedInputStream(message.getPayload().getInputStream());

      // トランスフォーム処理実行。
      try {
        // Closing the writer in the finally block flushes the encoded text, so the file is
        // complete before it is attached.
        this.transform(in, out, separator);
      } finally {
        // 入力ストリームクローズ
        in.close();
        // 出力ストリームクローズ
        out.close();
      }

      // ファイルを新Payloadにセット
      StandardPayload payload = new StandardPayload();
      payload.attach(workFile);
      message.setPayload(payload); // メッセージに置き換え
    } catch (Exception e) {
      // Any failure removes the temporary file, is logged and is rethrown as XpathFilterException
      // carrying only the message text; the message keeps its old payload.
      if (workFile != null) {
        workFile.delete();
      }
      log.error(e.getMessage(), e);
      XpathFilterException ex = new XpathFilterException(e.getMessage());
      ex.fillInStackTrace();
      throw ex;
    }

    return;
  }

  /**
   * 入力XMLを解析し、XPath形式の行を出力する。
   * 
   * @param in InputStream
   * @param out OutputStreamWriter
   * @param separator XPathと値の間の区切り文字
   * @throws ProcessorException 変換処理中に例外が発生した場合
   */
  protected void transform(InputStream in, OutputStreamWriter out, String separator) throws ProcessorException {
    // Errors are logged at debug level here and rethrown; process then logs them again at error
    // level and wraps them once more.
    try {
      XMLReader parser = this.getXMLReader();

      // 出力ハンドラの生成
      GenericHandler handler = new GenericHandler(out);
      // The handler takes its separator from the argument, so the per-message overrides resolved
      // in process take effect.
      handler.setSeparator(separator);

      // 入力ストリームを処理
      parser.setContentHandler(handler);
      parser.parse(new InputSource(in));
    } catch (Exception e) {
      log.debug(e.getMessage(), e);
      ProcessorException exception = new XpathFilterException(e.getMessage());
      exception.setStackTrace(e.getStackTrace());
      throw exception;
    }
  }

  /**
   * State persists across the whole parse. currTargetTagLevel is -1 until a match and afterwards
   * tracks depth below the matched element. currLevel tracks depth from filterTargetLevel and
   * decides whether events reach startElement2, characters2 and endElement2.
   */
  class GenericHandler extends DefaultHandler {

    OutputStreamWriter out;

    public GenericHandler(OutputStreamWriter out) {
      this.out = out;
    }

    /**
     * An IOException is rethrown unchecked, so a failed write ends the parse and reaches process.
     */
    private void outputStr(String str) {
      try {
        out.write(str);
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }

    private int currTotalTagLevel = -1; // tag level : 1,2,3 .... 2,1,0

    private int currTotalTagIndex = 0; // tag sequence number

    private int currTargetTagLevel = -1; // タグ階層

    private int currTargetTagIndex = 0; // 現在のタグ並び順

    private int currLevel = -1; // タグ階層

    private int currIndex = 0; // 現在のタグ並び順

    /**
     * Replaced through setSeparator in transform before parsing begins.
     */
    private String separator = XpathFilter.DEFAULT_SEPARATOR;

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
      currTotalTagLevel++;
      // Matching is tried only outside a matched element; a nested element with the same name just
      // deepens the level.
      if (currTargetTagLevel < 0) {
        if ((filterTargetNameSpace.equals("") || namespaceURI.equals(filterTargetNameSpace))
            && (filterTargetTagName.equals("") || localName.equals(filterTargetTagName))) {
          currTargetTagLevel = 0;
          currTargetTagIndex = 0;
        }
      } else {
        currTargetTagLevel++;
      }

      // With filterTargetLevel at 0 this holds for the matched element and every descendant;
      // currLevel restarts at 0 on the matched element.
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

    public void characters(char[] ch, int start, int length) throws SAXException {
      currTotalTagIndex++;
      // Text is gathered only while inside a matched element.
      if (currTargetTagLevel >= 0) {
        currTargetTagIndex++;

        if (currTargetTagLevel >= filterTargetLevel) {
          currIndex++;
          characters2(ch, start, length);
        }
      }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
      currTotalTagLevel--;
      // Checked before the decrement below, so the matched element's own end tag is still handled;
      // after it closes, the level returns to -1 and a later element can match.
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
     * qNames from the matched element down to the current element; each output path is built from
     * this stack.
     */
    private List currQNameTree = new ArrayList();

    private boolean currTagIsEndPoint = false;
    private String currTagVal = "";
    
    private void startElement2(String namespaceURI, String localName, String qName,
        Attributes atts) throws SAXException {
      // The matched element clears any path left from a previous match.
      if (currLevel == 0) {
        // 対象タグの開始。状態のリセット
        currQNameTree.clear();
      } else if (ONLY_TAG_ENDPOINT == false) {
        // Text gathered since the parent's start or its previous child's end is written for the
        // parent before the child opens; blank text is skipped.
        String val = currTagVal.trim();
        if (val.length() > 0) {
          outputStr(makeXpath(currQNameTree) + this.separator + val + "\n");
        }
      }

      currQNameTree.add(qName);
      currTagIsEndPoint = true;
      currTagVal = "";
    }

    private void characters2(char[] ch, int start, int length) throws SAXException {
      // SAX may split one text run over several calls, so chunks are appended until the next start
      // or end tag.
      currTagVal += new String(ch, start, length);
    }

    /**
     * Uses qNames as written, prefixes included, with no position indexes, so sibling elements
     * with the same name produce identical paths.
     */
    private String makeXpath(List qNameList) {
      String fullName = "";
      for (int cnt = 0; cnt < qNameList.size(); cnt++) {
        if (cnt > 0) {
          fullName += XPATH_SEPARATOR;
        }
        fullName += (String) qNameList.get(cnt);
      }

      return fullName;
    }

    private void endElement2(String namespaceURI, String localName, String qName)
        throws SAXException {
      // For r containing a, which holds x, then b with y, then z, this writes r/a:x when b opens,
      // r/a/b:y when b closes and r/a:z when a closes.
      if (ONLY_TAG_ENDPOINT == false || currTagIsEndPoint == true) {
        String val = currTagVal.trim();
        if (val.length() > 0) {
          outputStr(makeXpath(currQNameTree) + this.separator + val + "\n");
        }
      }

      // Reset after each end so that text the parent has after this child starts empty.
      currTagIsEndPoint = false;
      currTagVal = "";

      if (currQNameTree.size() > 0)
        currQNameTree.remove(currQNameTree.size() - 1);
    }

    public String getSeparator() {
      return separator;
    }

    public void setSeparator(String separator) {
      this.separator = separator;
    }

  }
  
  /**
   * @return XMLReader
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  private XMLReader getXMLReader() throws ParserConfigurationException, SAXException {
    // Namespace processing is on so that startElement receives the URI and local name used for
    // matching; external general and parameter entities are not loaded.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/namespaces", true);
    // 外部エンティティは読み込まない
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    XMLReader xmlReader = parser.getXMLReader();
    xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
    return xmlReader;
  }

  public String getOutputEncoding() {
    return outputEncoding;
  }

  /**
   * @return セパレーター
   */
  public String getSeparator() {
    return separator;
  }

  /**
   * 出力エンコーディングの設定。
   * 
   * @param outputEncoding String
   */
  public void setOutputEncoding(String outputEncoding) {
    // Affects later calls only; a message property still overrides it for a single call.
    this.outputEncoding = outputEncoding;
  }
  /**
   * セパレータの設定
   * 
   * @param separator String
   */
  public void setSeparator(String separator) {
    this.separator = separator;
  }
}
