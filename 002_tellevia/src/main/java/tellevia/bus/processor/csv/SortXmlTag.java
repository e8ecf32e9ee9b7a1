/*
 * Rewrites an XML stream so that, inside each element matching the configured namespace and local
 * name, the content of every direct child is regrouped by tag path. transform chains a
 * namespace-aware SAX reader through SortXmlTagFilterImpl into a whitespace-preserving serializer.
 * Outside a target element, events pass straight through to the serializer. Inside it,
 * startElement, characters and endElement collect each text run or empty element as a
 * SortTagElement carrying its path, and merge attributes per path. When a direct child ends,
 * handleTagEnd writes the collected records through outputElement, which nests every later record
 * sharing a path under the first one written.
 */
package tellevia.bus.processor.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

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
 * SortXmlTag
 * <p>
 * XML Tagをソートする
 *
 */
public class SortXmlTag {
	
	/**
	 * An empty namespace or tag name matches any value in startElement; a null value would fail on
	 * the equals call there.
	 */
	private String targetNameSpace = "";
	private String targetTagName = "";
	/**
	 * Suffix removed from written tag names when it is followed by digits at the end, e.g. with
	 * "_" a collected name "row_12" is written as "row"; null or empty disables this.
	 */
	private String convertTagName = "";
	
	public SortXmlTag(	String targetNamespace, 
						String targetTagName, 
						String convertTagName   ) {
		this.targetNameSpace = targetNamespace;
		this.targetTagName   = targetTagName;
		this.convertTagName  = convertTagName;
	}

