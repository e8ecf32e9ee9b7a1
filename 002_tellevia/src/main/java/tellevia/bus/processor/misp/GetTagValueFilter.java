/*
 * Streams XML through a namespace-aware SAX parser and returns the text of the first element whose
 * namespace and local name match, stopping the parse by throwing once that element ends. The
 * anonymous handler shares the text buffer and a one-slot found flag with getTagValue, which uses
 * the flag to tell the deliberate stop from a real parse error.
 */
package tellevia.bus.processor.misp;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLから指定した名前空間・タグ名の最初の要素のテキストを取り出す。
 */
public class GetTagValueFilter {

  private String nameSpace;
  private String tagName;

  public GetTagValueFilter(String nameSpace, String tagName) {
    this.nameSpace = nameSpace;
    this.tagName = tagName;
  }

  /**
   * @return 最初に見つかった要素のテキスト。要素が無ければnull
   */
  public String getTagValue(InputStream in) throws Exception {
    final StringBuffer value = new StringBuffer();
    final boolean[] found = new boolean[1];
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // 外部エンティティは読み込まない
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try {
      factory.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
        private boolean inTag = false;

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
          inTag = nameSpace.equals(uri) && tagName.equals(localName);
        }

        public void characters(char[] ch, int start, int length) {
          if (inTag) {
            value.append(ch, start, length);
          }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
          if (inTag) {
            found[0] = true;
            // 最初の要素で解析を打ち切る
            throw new SAXException("found");
          }
        }
      });
    } catch (SAXException e) {
      // The exception thrown on purpose is swallowed only after a match; any other parse error is
      // rethrown.
      if (!found[0]) {
        throw e;
      }
    } finally {
      // The caller's stream is closed whether parsing succeeds or fails.
      in.close();
    }
    return found[0] ? value.toString() : null;
  }
}
