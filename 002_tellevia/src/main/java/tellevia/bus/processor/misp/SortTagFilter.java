/*
 * Rewrites the XML payload of a message into a temporary file under the work directory, and that
 * file becomes the message's new payload. process opens the payload stream and the file, then
 * passes both to transform. transform hands the configured namespace, tag name and "_" to
 * SortXmlTag and turns a false result into an exception. transformWithSaxFilter is a second route:
 * a namespace-aware SAX reader runs through SortTagFilterImpl into an XMLSerializer. In that
 * route, events outside a matching element pass straight through, while each child subtree is
 * buffered and written again with repeated tag paths merged.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.MispSchemaUtil;
import tellevia.bus.processor.csv.SortXmlTag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XMLの指定した要素をソートするprocess。
 * 
 * 親要素の配下に位置する指定したタグ名の要素を対象に、
 * フォロー配下までのタグ一式を1つの連続した要素としてソートします。
 * 
 * 動作設定値
 * XML名前空間　　　対象が属している名前空間。指定なし＝すべての名前空間
 * XMLタグ名　　　　対象のXMLタグ名。共通タグをまとめる親名を指定
 * 
 * Message Properties
 * なし
 * 
 */
public class SortTagFilter implements Processor {
  private static Log log = LogFactory.getLog(SortTagFilter.class);

  /**
   * An empty value matches elements in every namespace; otherwise the element's namespace URI must
   * equal it exactly.
   */
  private String targetNameSpace = "";
  /**
   * An empty value matches every local name; otherwise it is compared with the element's local
   * name, not its qName.
   */
  private String targetTagName = "";

  /**
   * Read per instance from the system.work.path setting, defaulting to ./work relative to the
   * working directory; temporary files are created here, so the directory has to exist.
   */
  private File workDir = new File(SystemProps.get("system.work.path", "./work"));

  /**
   * コンストラクタ
   * 
   */
  public SortTagFilter(String nameSpace, String tagName) {
    this.targetNameSpace = nameSpace;
    this.targetTagName = tagName;
  }

  /**
   * ソート処理を実行します。
   * 
   * @param message Message
   * @throws ProcessorException
   *           ソート処理中に例外が発生した場合
   */
  public void process(Message message) throws ProcessorException {
    // A null message fails before any temporary file is created.
    if (message == null) {
      // 必須パラメータ不足
      ProcessorException e = new BuiltinFilterException("A message is null.");
      e.fillInStackTrace();
      throw e;
    }

    // Declared outside the try so the catch block can delete a partly written file.
    File workFile = null;
    try {

      // 作業用ファイル作成
      workFile = File.createTempFile(SortTagFilter.class.getName(), ".xml", this.workDir);

      // 出力ストリームをオープン
      OutputStream out = new BufferedOutputStream(new FileOutputStream(workFile));
      // 入力ストリームをオープン
      InputStream in = new BufferedInputStream(message.getPayload().getInputStream());

      // ソート処理実行
      try {
        // Both streams are closed in the finally block whether or not sorting succeeds, and the
        // buffered output is flushed to the file by that close before the file is attached.
        this.transform(in, out);
      } finally {
        // 入力ストリームクローズ
        in.close();
        // 出力ストリームクローズ
        out.close();
      }

      // ファイルを新Payloadにセット
      StandardPayload payload = new StandardPayload();
      // The payload is replaced only after transform has finished; on failure the message keeps
      // its original payload.
      payload.attach(workFile);
      message.setPayload(payload); // メッセージに置き換え
    } catch (Exception e) {
      // Any failure here, from opening streams or from sorting, removes the temporary file, is
      // logged, and is rethrown as BuiltinFilterException carrying only the original message text.
      if (workFile != null) {
        workFile.delete();
      }
      log.error(e.getMessage(), e);
      BuiltinFilterException ex = new BuiltinFilterException(e.getMessage());
      ex.fillInStackTrace();
      throw ex;
    }

    return;
  }

