/*
 * Converts a MispSchema to and from XML Schema markup. loadSchemaFromXml parses a file with a DOM
 * parser and hands the root to parseSchema, which walks the top-level xsd children and recurses
 * into complex types; saveSchemaToXml writes the schema back through outputXml as hand-built text.
 * Imports and includes are loaded during parsing by a fresh MispSchemaAccess, so chained imports
 * load recursively. Failures are not thrown: the instance entry points record them with
 * setLastError and return null or false.
 */
package tellevia.bus.processor.csv;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchema.MispSchemaImport;
import tellevia.bus.processor.csv.MispSchema.MispSchemaNamespace;

/**
 * Reads and writes a MispSchema as CSV (MispSchemaCsv) and as an XML Schema (xsd:schema).
 * Imports and includes are loaded relative to the schema file, and their complex types are added
 * to the schema as external types.
 */
public class MispSchemaAccess extends MispSchemaCsv {

	private static Log log = LogFactory.getLog(MispSchemaAccess.class);

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	public static final String MISP_NS = "http://www.infosharp.org/misp";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	public MispSchema loadSchemaFromXml(String fileName, String inputCharSet) {
		try {
			clearError();
			MispSchema schema = new MispSchema();
			schema.setFilePath(fileName);
			// The charset is stored on the schema so that loadImport reads imported files with the
			// same one.
			schema.setDfsCharSet(inputCharSet);
			InputStream fis = new FileInputStream(fileName);
			// With a charset, the reader decodes with it and the encoding in the XML declaration
			// is not used; with none or an empty one, the parser detects the encoding from the
			// bytes.
			InputSource source = (inputCharSet != null && inputCharSet.length() > 0)
					? new InputSource(new InputStreamReader(fis, inputCharSet)) : new InputSource(fis);
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(source);
			fis.close();
			Element root = parser.getDocument().getDocumentElement();
			// Only the namespace URI and the local name are compared, so any prefix bound to the
			// XSD namespace is accepted.
			if (!XSD_NS.equals(root.getNamespaceURI()) || !root.getLocalName().equals("schema")) {
				setLastError(-1, fileName + " is not an xsd:schema");
				return null;
			}
			parseSchema(schema, root);
			return schema;
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return null;
		}
	}

