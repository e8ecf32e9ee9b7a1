/*
 * Writes a MispSchemaCx to a namespaced XML file and reads it back, and generates three XSLT
 * stylesheets from it: CSV-style rows to XML, XML back to rows, and one that drops repeated
 * elements whose values are empty. Each public file-name method opens a stream and a writer, then
 * delegates to a writer-based method that emits the text with plain string writes. Failures are
 * not thrown: they are caught, kept in this instance's error state, logged, and reported as a
 * false or null return. The save format and the loader share the same element names and namespace,
 * so a saved file can be read back into a MispSchemaCx.
 */
package tellevia.bus.processor.csv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * MispSchemaCxのXML出力、読み込みクラス。
 * 以下のXSLTを生成することができる。
 * <ul>
 * <li>CSV→XML</li>
 * <li>XML→CSV</li>
 * <li>値が空のタグを削除するXSLT</li>
 * </ul>
 */
public class MispSchemaCxXml {

    private static Log log = LogFactory.getLog(MispSchemaCxXml.class);
    public static final String DFT_FILE_EXT = "xml";
    
    /**
     * Each element has a bare local name, used with the namespace-aware lookups when loading, and
     * a "cx:"-prefixed form, used when writing. The writer binds "cx" to the same namespace that
     * the loader checks.
     */
    private static final String EL_CONFIG = "Config";
    private static final String EL_CONFIG_FULL = "cx:Config";
    private static final String EL_XML = "xml";
    private static final String EL_XML_FULL = "cx:xml";
    private static final String EL_CSV = "csv";
    private static final String EL_CSV_FULL = "cx:csv";
    private static final String EL_COLUMN_LIST = "columnList";
    private static final String EL_COLUMN_LIST_FULL = "cx:columnList";
    private static final String EL_COLUMN = "column";
    private static final String EL_COLUMN_FULL = "cx:column";
    private static final String EL_COLUMN_ATTR_NAME = "name";
    private static final String EL_COLUMN_ATTR_XPATH = "xpath";

    /**
     * Error state shared by every method of this instance. setLastError sets hasError and
     * errorMsg. Nothing shown clears them, so after one failure getLastError keeps reporting an
     * error even if later calls succeed.
     */
    private boolean hasError = false;
    private int errorLine = -1;
    private String errorMsg = "";
    
    /**
     * MispSchemaCxをCxxmlファイルに出力する。
     * @param cx MispSchemaCx
     * @param fileName 出力ファイル名
     * @param outputCharSet 出力文字セット
     * @return true=OK
     */
    public boolean saveSchemaCxToXml(MispSchemaCx cx, String fileName, String outputCharSet) {
        // When no separate header value is given, the charset name is also written as the encoding
        // in the XML declaration.
        return saveSchemaCxToXml(cx, fileName, outputCharSet, outputCharSet);
    }
    
    /**
     * MispSchemaCxをCxxmlファイルに出力する。
     * @param cx MispSchemaCx
     * @param fileName 出力ファイル名
     * @param outputCharSet 出力文字セット
     * @param xmlEncoding XMLヘッダのencoding値
     * @return true=OK
     */
    public boolean saveSchemaCxToXml(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
        try {
            // The stream is handed down the chain, and the writer-level method closes it after a
            // successful write.
            FileOutputStream fos = new FileOutputStream(fileName);
            return saveSchemaCxToXml(cx, fos, outputCharSet, xmlEncoding);
        } catch (Exception e) {
            setLastError(e.getMessage());
        }
        return false;
    }