  /**
   * SortXmlTagで入力XMLをソートし、OutputStreamへ出力する。
   * 
   * @param in InputStream
   * @param out OutputStream
   * @throws ProcessorException
   *           ソート処理中に例外が発生した場合
   */
  protected void transform(InputStream in, OutputStream out) throws ProcessorException {
    // Sorting is delegated to SortXmlTag; SortTagFilterImpl is used only by transformWithSaxFilter.
    SortXmlTag sortXmlTag = new SortXmlTag(this.targetNameSpace, this.targetTagName, "_");
    // A false return from SortXmlTag is turned into an exception so that process deletes the work
    // file.
    if (!sortXmlTag.transform(in, out)) {
      throw new BuiltinFilterException("Fail to sort the XML.");
    }
  }

  /**
   * Parses the input with the namespace-aware reader, routes events through SortTagFilterImpl and
   * serializes them to out with whitespace preserved; errors are logged and rethrown with the
   * original stack trace but not the cause.
   */
  protected void transformWithSaxFilter(InputStream in, OutputStream out) throws ProcessorException {
    try {
      ContentHandler contentHandler = getSerializer(out);
      XMLReader parser = getXMLReader();

      // The filter takes the reader as its parent, so parsing the filter drives the reader, and
      // the filter forwards events to the serializer.
      XMLFilter filter = new SortTagFilterImpl(parser);
      filter.setContentHandler(contentHandler);
      filter.parse(new InputSource(in));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      ProcessorException exception = new BuiltinFilterException(e.getMessage());
      exception.setStackTrace(e.getStackTrace());
      throw exception;
    }
  }

  /**
   * currTagLevel drives the state: -1 outside a target element, 0 while the target is open with no
   * child open, and n while n levels of descendants are open. Only a matching element met at level
   * -1 becomes a target, so a same-named element nested inside a target is an ordinary descendant.
   */
  class SortTagFilterImpl extends XMLFilterImpl {

    public SortTagFilterImpl(XMLReader parser) {
      super(parser);
    }

    /**
     * Counts text events since the current direct child of the target started; each buffered item
     * stores it as its order.
     */
    private int currTagIndex = 0; // タグ並び順

    private int currTagLevel = -1; // タグ階層

    /**
     * Stack of path segments for the open descendants, one per level, joined by MispSchemaUtil
     * into the path key.
     */
    private List currTagTree = new ArrayList();

    /**
     * Buffered text items of the current direct child, in document order, written out and cleared
     * when that child closes.
     */
    private List currTagDataList = new ArrayList();

    /**
     * Attributes per path key, merged from every element with that path; an entry is consumed when
     * the first tag for its path is written.
     */
    private Map currTagAttrList = new HashMap();

    /**
     * Number of text items added since the last start tag; zero at an end tag means the element
     * had no text of its own.
     */
    private int currCharNum = 0;

