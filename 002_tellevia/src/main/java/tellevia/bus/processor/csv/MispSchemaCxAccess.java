/*
 * Reads and writes a cx:Config document, which pairs an XML schema with a list of CSV columns
 * mapped to xpaths, and generates three XSLT stylesheets from the same MispSchemaCx. The three
 * stylesheets convert CSV rows into an insert transaction, drop elements whose values are empty,
 * and turn a feature response into CSV rows. Each file-name overload opens a stream and delegates
 * down to a writer-level method, which writes the text and closes the writer. Failures are caught
 * and turn into a false or null result, with the message kept in the instance's error fields
 * through setLastError. The CSV-to-XML stylesheet goes through a temporary file and SortXmlTag
 * before reaching its final name.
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

public class MispSchemaCxAccess {
	public static final String DFT_FILE_EXT = "xml";

	/**
	 * Short names are local names used for the namespace-aware lookups when loading; the
	 * "cx:"-prefixed names are written literally when saving, with cx bound to the same namespace
	 * URI.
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
	
	private static Log log = LogFactory.getLog(MispSchemaCxAccess.class);

	/**
	 * Used only when loading, to parse the embedded xs:schema; saving uses MispSchemaAccess's
	 * static outputXml instead.
	 */
	MispSchemaAccess schemaAccess = new MispSchemaAccess();
	
	/**
	 * Set by setLastError and read by getLastError; nothing in this class clears them, so once a
	 * call fails, getLastError keeps returning that message after later calls succeed.
	 */
	private boolean hasError = false;
	private int errorLine = -1;
	private String errorMsg = "";

	public boolean saveSchemaCxToXml(MispSchemaCx cx, String fileName, String outputCharSet) {
		return saveSchemaCxToXml(cx, fileName, outputCharSet, outputCharSet);
	}
	
	/**
	 * FileOutputStream truncates an existing file; if it cannot be opened, the exception message
	 * is recorded and false is returned before anything is written.
	 */
	public boolean saveSchemaCxToXml(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			return saveSchemaCxToXml(cx, fos, outputCharSet, xmlEncoding);
		} catch (Exception e) {
			setLastError(e.getMessage());
		}	
		return false;
	}
	
	public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStream os, String outputCharSet) {
		return saveSchemaCxToXml(cx, os, outputCharSet, outputCharSet);
	}
	
	/**
	 * A null or empty outputCharSet falls back to the platform default charset; an unknown charset
	 * name throws inside the try, so the result is false.
	 */
	public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStream os, String outputCharSet, String xmlEncoding) {
		try {
			OutputStreamWriter osw;
			if ((outputCharSet != null) && (outputCharSet.length() > 0)) {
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
	 * getEncoding may return a historical name such as "UTF8", which Charset.forName(...).name()
	 * turns into "UTF-8".
	 */
	public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStreamWriter osw) {
		// The writer's own encoding, by its standard name, is used for the XML declaration, so the
		// declaration matches the bytes that are actually written.
		return saveSchemaCxToXml(cx, osw, Charset.forName(osw.getEncoding()).name());
	}

	/**
	 * Writes the declaration, then cx:Config with the cx namespace, the schema inside cx:xml at a
	 * four-space indent, and the cx:csv element named after the feature element. The columns
	 * follow in index order. Closing the writer also closes the caller's stream.
	 */
	public boolean saveSchemaCxToXml(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
		try {
			osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
			// The prefix is empty, so all indentation comes from the string literals.
			String prefix = "";
			osw.write(prefix + "<" + EL_CONFIG_FULL + "\n");
			osw.write(prefix + "  xmlns:cx=\"http://www.standards.example/Standard/2005/CsvXml\">" + "\n");
			osw.write(prefix + "  <" + EL_XML_FULL + ">" + "\n");
			MispSchemaAccess.outputXml(cx.getSchema(), osw, "    ");
			osw.write(prefix + "  </" + EL_XML_FULL + ">" + "\n");
			osw.write(prefix + "  <" + EL_CSV_FULL);
			// The separator settings are fixed: comma columns, the two characters backslash and n
			// as the record separator (Java "\\n"), double-quote quoting and a "#" comment prefix.
			osw.write("  element=\"" + cx.getSchema().getFeatureElement().getName() + "\" cs=\",\" rs=\"\\n\" quoteChar='\"' commentPrefix=\"#\">" + "\n");
			osw.write(prefix + "    <" + EL_COLUMN_LIST_FULL + ">" + "\n");
			for (int cnt=0; cnt < cx.getCxColumnSize(); cnt++) {
				MispSchemaCx.MispSchemaCxColumn cxColumn = cx.getCxColumn(cnt);
				osw.write(prefix + "      <" + EL_COLUMN_FULL);
				// Attribute values are escaped because they sit inside double quotes; a null xpath
				// or name makes escapeXmlString throw, which is caught and gives false.
				osw.write(" xpath=\"" + escapeXmlString(cxColumn.getXpath()) + "\"");
				osw.write(" name=\"" + escapeXmlString(cxColumn.getName()) + "\"");
				osw.write("/>" + "\n");
			}
			osw.write(prefix + "    </" + EL_COLUMN_LIST_FULL + ">" + "\n");
			osw.write(prefix + "  </" + EL_CSV_FULL + ">" + "\n");
			osw.write(prefix + "</" + EL_CONFIG_FULL + ">" + "\n");
			// Flushing before closing pushes any buffered characters to the stream before close
			// releases the file.
			osw.flush();
			osw.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setLastError(e.getMessage());
			return false;
		}
	}

	protected String getLastError() {
		if (hasError) {
			if (errorLine > 0) {
				return "Error at line " + errorLine + ":" + errorMsg; 
			}
			return "Error:" + errorMsg;
		}
		return "";
	}

    /**
     * msg often comes from Exception.getMessage and may be null, which produces the text
     * "Error:null".
     */
    protected void setLastError(String msg) {
    	hasError = true;
    	errorMsg = msg;
    	log.error(getLastError());
    }

	/**
	 * replaceAll takes a regex, but none of these five characters is a regex metacharacter and the
	 * replacements contain no "$" or backslash, so each acts literally: Tom's "A&B" becomes
	 * Tom&apos;s &quot;A&amp;B&quot;. A null src throws NullPointerException.
	 */
	public static String escapeXmlString(String src) {
		// The ampersand must be replaced first. Otherwise the ampersands added by the later
		// entities get escaped again: "a<b" would become "a&amp;lt;b" instead of "a&lt;b".
		src = src.replaceAll("&", "&amp;");
		src = src.replaceAll("<", "&lt;");
		src = src.replaceAll(">", "&gt;");
		src = src.replaceAll("\"", "&quot;");
		src = src.replaceAll("'", "&apos;");
		return src;
	}
	
	/**
	 * Returns null on any exception, such as a missing file or malformed XML. If the root is
	 * namespaced but is not cx:Config, it returns a cx with only file path and charset set.
	 * getElementsByTagNameNS searches all descendants, and only the first cx:xml, xs:schema,
	 * cx:csv and columnList found are used.
	 */
	public MispSchemaCx loadSchemaCxFromXml(String fileName, String dfsCharset) {
		MispSchemaCx cx = new MispSchemaCx();
		try {
			InputStream fis = new FileInputStream(fileName);
			DOMParser parser = new DOMParser();
			// 外部エンティティの展開を無効にする
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Requests for that one system id are answered with a stub holding only an XML
			// declaration, so nothing is fetched for it; returning null lets the parser resolve
			// every other entity in its usual way.
			parser.setEntityResolver(new EntityResolver() { 
				public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException { 
					if ("http://java.sun.com/dtd/properties.dtd".equals(systemId)) { 
						return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
					} else { 
						return null; 
					} 
				} 
			});
			cx.getSchema().setFilePath(fileName);
			cx.getSchema().setDfsCharSet(dfsCharset);
			try {
				parser.parse(new InputSource(fis));
			} finally {
				fis.close();
			}
			Document doc = parser.getDocument();
			Element root = doc.getDocumentElement();
			// getNamespaceURI returns null for an element with no namespace, so such a root throws
			// NullPointerException here and the load returns null.
			if (root.getNamespaceURI().equals("http://www.standards.example/Standard/2005/CsvXml") && 
				    root.getLocalName().equals(EL_CONFIG)) {
				// namespace/schemaの解析
				NodeList nodeList = root.getElementsByTagNameNS("http://www.standards.example/Standard/2005/CsvXml", EL_XML);
				if (nodeList.getLength() > 0) {
					Element element = (Element) nodeList.item(0);
					// The xs:schema is searched only inside the first cx:xml, not anywhere under
					// the root.
					nodeList = element.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");
					if (nodeList.getLength() > 0) {
						schemaAccess.parseSchema(cx.getSchema(), (Element) nodeList.item(0));
					}
				}
				// cx:columnの解析
				nodeList = root.getElementsByTagNameNS("http://www.standards.example/Standard/2005/CsvXml", EL_CSV);
				if (nodeList.getLength() > 0) {
					Element element = (Element) nodeList.item(0);
					nodeList = element.getElementsByTagNameNS("http://www.standards.example/Standard/2005/CsvXml", EL_COLUMN_LIST);
					if (nodeList.getLength() > 0) {
						parserCxColumn(cx, (Element) nodeList.item(0));
					}
				}
			}
			return cx;
		} catch (Exception e) {
			log.error("loadSchemaCxFromXml fail" + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each cx:column under the list, in document order, becomes one column. getAttribute returns
	 * "" for a missing attribute, so absent name or xpath attributes become empty strings rather
	 * than null.
	 */
	private void parserCxColumn(MispSchemaCx cx, Element root) {
		NodeList nodeList = root.getElementsByTagNameNS("http://www.standards.example/Standard/2005/CsvXml", EL_COLUMN);
		for (int cnt=0; cnt < nodeList.getLength(); cnt++) {
			Element em = (Element) nodeList.item(cnt);
			MispSchemaCx.MispSchemaCxColumn column = cx.addCxColumn(-1);
			column.setName(em.getAttribute(EL_COLUMN_ATTR_NAME));
			column.setXpath(em.getAttribute(EL_COLUMN_ATTR_XPATH));
		}
	}
	
	/** 
	 * CSV inboundファイル到着時に CSVをXMLに変換するtemplatesの作成 
	 * @param cx
	 * @param fileName
	 * @param outputCharSet
	 * @param xmlEncoding
	 */
	public boolean createXsltCsv2Xml(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
		try {
			// 拡張属性タグの順番を調整のため
			String tmpFile = fileName + ".tmp";
			FileOutputStream os = new FileOutputStream(tmpFile);
			OutputStreamWriter osw;
			if ((outputCharSet != null) && (outputCharSet.length() > 0)) {
				osw = new OutputStreamWriter(os, outputCharSet);
			} else {
				osw = new OutputStreamWriter(os);
			}
			// テンプレートファイルの生成
			if (!createXsltCsv2Xml(cx, osw, xmlEncoding)) {
				return false;
			}
			// 拡張属性の順番を調整のため、sortを呼び出す
			FileInputStream is = new FileInputStream(tmpFile);
			os = new FileOutputStream(fileName);
			SortXmlTag sorter = new SortXmlTag(
				"http://www.w3.org/1999/XSL/Transform",
				"template",
				"_"
			);
			boolean rc = sorter.transform(is, os);
			is.close();
			os.close();
			// テンプレートtmpFileの削除
			File tmp = new File(tmpFile);
			tmp.delete();
			return rc;
		} catch (Exception e) {
			setLastError(e.getMessage());
		}
		return false;
	}

	/** 
	 * CSV inboundファイル到着時に CSVをXMLに変換するtemplatesの作成 
	 * @param  cx
	 * @param  osw
	 * @param  xmlEncoding
	 */
	private boolean createXsltCsv2Xml(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
		boolean rc = false;
		try {
			MispSchema schema = cx.getSchema();
			osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
			osw.write("<xsl:stylesheet version=\"2.0\"");
			osw.write(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
			osw.write(" xmlns:csvx=\"http://www.vendor.example/tellevia/csvx\"");
			// Every schema namespace is copied onto the stylesheet; misp is added only when no
			// entry already has exactly this prefix and URI.
			boolean hasMisp = false;
			for (int cnt=0; cnt < schema.getNamespaceSize(); cnt++) {
				MispSchema.MispSchemaNamespace ns = schema.getNamespace(cnt);
				osw.write(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\""); 
				if (ns.getPrefix().equals("misp") && ns.getUri().equals("http://www.infosharp.org/misp")) {
					hasMisp = true;
				}
			}
			if (!hasMisp) {
				osw.write(" xmlns:misp=\"http://www.infosharp.org/misp\""); 
			}
			osw.write(">\n");
			osw.write("<xsl:output method=\"xml\" version=\"1.0\" encoding=\"" + xmlEncoding + "\" indent=\"yes\"/>" + "\n");
			osw.write("<xsl:template match=\"/\">\n");
			// __tns__ is bound to the schema's target namespace for the transaction element.
			osw.write("<misp:Transaction xmlns:misp=\"http://www.infosharp.org/misp\"" +
					" xmlns:__tns__=\"" + schema.getTargetNamespace() + "\">" + "\n"
					);
			osw.write("<misp:Insert>\n");
			osw.write("<xsl:apply-templates select=\"csvx:data\"/>\n");
			osw.write("</misp:Insert>\n");
			osw.write("</misp:Transaction>\n");
			osw.write("</xsl:template>\n");
			osw.write("<xsl:template match=\"csvx:data\">\n");
			osw.write("<xsl:apply-templates select=\"csvx:row\"/>\n");
			osw.write("</xsl:template>\n");
			osw.write("<xsl:template match=\"csvx:row\">\n");
			// The default namespace declaration places the unprefixed column elements written
			// below in the target namespace.
			osw.write("<" + schema.getFeatureElement().getName() + " xmlns=\"" + schema.getTargetNamespace() + "\">");
			List extCxColumnList = new ArrayList();
			List normalCxColumnList = new ArrayList();
			// Columns whose xpathType is 2 are separated from the rest; each group keeps its
			// original relative order.
			for (int cnt=0; cnt < cx.getCxColumnSize(); cnt++) {
				MispSchemaCx.MispSchemaCxColumn col = cx.getCxColumn(cnt);
				if (col.getXpathType() == 2) {
					extCxColumnList.add(col);
				} else {
					normalCxColumnList.add(col);
				}
			}
			// 拡張属性を先に出力する
			outputCxColumnList(cx, osw, extCxColumnList);
			outputCxColumnList(cx, osw, normalCxColumnList);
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
	
	private void outputCxColumnList(MispSchemaCx cx, OutputStreamWriter osw, List cxColumnList) {
		try {
			for (int currOutputIndex=0; currOutputIndex < cxColumnList.size(); currOutputIndex++) {
				MispSchemaCx.MispSchemaCxColumn col = (MispSchemaCx.MispSchemaCxColumn)cxColumnList.get(currOutputIndex);
				MispSchemaCx.MispSchemaCxColumn.XpathDetail def = col.parserXpath();
				String columnName = "csvx:column[@name='" + col.getName() + "']";
				for (int cnti=0; cnti < def.getTagDefList().size(); cnti++) {
					MispSchemaCx.MispSchemaCxColumn.XmlTagDef tagDef = (MispSchemaCx.MispSchemaCxColumn.XmlTagDef)def.getTagDefList().get(cnti);
					if (tagDef.getIndex() > 0) {
						for (int cntj=1; cntj < tagDef.getIndex(); cntj++) {
							osw.write("<"+ tagDef.getName() +  "_" + cntj + "/>");
						}
					}
					osw.write("<" + tagDef.getName() +  "_" + tagDef.getIndex() + ">");
				}
				// The attribute lands on the innermost open tag, or on the feature element if
				// there are none. XSLT requires xsl:attribute to be instantiated before any child
				// node of that element.
				if (def.isBlAttr()) {
					osw.write("<xsl:attribute name=\"" + def.getName() + "\">" + "\n");
					osw.write("<xsl:value-of select=\"csvx:column[@name='" + col.getName() + "']\"" + "/>" + "\n");
					osw.write("</xsl:attribute>\n");
				} else {
					// 項目の要素を出力する
					if (def.getIndex() > 0) {
						for (int cntj=1; cntj < def.getIndex(); cntj++) {
							osw.write("<"+ def.getName() +  "_" + cntj + "/>");
						}
					}
					// dfsType stays empty unless the column's xpath reference is a schema element.
					Object ref = col.getXpathRef();
					String dfsType = "";
					if ((ref != null) && (ref instanceof MispSchema.MispSchemaElement)) {
						dfsType = ((MispSchema.MispSchemaElement)ref).getType();
					}
					osw.write("<" + def.getName() +  "_" + def.getIndex() + 
							" misp:dfsType=\"" + dfsType + "\">"
					);
					osw.write("<xsl:value-of select=\"" + columnName + "\"/>" + "\n");
					osw.write("</"+ def.getName() + "_" + def.getIndex() + ">");
				}
				// Counting down with a pre-decrement closes the ancestor tags in reverse order of
				// opening, so the nesting stays well formed.
				for (int cnti=def.getTagDefList().size(); cnti > 0;) {
					MispSchemaCx.MispSchemaCxColumn.XmlTagDef tagDef = (MispSchemaCx.MispSchemaCxColumn.XmlTagDef)def.getTagDefList().get(--cnti);
					osw.write("</"+ tagDef.getName() + "_" + tagDef.getIndex() + ">");
				}
				// Whitespace-only text in a stylesheet is stripped by XSLT, so this line break
				// does not reach the transformed output.
				osw.write("\r\n");
			}
		} catch (Exception e) {
			// The checked exception is wrapped in an unchecked one so that the caller's catch
			// records it and returns false.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * XML boundファイル出力する時、DataServerから回ってくる子要素値がNullのエレメントを削除する目的 
	 * @param  cx
	 * @param  fileName
	 * @param  outputCharSet
	 * @param  xmlEncoding
	 */
	public boolean createXsltDeleteNullTag(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
		try {
			FileOutputStream os = new FileOutputStream(fileName);
			OutputStreamWriter osw;
			if ((outputCharSet != null) && (outputCharSet.length() > 0)) {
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
	 * XML boundファイル出力する時、DataServerから回ってくる子要素値がNullのエレメントを削除する目的 
	 * @param cx
	 * @param osw
	 * @param xmlEncoding
	 */
	public boolean createXsltDeleteNullTag(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
		boolean rc = false;
		try {
			MispSchema schema = cx.getSchema();
			osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
			osw.write("<xsl:stylesheet version=\"1.0\"");
			osw.write(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
			osw.write(" xmlns:__tns__=\"" + schema.getTargetNamespace() + "\""); 
			boolean hasMisp = false;
			for (int cnt=0; cnt < schema.getNamespaceSize(); cnt++) {
				MispSchema.MispSchemaNamespace ns = schema.getNamespace(cnt);
				osw.write(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\""); 
				if (ns.getPrefix().equals("misp") && ns.getUri().equals("http://www.infosharp.org/misp")) {
					hasMisp = true;
				}
			}
			if (!hasMisp) {
				osw.write(" xmlns:misp=\"http://www.infosharp.org/misp\""); 
			}
			osw.write(">\n");
			osw.write("<xsl:output method=\"xml\" version=\"1.0\" encoding=\"" + xmlEncoding + "\" indent=\"yes\"/>" + "\n");
			List ctXpathList = MispSchemaUtil.getDeleteNullXpathList(schema, "__tns__");  
			for (int cnt=0; cnt < ctXpathList.size(); cnt++) {
				List ctChecmList = null;
				MispSchemaUtil.MispSchemaXpath xpath = (MispSchemaUtil.MispSchemaXpath)ctXpathList.get(cnt); 
				MispSchema.MispSchemaElement em = (MispSchema.MispSchemaElement)xpath.getRef();
				// Complex type groups are checked through the child xpaths of their complex type.
				// If that type is not found, the list stays null and no template is written, so the
				// identity template copies the element unchanged. Any other group is checked on
				// its own text value, through ".".
				switch (schema.getElementTypeGrp(em.getType())) {
					case MispSchema.GRP_COMPLEX_INTERNAL:
					case MispSchema.GRP_COMPLEX_EXTERNAL: {
						MispSchema.MispSchemaComplexType childEt = schema.findComplexTypeByName(em.getType());
						if (childEt != null) {
							ctChecmList = MispSchemaUtil.getXPathList(childEt, "__tns__");
						}
						break;
					}
					default:
						ctChecmList = new ArrayList();
						// The single null entry makes the loop below write "." once, testing the
						// element's own text.
						ctChecmList.add(null);
						break;
				}
				if (ctChecmList != null) {
					osw.write("<xsl:template match=\"/misp:Transaction/misp:Insert/__tns__:" +
							schema.getFeatureElement().getName() + "/" +
							xpath.getXpath() + "\">" + 
							"\n");
					osw.write("<xsl:if test=\"");
					for (int cntj=0; cntj < ctChecmList.size(); cntj++) {
						Object child = ctChecmList.get(cntj);
						String name;
						if (child instanceof MispSchemaUtil.MispSchemaXpath) {
							name = ((MispSchemaUtil.MispSchemaXpath)child).getXpath();
						} else {
							name = ".";
						}
						if (cntj > 0) {
							osw.write(" or ");
						}
						osw.write("(string-length(" + name + ") > 0)");
					}
					osw.write("\">\n");
					String tagName;
					// An element with no name prefix gets __tns__ so the rebuilt literal element
					// stays in the target namespace.
					if (em.getNamePrefix().length() > 0) {
						tagName = em.getName();
					} else {
						tagName = "__tns__:" + em.getName();
					}
					// Attributes and children go back through the templates, so nested empty
					// elements are also checked and dropped.
					osw.write("<" + tagName + ">" + 
							"<xsl:apply-templates select=\"@*|node()\"/>" +
							"</" + tagName + ">" + 
							"\n");
					osw.write("</xsl:if>\n");
					osw.write("</xsl:template>\n");
				}
			}
			// The identity template copies everything else. It has default priority -0.5, and the
			// multi-step path templates above have 0.5, so those win wherever they match.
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
	 * GML boundファイル出力の時に CSVファイルを作成するtemplatesの作成 
	 * @param  cx
	 * @param  fileName
	 * @param  outputCharSet
	 * @param  xmlEncoding
	 */
	public boolean createXsltXml2Csv(MispSchemaCx cx, String fileName, String outputCharSet, String xmlEncoding) {
		try {
			FileOutputStream os = new FileOutputStream(fileName);
			OutputStreamWriter osw;
			if ((outputCharSet != null) && (outputCharSet.length() > 0)) {
				osw = new OutputStreamWriter(os, outputCharSet);
			} else {
				osw = new OutputStreamWriter(os);
			}
			return createXsltXml2Csv(cx, osw, xmlEncoding);
		} catch (Exception e) {
			setLastError(e.getMessage());
		}
		return false;
	}

	/** 
	 * GML boundファイル出力の時に CSVファイルを作成するtemplatesの作成 
	 * @param  cx
	 * @param  osw
	 * @param  xmlEncoding
	 */
	private boolean createXsltXml2Csv(MispSchemaCx cx, OutputStreamWriter osw, String xmlEncoding) {
		boolean rc = false;
		try {
			MispSchema schema = cx.getSchema();
			osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + "\n");
			osw.write("<xsl:stylesheet version=\"2.0\"");
			osw.write(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
			osw.write(" xmlns:csvx=\"http://www.vendor.example/tellevia/csvx\"");
			osw.write(" xmlns:__tns__=\"" + schema.getTargetNamespace() + "\""); 
			boolean hasMisp = false;
			boolean hasGml = false;
			for (int cnt=0; cnt < schema.getNamespaceSize(); cnt++) {
				MispSchema.MispSchemaNamespace ns = schema.getNamespace(cnt);
				osw.write(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\""); 
				if (ns.getPrefix().equals("misp") && ns.getUri().equals("http://www.infosharp.org/misp")) {
					hasMisp = true;
				}
				if (ns.getPrefix().equals("gml") && ns.getUri().equals("http://www.opengis.net/gml")) {
					hasGml = true;
				}
			}
			if (!hasMisp) {
				osw.write(" xmlns:misp=\"http://www.infosharp.org/misp\""); 
			}
			// gml is declared only when the schema has not already bound it to this URI.
			if (!hasGml) {
				osw.write(" xmlns:gml=\"http://www.opengis.net/gml\""); 
			}
			osw.write(">\n");
			osw.write("<xsl:template match=\"misp:GetFeatureResponse\">\n");
			osw.write("<xsl:apply-templates select=\"misp:FeatureCollection\"/>\n");
			osw.write("</xsl:template>\n");
			// An empty template makes misp:ElapsedTime produce no output wherever templates reach
			// it.
			osw.write("<xsl:template match=\"misp:ElapsedTime\"/>\n");
			osw.write("<xsl:template match=\"misp:FeatureCollection\">\n");
			osw.write("<csvx:data>\n");
			osw.write("<xsl:apply-templates select=\"gml:featureMember\"/>\n");
			osw.write("</csvx:data>\n");
			osw.write("</xsl:template>\n");
			osw.write("<xsl:template match=\"gml:featureMember\">\n");
			osw.write("<xsl:variable name=\"rowcount\">\n");
			// xsl:number with no attributes counts the preceding gml:featureMember siblings plus
			// one, so the rows are numbered 1, 2, 3 in document order.
			osw.write("<xsl:number/>\n");
			osw.write("</xsl:variable>\n");
			osw.write("<csvx:row count=\"{$rowcount}\">\n");
			osw.write("<xsl:apply-templates select=\"__tns__:" + schema.getFeatureElement().getName() + "\"/>" + "\n");
			osw.write("</csvx:row>\n");
			osw.write("</xsl:template>\n");
			osw.write("<xsl:template match=\"__tns__:" + schema.getFeatureElement().getName() + "\">" + "\n");
			for (int cnt=0; cnt < cx.getCxColumnSize(); cnt++) {
				MispSchemaCx.MispSchemaCxColumn col = cx.getCxColumn(cnt);
				// pos is the one-based column index: columns "id" and "name" get pos 1 and 2.
				osw.write("<csvx:column pos=\"" + (cnt + 1) + "\" name=\"" + col.getName() + "\">" + "\n");
				osw.write("<xsl:value-of select=\"" + col.getFullXpath("__tns__") + "\"/>" + "\n");
				osw.write("</csvx:column>\n");
			}
			osw.write("</xsl:template>\n");
			osw.write("</xsl:stylesheet>\n");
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