    /**
     * MispSchemaCxをCxxmlファイルに出力する。
     * @param cx MispSchemaCx
     * @param os 出力ストリーム
     * @param outputCharSet 出力文字セット
     * @return true=OK
     */
    public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStream os, String outputCharSet) {
        return saveSchemaCxToXml(cx, os, outputCharSet, outputCharSet);
    }    

    /**
     * MispSchemaCxをCxxmlファイルに出力する。
     * @param cx MispSchemaCx
     * @param os 出力ストリーム
     * @param outputCharSet 出力文字セット
     * @param xmlEncoding XMLヘッダのencoding値
     * @return true=OK
     */
    public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStream os, String outputCharSet, String xmlEncoding) {
        try {
            OutputStreamWriter osw;
            // A null or empty charset falls back to the platform default charset of
            // OutputStreamWriter. An unknown charset name throws, and that lands in the catch
            // below.
            if (outputCharSet != null && outputCharSet.length() > 0) {
                osw = new OutputStreamWriter(os, outputCharSet);
            } else {
                osw = new OutputStreamWriter(os);
            }
            return saveSchemaCxToXml(cx, osw, xmlEncoding);
        } catch (Exception e) {
            setLastError(e.getMessage());
        }
        return false;
    }
    
    /**
     * MispSchemaCxをCxxmlファイルに出力する。
     * @param cx MispSchemaCx
     * @param osw 出力ライター
     * @return true=OK
     */
    public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStreamWriter osw) {
        // getEncoding returns the writer's historical charset name; the declaration takes its
        // standard name. The writer must still be open.
        return saveSchemaCxToXml(cx, osw, Charset.forName(osw.getEncoding()).name());
    }
    
    /**
     * MispSchemaCxをCxxmlファイルに出力する。
     * @param cx MispSchemaCx
     * @param osw 出力ライター
     * @param xmlEncoding XMLヘッダのencoding値
     * @return true=OK
     */
    public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
        try {
            // xmlEncoding is inserted as given and is not checked against the writer's real
            // charset, so a mismatch yields a file whose declaration misstates its bytes.
            osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
            String prefix = "";
            osw.write(prefix + "<" + EL_CONFIG_FULL + "\n");
            // Every cx element below uses this prefix binding, and loadSchemaCxFromXml looks
            // elements up by this same namespace.
            osw.write(prefix + "  xmlns:cx=\"http://csvxml.example/Standard/2005/CsvXml\">" + "\n");

            // MispSchemaの内容を出力
            osw.write(prefix + "  <" + EL_XML_FULL + ">" + "\n");
            // The schema part is written by MispSchemaAccess at a four-space indent inside cx:xml.
            // On load it is read back from the first XML Schema "schema" element under cx:xml.
            MispSchemaAccess.outputXml(cx.getSchema(), osw, "    ");
            osw.write(prefix + "  </" + EL_XML_FULL + ">" + "\n");

            // MispSchemaCxColumnの内容を出力
            osw.write(prefix + "  <" + EL_CSV_FULL);
            // The element name comes from the schema's feature element. The separator, record
            // separator, quote character and comment prefix are fixed literals, and rs is written
            // as backslash-n text, not a newline.
            osw.write("  element=\"" + cx.getSchema().getFeatureElement().getName() + "\" cs=\",\" rs=\"\\n\" "
                    + "quoteChar='\"' commentPrefix=\"#\">" + "\n");

            osw.write(prefix + "    <" + EL_COLUMN_LIST_FULL + ">" + "\n");
            // One self-closing cx:column per column, in column order, with xpath before name. Both
            // values are escaped so quotes and angle brackets cannot break the attribute.
            for (int cnt = 0; cnt < cx.getCxColumnSize(); cnt++) {
                MispSchemaCx.MispSchemaCxColumn cxColumn = cx.getCxColumn(cnt);
                osw.write(prefix + "      <" + EL_COLUMN_FULL);
                osw.write(" " + EL_COLUMN_ATTR_XPATH + "=\"" + escapeXmlString(cxColumn.getXpath()) + "\"");
                osw.write(" " + EL_COLUMN_ATTR_NAME + "=\"" + escapeXmlString(cxColumn.getName()) + "\"");
                osw.write("/>\n");
            }
            osw.write(prefix + "    </" + EL_COLUMN_LIST_FULL + ">" + "\n");

            osw.write(prefix + "  </" + EL_CSV_FULL + ">" + "\n");
            osw.write(prefix + "</" + EL_CONFIG_FULL + ">" + "\n");

            osw.flush();
            // Closing the writer also closes the stream beneath it, including one passed in by the
            // caller, so the same stream cannot be written to again.
            osw.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setLastError(e.getMessage());
        }
        return false;
    }
    
    /**
     * 最終エラーメッセージを取得する。
     * @return 最終エラーメッセージ
     */
    protected String getLastError() {
        // With errorLine above zero, the message is prefixed as "Error at line N:"; otherwise it
        // is "Error:" plus the message. It returns an empty string when no error was recorded.
        if (hasError) {
            if ((errorLine) > 0) {
                return "Error at line " + errorLine + ":" + errorMsg;
            } else {
                return "Error:" + errorMsg;
            }
        } else {
            return "";
        }
    }

    /**
     * Records the message and logs the message as formatted by getLastError. A null message, for
     * example from an exception without one, is kept as null.
     */
    protected void setLastError(String msg) {
        hasError = true;
        errorMsg = msg;
        log.error(getLastError());
    }

    /**
     * &lt;&gt;などをXMLのタグ用文字列に置き換える。
     * @param src 元文字列
     * @return 置換文字列
     */
    public static String escapeXmlString(String src) {
        // The ampersand must be replaced first; otherwise the "&" in entities produced by the
        // later steps would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;". None
        // of these characters is a regex metacharacter, so replaceAll matches them literally. A
        // null src throws.
        src = src.replaceAll("&", "&amp;");
        src = src.replaceAll("<", "&lt;");
        src = src.replaceAll(">", "&gt;");
        src = src.replaceAll("\"", "&quot;");
        src = src.replaceAll("'", "&apos;");
        // Example: the input a<"b" & c' comes out as a&lt;&quot;b&quot; &amp; c&apos;.
        return src;
    }

    /**
     * Cxxmlファイルを読み込みMispSchemaCxオブジェクトを生成する。
     * @param fileName Cxxmlファイル名
     * @return MispSchemaCxオブジェクト。ファイルを開けない場合、null
     */
    public MispSchemaCx loadSchemaCxFromXml(String fileName) {
        // Returns null only if opening or closing the file fails. Parse failures inside the stream
        // overload are caught there and still return an object. The stream is closed in the
        // finally block whether or not loading throws.
        try {
            InputStream fis = new FileInputStream(fileName);
            try {
                return loadSchemaCxFromXml(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            log.error("Fail to open cx file:" + fileName);
            return null;
        }
    }
    
    /**
     * Cxxmlファイルを読み込みMispSchemaCxオブジェクトを生成する。
     * @param is Cxxmlファイルの入力ストリーム
     * @return MispSchemaCxオブジェクト
     */
    public MispSchemaCx loadSchemaCxFromXml(InputStream is) {
        MispSchemaCx cx = new MispSchemaCx();

        try {
            DOMParser parser = new DOMParser();
            // 外部実体を展開しない
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // For the Java properties DTD system identifier, the resolver supplies only an XML
            // declaration, so that reference resolves to empty content. Any other identifier
            // returns null and gets the parser's default handling.
            parser.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    if ("http://java.sun.com/dtd/properties.dtd".equals(systemId)) {
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    } else {
                        return null;
                    }
                }
            });
            parser.parse(new InputSource(is));
            Document doc = parser.getDocument();
            Element root = doc.getDocumentElement();

            // If the root element has no namespace, getNamespaceURI returns null, and equals on it
            // throws into the catch below. In that case an empty MispSchemaCx is returned with the
            // error recorded. A root with a different namespace or name is skipped without any
            // error.
            if (root.getNamespaceURI().equals("http://csvxml.example/Standard/2005/CsvXml") && root.getLocalName().equals(EL_CONFIG)) {

                // パース　MispSchema (xmlタグの中身)
                NodeList nodeList = root.getElementsByTagNameNS("http://csvxml.example/Standard/2005/CsvXml", EL_XML);
                // getElementsByTagNameNS searches descendants at every depth in document order.
                // Only the first cx:xml is used, and inside it only the first XML Schema schema
                // element.
                if (nodeList.getLength() > 0) {
                    Element element = (Element) nodeList.item(0);
                    nodeList = element.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");
                    if (nodeList.getLength() > 0) {
                        MispSchemaAccess.parseSchema(cx.getSchema(), (Element) nodeList.item(0));
                    }
                }
                
                // パース　MispSchemaCx(columnList)
                nodeList = root.getElementsByTagNameNS("http://csvxml.example/Standard/2005/CsvXml", EL_CSV);
                // Columns come only from the first cx:columnList inside the first cx:csv. Without
                // these elements the result has no columns.
                if (nodeList.getLength() > 0) {
                    Element element = (Element) nodeList.item(0);
                    nodeList = element.getElementsByTagNameNS("http://csvxml.example/Standard/2005/CsvXml", EL_COLUMN_LIST);
                    if (nodeList.getLength() > 0) {
                        parserCxColumn(cx, (Element) nodeList.item(0));
                    }
                }
            }

        } catch (Exception e) {
            // Parse errors are printed and kept as the last error. The MispSchemaCx filled so far
            // is still returned.
            e.printStackTrace();
            setLastError(e.getMessage());
        }

        return cx;
    }
    
    /**
     * Adds one column per cx:column element, in document order, so the loaded column order matches
     * the saved order.
     */
    private void parserCxColumn(MispSchemaCx cx, Element root) {

        NodeList nodeList = root.getElementsByTagNameNS("http://csvxml.example/Standard/2005/CsvXml", EL_COLUMN);
        for (int cnt = 0; cnt < nodeList.getLength(); cnt++) {
            Element em = (Element) nodeList.item(cnt);
            MispSchemaCx.MispSchemaCxColumn column = cx.addCxColumn(-1);
            // DOM getAttribute returns an empty string, not null, when the attribute is missing,
            // so a column without a name or xpath gets empty values.
            column.setName(em.getAttribute(EL_COLUMN_ATTR_NAME));
            column.setXpath(em.getAttribute(EL_COLUMN_ATTR_XPATH));
        }
    }
    
    /**
     * CSV→XMLのXSLTを生成する。
     * @param cx MispSchemaCx
     * @param fileName 出力ファイル名
     * @param outputCharSet 出力文字セット
     * @param xmlEncoding XMLヘッダのencoding属性値
     * @return true=OK
     */
    public boolean createXsltCsv2Xml(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
        try {
            // The stylesheet is first written to a temporary file next to the target, whose name
            // ends in ".tmp". Its contents are then rewritten by SortXmlTag into the real file
            // name.
            String tmpFile = fileName + ".tmp";
            FileOutputStream os = new FileOutputStream(tmpFile);
            OutputStreamWriter osw;
            if (outputCharSet != null && outputCharSet.length() > 0) {
                osw = new OutputStreamWriter(os, outputCharSet);
            } else {
                osw = new OutputStreamWriter(os);
            }
            // The private writer method closes the temporary file's writer itself. On failure it
            // has already recorded the error.
            if (!createXsltCsv2Xml(cx, osw, xmlEncoding)) {
                return false;
            }

            FileInputStream is = new FileInputStream(tmpFile);
            os = new FileOutputStream(fileName);
            // The sorter is given the XSLT namespace, the local name "template" and the same
            // underscore that outputXpathList uses to join a tag name to its index.
            SortXmlTag sorter = new SortXmlTag("http://www.w3.org/1999/XSL/Transform", "template", "_");
            boolean rc = sorter.transform(is, os);
            is.close();
            os.close();
            // The temporary file is deleted only after a transform that did not throw. The
            // transform's own result is what the method returns.
            File tmp = new File(tmpFile);
            tmp.delete();
            return rc;
        } catch (Exception e) {
            setLastError(e.getMessage());
        }
        return false;
    }

    /**
     * Builds an XSLT 2.0 stylesheet. It wraps all rows in misp:Transaction and misp:Insert, and
     * for each csvx:row emits one feature element whose default namespace is the schema's target
     * namespace.
     */
    private boolean createXsltCsv2Xml(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
        boolean rc = false;

        try {

            MispSchema schema = cx.getSchema();

            osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
            osw.write("<xsl:stylesheet version=\"2.0\"");
            osw.write(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
            osw.write(" xmlns:csvx=\"http://csvx.example/csvx\"");

            MispSchema.MispSchemaNamespace ns;
            // Every namespace declared in the schema is re-declared on the stylesheet, so prefixed
            // tag names from column xpaths resolve in the output.
            for (int cnt = 0; cnt < schema.getNamespaceSize(); cnt++) {
                ns = schema.getNamespace(cnt);
                osw.write(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
            }

            osw.write(">\n");
            osw.write("<xsl:output method=\"xml\" version=\"1.0\" encoding=\"" + xmlEncoding + "\" indent=\"yes\"/>" + "\n");

            osw.write("<xsl:template match=\"/\">\n");
            osw.write("<misp:Transaction xmlns:misp=\"http://www.infosharp.org/misp\">\n");
            osw.write("<misp:Insert>\n");
            osw.write("<xsl:apply-templates select=\"csvx:data\"/>\n");
            osw.write("</misp:Insert>\n");
            osw.write("</misp:Transaction>\n");
            osw.write("</xsl:template>\n");

            osw.write("<xsl:template match=\"csvx:data\">\n");
            osw.write("<xsl:apply-templates select=\"csvx:row\"/>\n");
            osw.write("</xsl:template>\n");

            osw.write("<xsl:template match=\"csvx:row\">\n");

            osw.write("<" + schema.getFeatureElement().getName() + " xmlns=\"" + schema.getTargetNamespace() + "\">");

            List extXpathList = new ArrayList();
            List normalXpathList = new ArrayList();
            
            MispSchemaCx.MispSchemaCxColumn col;
            // Columns are split into two lists, keeping the original order within each list.
            // Example: A (type 1), B (type 2), C (type 2) are written as B, C, A.
            for (int cnt = 0; cnt < cx.getCxColumnSize(); cnt++) {
                col = cx.getCxColumn(cnt);
                // xpath種別2の列を先に出力する
                if (col.getXpathType() == 2) {
                    extXpathList.add(col);
                } else {
                    normalXpathList.add(col);
                }
            }

            outputXpathList(cx, osw, extXpathList);
            outputXpathList(cx, osw, normalXpathList);

            osw.write("</" + schema.getFeatureElement().getName() + ">");

            osw.write("</xsl:template>\n");
            osw.write("</xsl:stylesheet>");
            osw.flush();
            osw.close();
            rc = true;
            
        } catch (Exception e) {
            e.printStackTrace();
            setLastError(e.getMessage());
        }
        return rc;
    }
    
    /**
     * For each column, writes nested literal elements whose names are the parsed tag name plus "_"
     * plus its index, with the column value as the innermost content or as an attribute. Any write
     * failure is rethrown unchecked.
     */
    private void outputXpathList(MispSchemaCx cx, OutputStreamWriter osw, List xpathList) {

        try {
            int cntj;
            String columnName;
            
            for (int currOutputIndex = 0; currOutputIndex < xpathList.size(); currOutputIndex++) {
                MispSchemaCx.MispSchemaCxColumn col = (MispSchemaCx.MispSchemaCxColumn) xpathList.get(currOutputIndex);
                // parserXpath splits the column xpath into a list of ancestor tag definitions and
                // a final name, an index and an attribute flag. Those fields drive all the tag
                // names written below.
                MispSchemaCx.MispSchemaCxColumn.XpathDetail def = col.parserXpath();

                // The column name is placed unescaped inside single quotes in the XPath predicate,
                // so a name containing an apostrophe breaks the expression.
                columnName = "csvx:column[@name='" + col.getName() + "']";
                
                MispSchemaCx.MispSchemaCxColumn.XmlTagDef tagDef;
                for (int cnti = 0; cnti < def.getTagDefList().size(); cnti++) {
                    tagDef = (MispSchemaCx.MispSchemaCxColumn.XmlTagDef) def.getTagDefList().get(cnti);
                    // An index n above 0 first writes empty siblings for indexes 1 to n-1.
                    // Example: name addr with index 3 writes <addr_1/><addr_2/><addr_3>. Index 0
                    // writes only <addr_0>.
                    if (tagDef.getIndex() > 0) {
                        for (cntj = 1; cntj < tagDef.getIndex(); cntj++) {
                            osw.write("<" + tagDef.getName() + "_" + cntj + "/>");
                        }
                    }
                    osw.write("<" + tagDef.getName() + "_" + tagDef.getIndex() + ">");
                }

                // For an attribute xpath, the value is attached as an attribute of the innermost
                // ancestor element just opened, using the same column lookup as columnName.
                if (def.isBlAttr()) {
                    osw.write("<xsl:attribute name=\"" + def.getName() + "\">" + "\n");
                    osw.write("<xsl:value-of select=\"csvx:column[@name='" + col.getName() + "']\"/>" + "\n");
                    osw.write("</xsl:attribute>\n");
                } else {
                    // A leaf element gets the same placeholder rule as the ancestors: empty
                    // siblings for lower indexes, then the indexed element holding the value.
                    if (def.getIndex() > 0) {
                        for (cntj = 1; cntj < def.getIndex(); cntj++) {
                            osw.write("<" + def.getName() + "_" + cntj + "/>");
                        }
                    }

                    // タグ囲み
                    osw.write("<" + def.getName() + "_" + def.getIndex() + ">");

                    // 値
                    osw.write("<xsl:value-of select=\"" + columnName + "\"/>" + "\n");

                    // タグ囲み終
                    osw.write("</" + def.getName() + "_" + def.getIndex() + ">");
                }

                // Ancestors are closed in reverse of their opening order, which keeps the nesting
                // well formed. Example: a/b/c opened as a_1, b_1 closes b_1 then a_1.
                for (int cnti = def.getTagDefList().size(); cnti > 0; cnti--) {
                    tagDef = (MispSchemaCx.MispSchemaCxColumn.XmlTagDef) def.getTagDefList().get(cnti - 1);
                    osw.write("</" + tagDef.getName() + "_" + tagDef.getIndex() + ">");
                }
                
                // Each column's fragment ends on its own line, and columns do not share ancestor
                // elements in this output.
                osw.write("\r\n");

            }
            
        } catch (Exception e) {
            // Wrapping keeps the cause. The caller's catch(Exception) catches this, records the
            // message and returns false.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    
    
    /**
     * 値が空のタグを削除するXSLTを作成する。
     * @param cx MispSchemaCx
     * @param fileName 出力ファイル名
     * @param outputCharSet 出力文字セット
     * @param xmlEncoding XMLヘッダのencoding属性値
     * @return true=OK
     */
    public boolean createXsltDeleteNullTag(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
        try {
            // Unlike the CSV-to-XML method, this writes straight to the target file with no
            // temporary file or sorting step.
            FileOutputStream os = new FileOutputStream(fileName);
            OutputStreamWriter osw;
            if (outputCharSet != null && outputCharSet.length() > 0) {
                osw = new OutputStreamWriter(os, outputCharSet);
            } else {
                osw = new OutputStreamWriter(os);
            }
            return createXsltDeleteNullTag(cx, osw, xmlEncoding);
        } catch (Exception e) {
            setLastError(e.getMessage());
        }
        return false;
    }
    
    /**
     * 値が空のタグを削除するXSLTを作成する。
     * @param cx MispSchemaCx
     * @param osw 出力ライター
     * @param xmlEncoding XMLヘッダのencoding属性値
     * @return true=OK
     */
    public boolean createXsltDeleteNullTag(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
        boolean rc = false;
    
        try {
            MispSchema schema = cx.getSchema();
            osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
            osw.write("<xsl:stylesheet version=\"1.0\"");
            osw.write(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
            // The fixed prefix __tns__ is bound to the target namespace, so the match patterns
            // below do not depend on which prefix the schema itself uses.
            osw.write(" xmlns:__tns__=\"" + schema.getTargetNamespace() + "\"");
            
            MispSchema.MispSchemaNamespace ns;
            boolean hasMisp = false;
            for (int cnt = 0; cnt < schema.getNamespaceSize(); cnt++) {
                ns = schema.getNamespace(cnt);
                osw.write(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
                // The misp prefix counts as present only when the schema declares it with exactly
                // this namespace value.
                if (ns.getPrefix().equals("misp") && ns.getUri().equals("http://www.infosharp.org/misp")) {
                    hasMisp = true;
                }
            }
            if (!hasMisp) {
                osw.write(" xmlns:misp=\"http://www.infosharp.org/misp\"");
            }
            osw.write(">\n");
            osw.write("<xsl:output method=\"xml\" version=\"1.0\" encoding=\"" + xmlEncoding + "\" indent=\"yes\"/>" + "\n");
                        
            // Each entry pairs an xpath built with the __tns__ prefix with a reference to a schema
            // element. Each one yields at most one template.
            List ctXpathList = MispSchemaUtil.getMaxOccursXpathList(schema, "__tns__");

            for (int cnt = 0; cnt < ctXpathList.size(); cnt++) {
                List ctChecmList = null;
                MispSchemaUtil.MispSchemaXpath xpath = (MispSchemaUtil.MispSchemaXpath) ctXpathList.get(cnt);
                MispSchema.MispSchemaElement em = (MispSchema.MispSchemaElement) xpath.getRef();
                
                // For an internal complex type, the element is kept when any child path has text.
                // For every other type group, the single null entry makes the test check the
                // element's own text through ".".
                switch (schema.getElementTypeGrp(em.getType())) {
                case MispSchema.GRP_COMPLEX_INTERNAL:
                    // complexTypeの場合、子要素のxpathを判定対象にする
                    MispSchema.MispSchemaComplexType childEt = schema.findComplexTypeByName(em.getType());
                    // If the complex type is not found by name, the list stays null and no
                    // template is written for this xpath, so that element is simply copied.
                    if (childEt != null) {
                        ctChecmList = MispSchemaUtil.getXPathList(childEt, "__tns__");
                    }

                    break;
                default:
                    ctChecmList = new ArrayList();
                    ctChecmList.add(null);
                    break;
                }
                
                if (ctChecmList != null) {
                    // The match is anchored from the document root through Transaction, Insert and
                    // the feature element, so only elements at that exact path are filtered.
                    osw.write("<xsl:template match=\"/misp:Transaction/misp:Insert/__tns__:" + schema.getFeatureElement().getName() + "/" + xpath.getXpath() + "\">" + "\n");
                    osw.write("<xsl:if test=\"");

                    // Tests are joined with "or". Example: children x and y give (string-length(x)
                    // > 0) or (string-length(y) > 0), so the element survives if either has text.
                    for (int cntj = 0; cntj < ctChecmList.size(); cntj++) {
                        Object child = ctChecmList.get(cntj);
                        String name;
                        if (child instanceof MispSchemaUtil.MispSchemaXpath) {
                            name = ((MispSchemaUtil.MispSchemaXpath)child).getXpath();
                        } else {
                            name = ".";
                        }
                        if (cntj > 0) {osw.write(" or ");};
                        osw.write("(string-length(" + name + ") > 0)");
                    }
                    osw.write("\">\n");
                    // When the test passes, the element is rebuilt under __tns__ with its own
                    // name, and its attributes and children are processed further, so nested
                    // filters still apply. When it fails, nothing is output for it.
                    osw.write("<__tns__:" + em.getName() + ">" + "<xsl:apply-templates select=\"@*|node()\"/></__tns__:" + em.getName() + ">" + "\n");
                    osw.write("</xsl:if>" + "\n");

                    osw.write("</xsl:template>" + "\n");
                }
            }
            // Identity template: any node not matched by a filter template above is copied
            // unchanged, along with its attributes and children.
            osw.write("<xsl:template match=\"@*|node()\">\n");
            osw.write("<xsl:copy>\n");
            osw.write("<xsl:apply-templates select=\"@*|node()\"/>\n");
            osw.write("</xsl:copy>\n");
            osw.write("</xsl:template>\n");

            osw.write("</xsl:stylesheet>");
            osw.flush();
            osw.close();
            rc = true;

        } catch (Exception e) {
            e.printStackTrace();
            setLastError(e.getMessage());
        }
        return rc;
    }

    /**
     * XML→CSVのXSLTを生成する。
     * @param cx MispSchemaCx
     * @param fileName 出力ファイル名
     * @param outputCharSet 出力文字セット
     * @param xmlEncoding XMLヘッダのencoding属性値
     * @return true=OK
     */
    public boolean createXml2CsvXslt(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
        try {
            FileOutputStream os = new FileOutputStream(fileName);
            OutputStreamWriter osw;
            if (outputCharSet != null && outputCharSet.length() > 0) {
                osw = new OutputStreamWriter(os, outputCharSet);
            } else {
                osw = new OutputStreamWriter(os);
            }
            return createXml2CsvXslt(cx, osw, xmlEncoding);
        } catch (Exception e) {
            setLastError(e.getMessage());
        }
        return false;
    }
    
    /**
     * Builds an XSLT 2.0 stylesheet that turns a GetFeatureResponse into csvx:data, with one
     * csvx:row per gml:featureMember and one csvx:column per configured column.
     */
    private boolean createXml2CsvXslt(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
        boolean rc = false;
        
        try {
            MispSchema schema = cx.getSchema();
            osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
            osw.write("<xsl:stylesheet version=\"2.0\"");
            osw.write(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
            osw.write(" xmlns:csvx=\"http://csvx.example/csvx\"");
            osw.write(" xmlns:__tns__=\"" + schema.getTargetNamespace() + "\"");
            
            MispSchema.MispSchemaNamespace ns;
            boolean hasMisp = false;
            boolean hasGml = false;
            for (int cnt = 0; cnt < schema.getNamespaceSize(); cnt++) {
                ns = schema.getNamespace(cnt);
                osw.write(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
                if (ns.getPrefix().equals("misp") && ns.getUri().equals("http://www.infosharp.org/misp")) {
                    hasMisp = true;
                }
                
                // Both misp and gml are needed by the fixed templates below, so each is declared
                // unless the schema already binds that prefix to the expected namespace.
                if (ns.getPrefix().equals("gml") && ns.getUri().equals("http://www.opengis.net/gml")) {
                    hasGml = true;
                }
            }
            
            if (!hasMisp) {
                osw.write(" xmlns:misp=\"http://www.infosharp.org/misp\"");
            }

            if (!hasGml) {
                osw.write(" xmlns:gml=\"http://www.opengis.net/gml\"");
            }
            

            // Start Template
            osw.write(">\n");

            osw.write("<xsl:template match=\"misp:GetFeatureResponse\">\n");
            osw.write("<xsl:apply-templates select=\"misp:FeatureCollection\"/>\n");
            osw.write("</xsl:template>\n");
            // The empty template discards ElapsedTime content, so its text does not leak into the
            // output.
            osw.write("<xsl:template match=\"misp:ElapsedTime\"/>" + "\n");
            
            osw.write("<xsl:template match=\"misp:FeatureCollection\">\n");
            osw.write("<csvx:data>\n");
            osw.write("<xsl:apply-templates select=\"gml:featureMember\"/>\n");
            osw.write("</csvx:data>\n");
            osw.write("</xsl:template>\n");

            osw.write("<xsl:template match=\"gml:featureMember\">\n");
            // xsl:number with no attributes counts the featureMember among its same-named
            // siblings. Example: the third featureMember gives count="3".
            osw.write("<xsl:variable name=\"rowcount\">\n");
            osw.write("<xsl:number/>\n");
            osw.write("</xsl:variable>\n");
            osw.write("<csvx:row count=\"{$rowcount}\">\n");
            osw.write("<xsl:apply-templates select=\"__tns__:" + schema.getFeatureElement().getName() + "\"/>" + "\n");
            osw.write("</csvx:row>\n");
            osw.write("</xsl:template>\n");
            
            // 項目単位Template
            osw.write("<xsl:template match=\"__tns__:" + schema.getFeatureElement().getName() + "\">" + "\n");
            // Columns are written in configured order with a 1-based pos. Example: three columns
            // get pos 1, 2 and 3. Each value is read through the column's full xpath, qualified
            // with __tns__.
            for (int cnt = 0; cnt < cx.getCxColumnSize(); cnt++) {
                MispSchemaCx.MispSchemaCxColumn col = cx.getCxColumn(cnt);
                osw.write("<csvx:column pos=\"" + (cnt+1) + "\" name=\"" + col.getName() + "\">" + "\n");
                osw.write("<xsl:value-of select=\"" + col.getFullXpath("__tns__") + "\"/>" + "\n");
                osw.write("</csvx:column>\n");
            }
            osw.write("</xsl:template>" + "\n");

            // End Template
            osw.write("</xsl:stylesheet>" + "\n");

            osw.flush();
            osw.close();
            rc = true;

        } catch (Exception e) {
            e.printStackTrace();
            setLastError(e.getMessage());
        }
        return rc;
    }
}