    public void startElement(String namespaceURI, String localName, String qName,
        Attributes atts) throws SAXException {
      ContentHandler handler = this.getContentHandler();
      if (handler == null)
        return;

      // Inside a target the start tag is buffered, not forwarded.
      if (currTagLevel >= 0) {
        // A new direct child of the target starts, so leftovers from the previous child are
        // dropped; the attribute map outlives handleTagEnd and is cleared only here.
        if (currTagLevel == 0) {
          currTagIndex = 0;
          currTagTree.clear();
          currTagDataList.clear();
          currTagAttrList.clear();
        }

        // タグツリーの更新。
        currTagTree.add(MispSchemaUtil.makeTagTreeText(namespaceURI, localName));
        String currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

        AttributesImpl newAtts = null;
        if (currTagAttrList.get(currTagTreeText) == null) {
          newAtts = new AttributesImpl();
          currTagAttrList.put(currTagTreeText, newAtts);
        } else {
          newAtts = (AttributesImpl) currTagAttrList.get(currTagTreeText);
        }

        // For repeated paths, the first value of each attribute (matched by namespace URI and
        // local name) wins. For example, an element with x=1 followed by one with x=2 and y=3
        // gives x=1 and y=3.
        for (int cnt = 0; cnt < atts.getLength(); cnt++) {
          int index = newAtts.getIndex(atts.getURI(cnt), atts.getLocalName(cnt));
          if (index < 0) {
            newAtts.addAttribute(atts.getURI(cnt), atts.getLocalName(cnt), atts.getQName(cnt),
                atts.getType(cnt), atts.getValue(cnt));
          }
        }

        // タグから続くデータ保持変数を初期化
        currCharNum = 0;

        currTagLevel++;
      } else {
        // Checked only outside a target; the target's own start tag and its attributes go to the
        // handler unchanged.
        if ((targetNameSpace.equals("") || namespaceURI.equals(targetNameSpace))
            && (targetTagName.equals("") || localName.equals(targetTagName))) {
          log.debug("Match TARGET XML TAG " + targetTagName);
          currTagLevel = 0;
        }
        handler.startElement(namespaceURI, localName, qName, atts);
      }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      ContentHandler handler = this.getContentHandler();
      if (handler == null)
        return;

      // Incremented for every text chunk, including chunks passed through outside a target.
      currTagIndex++;
      // Text directly inside the target (level 0) or outside it is forwarded; deeper text is
      // buffered with its current path.
      if (currTagLevel > 0) {
        StringBuffer buf = new StringBuffer();
        buf.append(ch, start, length);
        String currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

        currTagDataList.add(new SortTagElement(currTagTreeText, currTagLevel, currTagIndex, buf));
        currCharNum++;
      } else {
        handler.characters(ch, start, length);
      }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
      ContentHandler handler = this.getContentHandler();
      if (handler == null)
        return;

      if (currTagLevel > 0) {
        // An element with no text since the last start tag gets an empty item so that its tags are
        // still written, for example an empty leaf element.
        if (currCharNum == 0) {
          // 空タグの場合は、空バッファを登録しておく
          String currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

          StringBuffer buf = new StringBuffer();
          currTagDataList.add(new SortTagElement(currTagTreeText, currTagLevel, currTagIndex, buf));
        }

        if (currTagTree.size() > 0)
          currTagTree.remove(currTagTree.size() - 1);
      }

      // Level 1 here means the target's direct child is closing, so its whole buffered subtree is
      // written now.
      if (currTagLevel == 1) {
        handleTagEnd(handler);
      }

      // The decrement brings the level back to 0 after a direct child and to -1 when the target
      // itself closes. Only then, or outside any target, is the end tag forwarded, since inner end
      // tags were already written by outputElement.
      if (currTagLevel >= 0) {
        currTagLevel--;
      }

      if (currTagLevel < 0) {
        handler.endElement(namespaceURI, localName, qName);
      }
    }

    /**
     * Visits the buffered items in document order; items already pulled forward by an earlier
     * item's recursion are marked as output and skipped.
     */
    private void handleTagEnd(ContentHandler handler) throws SAXException {
      int currOutputLevel = 0;
      int currOutputIndex = 0;

      // 指定したタグ以下のタプルを、同じタグツリーごとにまとめて出力する。
      // 出力済みかどうかは各タプルの状態で判定する。
      currOutputLevel = 0;

      for (currOutputIndex = 0; currOutputIndex < currTagDataList.size(); currOutputIndex++) {
        SortTagElement element = (SortTagElement) currTagDataList.get(currOutputIndex);

        outputElement(handler, element, currOutputLevel);
      }

      currTagTree.clear();
      currTagDataList.clear();
    }