	/**
	 * SAXを用いたXMLの変換
	 * @param in 入力XMLデータ
	 * @param out 出力XMLデータ
	 * @return 変換に成功した場合true
	 */
	public boolean transform(InputStream in, OutputStream out) {
		
		// On success both streams are left open for the caller; on any failure they are closed
		// here and false is returned.
		try {
			// 書込み用
			ContentHandler contentHandler = getSerializer(out);
			// 読込み用
			XMLReader parser = getXMLReader();

			// 変換用フィルターを作成
			XMLFilter filter = new SortXmlTagFilterImpl(parser);
			// The filter callbacks drop every event when getContentHandler is null, so the
			// serializer must be set before parsing.
			filter.setContentHandler(contentHandler);
			
			// 変換を実行
			filter.parse(new InputSource(in));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
				out.flush();
				out.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * ソートするXMLタグの属性
	 */
	protected static class SortTagAttribute {
		String name;
		String value;
	}
	/**
	 * ソートするXMLタグ
	 */
	protected static class SortTagElement implements Comparator {
		/**
		 * Record states used by outputElement: a record becomes outputting when its start tags are
		 * written and output once its end tags are closed.
		 */
		static int STS_NOT_OUTPUTED = 0;
		static int STS_OUTPUTING = 1;
		static int STS_OUTPUTED = 2;
		/**
		 * XMLタグツリー文字列
		 */
		String tagText;
		/**
		 * 階層レベル
		 */
		long level;
		/**
		 * INDEX番号
		 */
		long index;
		/**
		 * 出力文字列
		 */
		StringBuffer buf;
		/**
		 * 出力状態
		 */
		int sts;

		/**
		 * コンストラクタ
		 * @param tagText XMLタグツリー文字列
		 * @param level 階層レベル
		 * @param index INDEX番号
		 * @param buf 出力文字列
		 */
		SortTagElement(String tagText, long level, long index, StringBuffer buf) {
			// Every record starts as not output; tagText is the full path used both for comparison
			// and for the prefix match in outputElement.
			this.tagText = tagText;
			this.level = level;
			this.index = index;
			this.buf = buf;
			
			// 出力状態初期化
			this.sts = STS_NOT_OUTPUTED;
		}

		public SortTagElement() {
		}

		/**
		 * ソートする
		 */
		public int compare(Object o1, Object o2) {
			// Orders records by path text, then by index, so records on the same path keep
			// document order; a non-record argument, null included, compares as equal.
			int rc = 0;
			
			// null判定
			if (!(o1 instanceof SortTagElement) || o1 == null) {
				return rc;
			}
			if (!(o2 instanceof SortTagElement) || o2 == null) {
				return rc;
			}
			
			SortTagElement element1 = (SortTagElement)o1;
			SortTagElement element2 = (SortTagElement)o2;
			
			// ソートする
			rc = element1.tagText.compareTo(element2.tagText);
			if (rc == 0) {
				if (element1.index > element2.index) {
					rc = 1;
				} else if (element1.index < element2.index) {
					rc = -1;
				}
			}

			return rc;
		}
	}

	/**
	 * SAXフィルター
	 */
	class SortXmlTagFilterImpl extends XMLFilterImpl {
		
		public SortXmlTagFilterImpl(XMLReader parser) {
			super(parser);
		}
		
		/**
		 * 現在のINDEX番号
		 */
		private int currTagIndex = 0;
		
		/**
		 * 現在の階層レベル
		 * -1:対象タグの外 0:対象タグの階層 1以上:対象タグ配下の階層
		 */
		private int currTagLevel = -1;
		
		/**
		 * 現在の階層ツリー
		 */
		private List currTagTree = new ArrayList();
		
		/**
		 * 現在のタグデータ
		 */
		private List currTagDataList = new ArrayList();
		
		/**
		 * 現在のタグ属性
		 */
		private Map currTagAttrList = new HashMap();

		/**
		 * 現在の文字データ数
		 */
		private int currCharNum = 0;
		
		/**
		 * 要素の開始
		 */
		public void startElement(String namespaceURI, 
								String localName, 
								String qName, 
								Attributes atts) 
							throws SAXException {

			// コンテキストハンドラ
			ContentHandler handler = getContentHandler();
			// A missing handler drops the event without changing state. currTagLevel is -1 outside
			// a target, 0 directly inside it and deeper values below; entering a direct child
			// (level 0) resets the index counter, path, records and attribute map, so each child
			// is collected on its own. A matching tag met inside a target is treated as an
			// ordinary child.
			if (handler == null) {
				return;
			}
			
			// 対象タグの配下にある場合
			if (currTagLevel >= 0) {
				// ソートXML開始
				if (currTagLevel == 0) {
					// カウンタ初期化
					currTagIndex = 0;
					// タグツリー初期化
					currTagTree.clear();
					// タグデータ初期化
					currTagDataList.clear();
					// タグ属性初期化
					currTagAttrList.clear();
				}
				// タグツリーに現在のタグを追加
				currTagTree.add(MispSchemaUtil.makeTagTreeText(namespaceURI, localName));

				// 現在のタグツリー文字列を生成
				String currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

				// 現在タグの属性情報を取得
				AttributesImpl newAtts = null;
				// Attributes are stored per path text, so all start tags sharing a path feed one
				// AttributesImpl.
				if (currTagAttrList.get(currTagTreeText) == null) {
					newAtts = new AttributesImpl();
					currTagAttrList.put(currTagTreeText, newAtts);
				} else {
					newAtts = (AttributesImpl)currTagAttrList.get(currTagTreeText);
				}
				// Within a path the first value of an attribute (same URI and local name) wins,
				// e.g. b with x=1 then b with x=2 and y=3 gives one b written with x=1 and y=3.
				for (int cnt = 0; cnt < atts.getLength(); cnt++) {
					// 属性存在チェック
					int index = newAtts.getIndex(atts.getURI(cnt), atts.getLocalName(cnt));
					if (index < 0) {
						// 属性追加
						newAtts.addAttribute(atts.getURI(cnt), atts.getLocalName(cnt), atts.getQName(cnt), atts.getType(cnt), atts.getValue(cnt));
					} else {
						// ソート対象タグの属性は前の属性を利用するので何もしない。
					}
				}
				// 文字数クリア
				this.currCharNum = 0;
				
				// レベルを上げる
				currTagLevel++;
			} else {
				// タグ開始
				if ((targetNameSpace.equals("") == true || namespaceURI.equals(targetNameSpace) == true) 
					&& (targetTagName.equals("") == true || localName.equals(targetTagName) == true)) {
					
					// ソート用開始タグ発見
					currTagLevel = 0;
				}

				// 非対象タグを出力
				handler.startElement(namespaceURI, localName, qName, atts);

			}
		}

		/**
		 * 文字データの開始
		 */
		public void characters(char[] ch, 
							   int start, 
						       int length) 
						throws SAXException {
			// コンテキストハンドラ
			ContentHandler handler = getContentHandler();
			// The counter advances on every text event, even outside a target, but it is reset
			// when each direct child starts, so within a child it follows document order.
			if (handler == null) {
				return;
			}

			// カウンター更新
			currTagIndex++;
			
			// 対象タグの配下にある場合
			if (currTagLevel > 0) {
				// 文字データのみ内部保存
				// タグデータを登録
				StringBuffer buf = new StringBuffer();
				// Each text event becomes its own record, so text the parser delivers in several
				// pieces yields several records on one path, which outputElement writes back to
				// back inside one element.
				buf.append(ch, start, length);

				// 現在のタグツリー文字列を生成
				String currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

				// タグ追加
				this.currTagDataList.add(new SortTagElement(currTagTreeText, this.currTagLevel, this.currTagIndex, buf));
				
				// 文字数更新
				this.currCharNum++;
			} else {
				
				// 非対象タグの文字列出力
				handler.characters(ch, start, length);
			}
		}

		/**
		 * 要素の終了
		 */
		public void endElement(	String namespaceURI, 
								String localName, 
								String qName) 
									throws SAXException {
			// コンテキストハンドラ
			ContentHandler handler = getContentHandler();
			// Below the target, if no text arrived since the last startElement, an empty record is
			// added so the element still appears in the output; the path is then popped.
			if (handler == null) {
				return;
			}

			// 対象タグ配下にある場合は内部に保存する
			if (currTagLevel > 0) {
				// 文字データのない場合
				if (this.currCharNum == 0) {
					// 現在のタグツリー文字列を生成
					String currTagTreeText = MispSchemaUtil.makeTagTreeText(currTagTree);

					// タグ追加
					StringBuffer buf = new StringBuffer();
					// currCharNum is reset only in startElement, so a parent whose last child had
					// text gets no record of its own; its tags are still written through the
					// child's path.
					this.currTagDataList.add(new SortTagElement(currTagTreeText, this.currTagLevel, this.currTagIndex, buf));
				}
				
				// 現在のタグをツリーデータから削除
				if (currTagTree.size() > 0) {
					currTagTree.remove(currTagTree.size() - 1);
				}
			}
			
			// 対象タグ出力
			if (currTagLevel == 1) {
				// Ending a direct child flushes everything collected for it, including the child's
				// own end tag.
				handleTagEnd(handler);
			}
			
			// レベルを下げる
			if (currTagLevel >= 0) {
				currTagLevel--;
			}
			// Only events that leave currTagLevel at -1 reach the handler here: elements outside
			// any target and the target's own end tag.
			if (currTagLevel < 0) {
				// 非対象タグの処理
				handler.endElement(namespaceURI, localName, qName);
			}
		}

		/**
		 * タグツリーとタグデータを同時に走査しながらタグ出力処理を実行する。
		 * 
		 * @param handler
		 * @throws SAXException
		 */
		private void handleTagEnd(ContentHandler handler) throws SAXException {
			
			// Walks the records in collection order from depth 0; since outputElement pulls in
			// later records that share a written path, most are already output when the loop
			// reaches them. E.g. text 1 in B, 2 in C and 3 in a second B, all under child X, is
			// written as X holding B with 13, then C with 2. The attribute map is not cleared here
			// but at the next child start.
			int currOutputLevel = 0;
			int currOutputIndex = 0;

			// 出力レベルを０に初期化
			currOutputLevel = 0;
			
			// 開始タグ、終了タグを含めてツリー全体を走査していく
			for (currOutputIndex = 0; currOutputIndex < currTagDataList.size(); currOutputIndex++) {
				// タグデータを取り出す
				SortTagElement element = (SortTagElement)currTagDataList.get(currOutputIndex);
				
				// 要素を出力する
				outputElement(handler, element, currOutputLevel);
			}

			// 処理終わり
			// タグツリーをクリア
			currTagTree.clear();
			// タグデータをクリア
			currTagDataList.clear();
		}
		
		/**
		 * 要素出力
		 * @param handler
		 * @param element
		 * @param currOutputLevel
		 * @throws SAXException 
		 */
		private void outputElement(ContentHandler handler, 
				SortTagElement element, 
				int currOutputLevel) throws SAXException {

			// 出力済みチェック
			if (element.sts != SortTagElement.STS_NOT_OUTPUTED) {
				// Skipping anything not in the not-output state keeps a record from being written
				// twice and stops the descendant search from re-entering the record being written.
				return;
			}
			// 出力中にする
			element.sts = SortTagElement.STS_OUTPUTING;
			
			// フルネームからタグリストを作成
			String fullName = element.tagText;
			// The path is split into one entry per level; start tags are written only from
			// currOutputLevel, the depth the caller already has open, down to this record's own
			// tag.
			String[] tagTree = MispSchemaUtil.makeTagTreeList(fullName);
			
			// タグ開始
			for (int cnti = currOutputLevel; cnti < tagTree.length; cnti++) {
				
				// 名前空間とタグ名に分割
				String[] temp = tagTree[cnti].split("<");

				// 属性情報を取り出す
				String currTagText = MispSchemaUtil.makeTagTreeText(tagTree, cnti);
				// Attributes are looked up by the path up to this level and removed once written,
				// so each path's merged attributes are written at most once.
				AttributesImpl atts = null;
				if (currTagAttrList.get(currTagText) == null) {
					atts = new AttributesImpl();
				} else {
					atts = (AttributesImpl)currTagAttrList.get(currTagText);
				}
				// タグ属性は一回しか出力されないので一度出力したものは削除する。
				currTagAttrList.remove(currTagText);
				
				// LocalName
				String localName = temp[1];
				// The configured name goes into the regex unescaped, so any regex characters in it
				// act as pattern syntax; qName is written as empty.
				if (convertTagName != null && convertTagName.length() > 0) {
					Pattern pattern = Pattern.compile("^(.*)" + convertTagName + "[0-9]+$");
					Matcher matcher = pattern.matcher(localName);
					if (matcher.find()) {
						localName = matcher.group(1);
					}
				}
				
				// 開始タグ出力
				handler.startElement(temp[0], localName, "", atts);
			}

			// データ出力
			if (element.buf.length() > 0) {
				// データを出力する
				char[] data = (new String(element.buf)).toCharArray();
				// A record's own text is written after its start tags and before any nested
				// record, so it precedes its children's content.
				handler.characters(data, 0, data.length);
			}

			// タグ終了
			for (int cnti = tagTree.length; cnti-- > currOutputLevel; ) {
				// 子要素を検索
				String currTagText = MispSchemaUtil.makeTagTreeText(tagTree, cnti);
				// Before each end tag, every record whose path equals this level's path or starts
				// with it plus ">" is written inside it, with cnti + 1 as the depth already open;
				// this merges repeated siblings and keeps descendants under their ancestor.
				for (int cntj = 0; cntj < currTagDataList.size(); cntj++) {
					// タグデータを取り出す
					SortTagElement nextElement = (SortTagElement)currTagDataList.get(cntj);
					
					// 現在要素と一致している場合、配下の要素を出力
					if (nextElement.tagText.equals(currTagText) == true ||
						nextElement.tagText.startsWith(currTagText + ">") == true) {
						
						// 要素を出力
						outputElement(handler, nextElement, cnti + 1);
					}
				}
				
				// 名前空間とタグ名に分割
				String[] temp = tagTree[cnti].split("<");
	
				// 終了タグ出力 (開始タグと同じ名前)
				String localName = temp[1];
				// The end tag goes through the same name conversion as the start tag, so both
				// names match.
				if (convertTagName != null && convertTagName.length() > 0) {
					Matcher matcher = Pattern.compile("^(.*)" + convertTagName + "[0-9]+$").matcher(localName);
					if (matcher.find()) {
						localName = matcher.group(1);
					}
				}
				handler.endElement(temp[0], localName, "");
			}

			// 出力済みにする
			element.sts = SortTagElement.STS_OUTPUTED;
		}
	}


	/**
	 * 名前空間を有効にしたXMLリーダーを作成する
	 * @return XMLリーダー
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private XMLReader getXMLReader() throws ParserConfigurationException, SAXException {
		// Namespace processing is enabled on both factory and reader because startElement matches
		// on namespace URI and local name; external general and parameter entities are switched
		// off so the parser does not load them.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/namespaces", true);
		// 外部エンティティを読み込まない
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
		return xmlReader;
	}
	
	/**
	 * 空白を保持するXML出力用シリアライザを作成する
	 * @param out 出力先
	 * @return シリアライザ
	 */
	private XMLSerializer getSerializer(OutputStream out) {
		// Preserving space keeps whitespace text as parsed, both outside targets and in runs
		// buffered inside them.
		OutputFormat formatter = new OutputFormat();
		formatter.setPreserveSpace(true);
		return new XMLSerializer(out, formatter);
	}
}