	/**
	 * Fills the schema from an xsd:schema element. Imports are loaded from the schema's base
	 * directory with its DFS charset.
	 */
	public static void parseSchema(MispSchema schema, Element root) {
		schema.setId(root.getAttribute("id"));
		schema.setTargetNamespace(root.getAttribute("targetNamespace"));
		NamedNodeMap attrs = root.getAttributes();
		for (int cnt = 0; cnt < attrs.getLength(); cnt++) {
			Attr attr = (Attr) attrs.item(cnt);
			// the default namespace has no prefix and stays out of the list
			if (XMLNS_NS.equals(attr.getNamespaceURI()) && "xmlns".equals(attr.getPrefix())) {
				// A prefixed declaration such as xmlns:tns becomes a namespace entry with prefix
				// tns.
				MispSchemaNamespace ns = schema.addNamespace();
				ns.setPrefix(attr.getLocalName());
				ns.setUri(attr.getValue());
			}
		}
		// The first top-level xsd:element fills the schema's feature element; each later one is
		// added as a root element.
		boolean firstElement = true;
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !XSD_NS.equals(node.getNamespaceURI())) {
				continue;
			}
			Element em = (Element) node;
			String name = em.getLocalName();
			if (name.equals("annotation")) {
				schema.setAnnotation(em.getTextContent().trim());
			}
			else if (name.equals("import") || name.equals("include")) {
				MispSchemaImport im = schema.addImport();
				im.setIncludeFlg(name.equals("include"));
				// An include takes this schema's target namespace, read before the loop, while an
				// import names its own; both read schemaLocation, which is empty when absent.
				im.setUri(im.isIncludeFlg() ? schema.getTargetNamespace() : em.getAttribute("namespace"));
				im.setLocation(em.getAttribute("schemaLocation"));
				// Loading happens during the walk, after the root's namespace declarations were
				// read, so loadImport can reuse a declared prefix.
				loadImport(schema, im);
			}
			else if (name.equals("element")) {
				parseElement(firstElement ? schema.getFeatureElement() : schema.addRootElement(), em);
				firstElement = false;
			}
			else if (name.equals("attribute")) {
				parseAttribute(schema.addRootAttribute(), em);
			}
			else if (name.equals("complexType")) {
				MispSchemaComplexType ct = schema.addComplexType();
				ct.setName(em.getAttribute("name"));
				parseComplexType(ct, em);
			}
		}
	}

	/**
	 * Walks a complexType's xsd descendants depth-first and adds elements and attributes at any
	 * depth to the same type, so sequence, complexContent and similar wrappers are flattened. An
	 * element's own children, such as an inline complexType, are not visited.
	 */
	private static void parseComplexType(MispSchemaComplexType ct, Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !XSD_NS.equals(node.getNamespaceURI())) {
				continue;
			}
			Element em = (Element) node;
			String name = em.getLocalName();
			if (name.equals("element")) {
				parseElement(ct.addElement(-1), em);
			}
			else if (name.equals("attribute")) {
				parseAttribute(ct.addAttribute(-1), em);
			}
			else {
				// complexContent, extension, sequence, ...
				if (name.equals("extension")) {
					ct.setExtension(em.getAttribute("base"));
				}
				parseComplexType(ct, em);
			}
		}
	}

	/**
	 * A ref, when present, becomes the name and sets the reference flag. minOccurs and maxOccurs
	 * are set only when given, so otherwise el keeps the values it already holds. misp:indexed
	 * counts only when it is exactly true.
	 */
	private static void parseElement(MispSchemaElement el, Element em) {
		el.setName(em.hasAttribute("ref") ? em.getAttribute("ref") : em.getAttribute("name"));
		el.setType(em.getAttribute("type"));
		if (em.hasAttribute("minOccurs")) {
			el.setMinOccurs(em.getAttribute("minOccurs"));
		}
		if (em.hasAttribute("maxOccurs")) {
			el.setMaxOccurs(em.getAttribute("maxOccurs"));
		}
		el.setIndexedFlg("true".equals(em.getAttributeNS(MISP_NS, "indexed")));
		el.setFlgRef(em.hasAttribute("ref"));
	}

	private static void parseAttribute(MispSchemaAttribute attr, Element em) {
		attr.setName(em.hasAttribute("ref") ? em.getAttribute("ref") : em.getAttribute("name"));
		attr.setType(em.getAttribute("type"));
		attr.setIndexedFlg("true".equals(em.getAttributeNS(MISP_NS, "indexed")));
		attr.setFlgRef(em.hasAttribute("ref"));
	}

	/**
	 * Loads the imported schema and adds its complex types; an imported type's name takes the
	 * prefix this schema declares for the import's namespace.
	 */
	private static void loadImport(MispSchema schema, MispSchemaImport im) {
		String location = im.getLocation();
		// An empty location records a message as the load result and adds no types.
		if (location.length() == 0) {
			im.setLoadResult("Import " + im.getUri() + " has no schemaLocation." + MispSchema.CRLF);
			return;
		}
		// Relative paths are resolved against the schema's base directory with makeFullPath; http
		// URLs and absolute paths are used as given.
		if (!location.startsWith("http://") && !MispSchema.isAbsolutePath(location)) {
			location = MispSchema.makeFullPath(schema.getBaseDir(), location);
		}
		// A separate instance keeps the nested load's error apart, and its parseSchema loads the
		// imported file's own imports in turn.
		MispSchemaAccess access = new MispSchemaAccess();
		MispSchema imported = access.loadSchemaFromXml(location, schema.getDfsCharSet());
		if (imported == null) {
			im.setLoadResult("Import " + location + " was not loaded: " + access.getLastError() + MispSchema.CRLF);
			return;
		}
		String prefix = null;
		// Included types keep their names; an import's types take the prefix declared for its
		// namespace, or one added by addNamespaceAutoPrefix when there is none.
		if (!im.isIncludeFlg()) {
			MispSchemaNamespace ns = schema.findNamespaceByUri(im.getUri());
			prefix = (ns != null) ? ns.getPrefix() : schema.addNamespaceAutoPrefix(im.getUri()).getPrefix();
		}
		Object[] cts = imported.getComplexTypeArray(true, false);
		for (int cnt = 0; cnt < cts.length; cnt++) {
			MispSchemaComplexType ct = schema.addComplexType(im);
			((MispSchemaComplexType) cts[cnt]).copyToWithoutRef(ct);
			ct.setFilePath(location);
			if (prefix != null) {
				ct.setPrefixAll(prefix);
			}
		}
		// An empty load result marks success; each failure above leaves a message ending in CRLF.
		im.setLoadResult("");
		log.debug("Import loaded:" + location);
	}

	/**
	 * The XML declaration names xmlEncoding, while outputCharSet decides the bytes and falls back
	 * to the platform default when empty; the two need to name the same charset for the file to
	 * read back. Closing the writer also closes os.
	 */
	public boolean saveSchemaToXml(MispSchema schema, OutputStream os, String outputCharSet, String xmlEncoding) {
		try {
			clearError();
			OutputStreamWriter osw = (outputCharSet != null && outputCharSet.length() > 0)
					? new OutputStreamWriter(os, outputCharSet) : new OutputStreamWriter(os);
			osw.write("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>\n");
			outputXml(schema, osw, "");
			osw.flush();
			osw.close();
			return true;
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return false;
		}
	}

	/**
	 * Writes the schema as an xsd:schema element, each line starting with indent. Only internal
	 * complex types are written; imported ones stay in their own files.
	 */
	public static void outputXml(MispSchema schema, Writer w, String indent) throws java.io.IOException {
		w.write(indent + "<xsd:schema");
		// Declared namespaces come first; xsd and misp are added only when no declared namespace
		// uses those prefixes, because the markup below writes xsd: and misp: names.
		for (int cnt = 0; cnt < schema.getNamespaceSize(); cnt++) {
			MispSchemaNamespace ns = schema.getNamespace(cnt);
			w.write(" xmlns:" + ns.getPrefix() + "=\"" + esc(ns.getUri()) + "\"");
		}
		if (!schema.existsNamespacePrefix("xsd")) {
			w.write(" xmlns:xsd=\"" + XSD_NS + "\"");
		}
		if (!schema.existsNamespacePrefix("misp")) {
			w.write(" xmlns:misp=\"" + MISP_NS + "\"");
		}
		w.write(" id=\"" + esc(schema.getId()) + "\" targetNamespace=\"" + esc(schema.getTargetNamespace())
				+ "\" elementFormDefault=\"qualified\">\n");
		String in1 = indent + "  ";
		if (schema.getAnnotation().length() > 0) {
			w.write(in1 + "<xsd:annotation><xsd:documentation>" + esc(schema.getAnnotation())
					+ "</xsd:documentation></xsd:annotation>\n");
		}
		for (int cnt = 0; cnt < schema.getImportSize(); cnt++) {
			MispSchemaImport im = schema.getImport(cnt);
			if (im.isIncludeFlg()) {
				w.write(in1 + "<xsd:include schemaLocation=\"" + esc(im.getLocation()) + "\"/>\n");
			} else {
				w.write(in1 + "<xsd:import namespace=\"" + esc(im.getUri()) + "\" schemaLocation=\""
						+ esc(im.getLocation()) + "\"/>\n");
			}
		}
		for (int cnt = 0; cnt < schema.getRootElementSize(); cnt++) {
			writeElement(w, in1, schema.getRootElement(cnt));
		}
		for (int cnt = 0; cnt < schema.getRootAttributeSize(); cnt++) {
			writeAttribute(w, in1, schema.getRootAttribute(cnt));
		}
		Object[] cts = schema.getComplexTypeArray(true, false);
		for (int cnt = 0; cnt < cts.length; cnt++) {
			MispSchemaComplexType ct = (MispSchemaComplexType) cts[cnt];
			w.write(in1 + "<xsd:complexType name=\"" + MispSchema.getLocalName(ct.getName()) + "\">\n");
			String in2 = in1 + "  ";
			// With an extension base, the sequence sits inside complexContent and extension and
			// in2 grows by four spaces: for an empty indent, complexContent is at four spaces,
			// extension at six and sequence at eight, and the closing tags use the same depths.
			boolean ext = ct.getExtension().length() > 0;
			if (ext) {
				w.write(in2 + "<xsd:complexContent>\n" + in2 + "  <xsd:extension base=\"" + ct.getExtension() + "\">\n");
				in2 += "    ";
			}
			// A sequence is written even when the type has no elements, and the attributes follow
			// it.
			w.write(in2 + "<xsd:sequence>\n");
			for (int cntj = 0; cntj < ct.getElementSize(); cntj++) {
				writeElement(w, in2 + "  ", ct.getElement(cntj));
			}
			w.write(in2 + "</xsd:sequence>\n");
			for (int cntj = 0; cntj < ct.getAttributeSize(); cntj++) {
				writeAttribute(w, in2, ct.getAttribute(cntj));
			}
			if (ext) {
				w.write(in1 + "    </xsd:extension>\n" + in1 + "  </xsd:complexContent>\n");
			}
			w.write(in1 + "</xsd:complexType>\n");
		}
		w.write(indent + "</xsd:schema>\n");
	}

	private static void writeElement(Writer w, String indent, MispSchemaElement em) throws java.io.IOException {
		w.write(indent + "<xsd:element");
		// A reference writes only ref, while a named element writes its name and getXsdType.
		// Occurrence bounds of 1, the XML Schema default, are left out, and root elements never
		// get them.
		if (em.flgRef) {
			w.write(" ref=\"" + em.name + "\"");
		} else {
			w.write(" name=\"" + em.getName() + "\" type=\"" + em.getXsdType() + "\"");
		}
		if (!em.flgRoot && !em.minOccurs.equals("1")) {
			w.write(" minOccurs=\"" + em.minOccurs + "\"");
		}
		if (!em.flgRoot && !em.maxOccurs.equals("1")) {
			w.write(" maxOccurs=\"" + em.maxOccurs + "\"");
		}
		w.write((em.indexedFlg ? " misp:indexed=\"true\"" : "") + "/>\n");
	}

	private static void writeAttribute(Writer w, String indent, MispSchemaAttribute attr) throws java.io.IOException {
		w.write(indent + "<xsd:attribute");
		if (attr.flgRef) {
			w.write(" ref=\"" + attr.name + "\"");
		} else {
			w.write(" name=\"" + attr.getName() + "\" type=\"" + attr.getType() + "\"");
		}
		w.write((attr.indexedFlg ? " misp:indexed=\"true\"" : "") + "/>\n");
	}

	private static String esc(String val) {
		return MispSchemaCxAccess.escapeXmlString(val);
	}
}