    /**
     * ソートタプルのエレメント出力
     * @throws SAXException 
     * 
     */
    private void outputElement(ContentHandler handler, SortTagElement element, int currOutputLevel) throws SAXException {
      // STS_OUTPUTING stops the scan below from calling back into this same item, whose path
      // always matches its own prefix.
      if (element.sts == SortTagElement.STS_NOT_OUTPUTED) {
        element.sts = SortTagElement.STS_OUTPUTING;

        // Start Tags
        String fullName = element.tagText;
        String[] tagTree = MispSchemaUtil.makeTagTreeList(fullName);
        // Opens only the levels from currOutputLevel down, since the caller already has the
        // shallower ones open; top-level calls start at 0, the target's direct child.
        for (int cnti = currOutputLevel; cnti < tagTree.length; cnti++) {
          // Each segment is split on '<'; the first part is passed as the namespace URI and the
          // second as the local name, and qName is left empty.
          String[] temp = tagTree[cnti].split("<");

          String currTagText = MispSchemaUtil.makeTagTreeText(tagTree, cnti);
          
          AttributesImpl atts = null;
          if (currTagAttrList.get(currTagText) == null) {
            atts = new AttributesImpl();
          } else {
            atts = (AttributesImpl) currTagAttrList.get(currTagText);
          }
          // Removing the entry means only the first tag written for a path carries the merged
          // attributes.
          currTagAttrList.remove(currTagText);
          
          handler.startElement(temp[0], temp[1], "", atts);
        }

        // Characters
        if (element.buf.length() > 0) {
          char[] data = new String(element.buf).toCharArray();
          handler.characters(data, 0, data.length);
        }

        // End Tags
        for (int cnti = tagTree.length; cnti > currOutputLevel; ) {
          cnti--;
          
          String currTagText = MispSchemaUtil.makeTagTreeText(tagTree, cnti);

          for (int cntj = 0; cntj < currTagDataList.size(); cntj++) {
            SortTagElement nextElement = (SortTagElement) currTagDataList.get(cntj);
            
            // タグツリーが完全一致するデータはツリー末端のタグ以下にあるので、出力する。
            // もし子供のタグも出力対象のデータの場合は同時にサブツリー丸ごと出力する。 
            if (nextElement.tagText.equals(currTagText) ||
              nextElement.tagText.startsWith(currTagText + ">")) {
              // 子供も含めて（再帰的に）出力
              outputElement(handler, nextElement, (cnti + 1));
            }
          }

          String[] temp = tagTree[cnti].split("<");

          handler.endElement(temp[0], temp[1], "");
        }

        element.sts = SortTagElement.STS_OUTPUTED;
      }

    }

  }

  /**
   * ソート用にデータをホールドする要素。
   * 
   */
  protected static class SortTagElement implements Comparator {
    /**
     * tagText is the path key of the element holding the text, level its depth below the target,
     * index its order within the direct child, and buf the text, which is empty for an element
     * without text.
     */
    String tagText;
    long level;
    long index;
    StringBuffer buf;
    /**
     * Holds one of the STS_ values below; new items start as not output.
     */
    int sts;

    SortTagElement(String tagText, long level, long index, StringBuffer buf) {
      this.tagText = tagText;
      this.level = level;
      this.index = index;
      this.buf = buf;
      this.sts = STS_NOT_OUTPUTED;
    }

    public SortTagElement() {
    }

    /**
     * outputElement compares sts against these values with ==.
     */
    static int STS_NOT_OUTPUTED = 0;
    static int STS_OUTPUTING = 1;
    static int STS_OUTPUTED = 2;

    /**
     * 2つのデータのタグ一致＆タグタプルIDの順番で比較します。
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2) {
      // Orders items by path key and then by index. Items with equal path and index, or any
      // argument that is not a SortTagElement, compare as 0.
      int rc = 0;

      if ((o1 instanceof SortTagElement && o1 != null) && (o2 instanceof SortTagElement && o2 != null)) {
        SortTagElement element0 = (SortTagElement) o1;
        SortTagElement element1 = (SortTagElement) o2;

        rc = element0.tagText.compareTo(element1.tagText);

        if (rc == 0) {
          if (element0.index > element1.index) {
            rc = 1;
          } else if (element0.index < element1.index) {
            rc = -1;
          }
        }
      }

      return rc;
    }
  }

  protected static class SortTagAttribute {
    String name;

    String value;
  }

  /**
   * @return XMLReader
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  private XMLReader getXMLReader() throws ParserConfigurationException, SAXException {
    // Namespace processing must be on so that handlers receive the namespace URI and local name
    // the target match relies on; external general and parameter entities are not loaded.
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

  /**
   * @param out OutputStream
   * @return XMLSerializer
   */
  private XMLSerializer getSerializer(OutputStream out) {
    // Whitespace is preserved so that text written again by the filter keeps its spacing.
    OutputFormat formatter = new OutputFormat();
    formatter.setPreserveSpace(true);
    return new XMLSerializer(out, formatter);
  }
}
