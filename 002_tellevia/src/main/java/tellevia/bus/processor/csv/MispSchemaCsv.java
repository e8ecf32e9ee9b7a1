/*
 * Reads and writes a schema description as a line-oriented CSV. Loading runs through three
 * overloads (file name, stream, reader), and each clears the error state first. It then dispatches
 * every non-comment line on its first column. A non-empty first column becomes the current header,
 * and rows with an empty first column are sub-rows attached to the last ElementType or Import
 * added. After a load with no error, plain type names are mapped to prefixed XML schema types.
 * Saving writes the same layout through an inner writer, and failures surface as null or false
 * plus a message from getLastError.
 */
package tellevia.bus.processor.csv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchema.MispSchemaImport;
import tellevia.bus.processor.csv.MispSchema.MispSchemaNamespace;

public class MispSchemaCsv {

	public static final String DFT_FILE_EXT = "dfs";
	public static final char DFT_COMMENT = '#';
	public static final char DFT_SEPARATOR = ',';
	public static final char DFT_PARENTHESIS = '"';

	/**
	 * When true, saves start with a row whose first quoted column is #TelleVia; on load that row
	 * is skipped by the '#' header check, because its first character is the quote, not the
	 * comment char.
	 */
	private boolean outputVersion = true;

	private static Log log = LogFactory.getLog(MispSchemaCsv.class);

	private static final String CSV_HDR_ID = "ID";
	private static final String CSV_HDR_ANNOTATION = "Annotation";
	private static final String CSV_HDR_NS = "Namespace";
	private static final String CSV_HDR_TNS = "TargetNamespace";
	private static final String CSV_HDR_IMPORT = "Import";
	private static final String CSV_HDR_IMPORT_LOCATION = "location";
	private static final String CSV_HDR_FT = "FeatureType";
	private static final String CSV_HDR_ET = "ElementType";
	private static final String CSV_HDR_ET_EXT = "extension";
	private static final String CSV_HDR_ET_ATTR = "attribute";
	private static final String CSV_HDR_ET_EL = "element";

	/**
	 * Columns per row: plain type name, replacement type, namespace prefix, namespace URI. For
	 * example, an attribute of type "string" becomes "xsd:string", and the xsd prefix is declared
	 * with the XML Schema URI if the schema lacks it.
	 */
	private String[][] tblConvertDataType = {
			{"string", "xsd:string", "xsd", "http://www.w3.org/2001/XMLSchema"},
			{"integer", "xsd:integer", "xsd", "http://www.w3.org/2001/XMLSchema"},
			{"float", "xsd:float", "xsd", "http://www.w3.org/2001/XMLSchema"},
			{"TimePositionType", "gml:TimePositionType", "gml", "http://www.opengis.net/gml"},
			{"geometryPropertyType", "gml:GeometryPropertyType", "gml", "http://www.opengis.net/gml"}
	};

	// current error
	private boolean hasError = false;
	/**
	 * Stays -1 for errors not tied to a CSV line (exceptions, I/O), so getLastError leaves out the
	 * line number.
	 */
	private int errorLine = -1;
	private String errorMsg = "";

	/**
	 * The file stream is closed in the finally even when parsing fails; an exception while opening
	 * the file is recorded with line -1 and gives null.
	 */
	public MispSchema loadSchemaFromCsv(String fileName, String inputCharSet, char separator, char parenthesis, char comment) {
		try {
			clearError();
			InputStream fis = new FileInputStream(fileName);
			try {
				return loadSchemaFromCsv(fis, inputCharSet, separator, parenthesis, comment);
			} finally {
				fis.close();
			}
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return null;
		}
	}

	/**
	 * A null or empty charset falls back to the platform default encoding.
	 */
	public MispSchema loadSchemaFromCsv(InputStream is, String inputCharSet, char separator, char parenthesis, char comment) {
		try {
			clearError();
			InputStreamReader isr = null;
			if (inputCharSet != null && inputCharSet.length() > 0) {
				isr = new InputStreamReader(is, inputCharSet);
			}
			else {
				isr = new InputStreamReader(is);
			}
			return loadSchemaFromCsv(isr, separator, parenthesis, comment);
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the filled schema only when no error was recorded; the first failed check records
	 * its line and breaks out of the loop, and the partial schema is dropped.
	 */
	public MispSchema loadSchemaFromCsv(InputStreamReader isr, char separator, char parenthesis, char comment) {

		try {
			clearError();
			BufferedReader brd = new BufferedReader(isr);

			MispSchema schema = new MispSchema();

			String line = brd.readLine();

			// remove BOM
			if (line.length() > 0 && line.charAt(0) == '\ufeff') {
				line = line.substring(1);
			}

			// Counts every physical line from 1, including comment and blank lines, so reported
			// line numbers match the file.
			int rowCount = 1;
			// Remembers the last non-empty header so that sub-rows know whether they extend an
			// ElementType or an Import.
			String currHeader = "";
			while(line != null) {
				// Only a comment char in the very first position is caught here; a quoted first
				// column starting with '#' is handled further down.
				if (line.length() > 0 && line.charAt(0) == comment) {
					// nop
				}
				else {
					// getColumns returns null only when splitting throws.
					String[] items = getColumns(line, separator, parenthesis);
					if (items == null) {
						setLastError(rowCount, "CSV Format error");
						break;
					}

					String header = getColumnVal(items, 0);
					// A blank line splits into one empty column, so both header and sub-header are
					// empty and the line is ignored.
					if (header.length() == 0) {
						String subHeader = getColumnVal(items, 1);
						if (subHeader.length() > 0) {
							if (currHeader.equals(CSV_HDR_ET)) {
								// currHeader is ElementType only after an ElementType row has
								// added a complex type without error, so this index is at least 0.
								MispSchemaComplexType ct = schema.getComplexType(schema.getComplexTypeSize() - 1);
								if (subHeader.equals(CSV_HDR_ET_EXT)) {
									ct.setExtension( getColumnVal(items, 2) );
									if (ct.getExtension().length() <= 0) {
										setLastError(rowCount, CSV_HDR_ET + " " + CSV_HDR_ET_EXT + " isn't set");
										break;
									}
									log.debug("ElementType extension:" + ct.getExtension() );
								}
								else if (subHeader.equals(CSV_HDR_ET_ATTR)) {
									MispSchemaAttribute attr = ct.addAttribute(-1);
									attr.setName( getColumnVal(items, 2) );
									attr.setType( getColumnVal(items, 3) );
									// The indexed flag is true only for the exact trimmed text
									// "true"; "TRUE" or "yes" give false.
									attr.setIndexedFlg( getColumnVal(items, 4).equals("true") );
									if (attr.getName().length() <= 0) {
										setLastError(rowCount, CSV_HDR_ET + " " + CSV_HDR_ET_ATTR + " name isn't set");
										break;
									}
									if (attr.getType().length() <= 0) {
										setLastError(rowCount, CSV_HDR_ET + " " + CSV_HDR_ET_ATTR + " type isn't set");
										break;
									}
									log.debug("ElementType attribute:" + attr.getName() + "/" + attr.getType() );
								}
								else if (subHeader.equals(CSV_HDR_ET_EL)) {
									MispSchemaElement em = ct.addElement(-1);
									em.setName( getColumnVal(items, 2) );
									em.setType( getColumnVal(items, 3) );
									em.setIndexedFlg( getColumnVal(items, 4).equals("true") );
									// minOccurs and maxOccurs are set only when their columns are
									// present and non-empty; otherwise the element keeps whatever
									// it already holds.
									String temp = getColumnVal(items, 5);
									if (temp.length() > 0) {
										em.setMinOccurs(temp);
									}
									temp = getColumnVal(items, 6);
									if (temp.length() > 0) {
										em.setMaxOccurs(temp);
									}
									if (em.getName().length() <= 0) {
										setLastError(rowCount, CSV_HDR_ET + " " + CSV_HDR_ET_EL + " name isn't set");
										break;
									}
									if (em.getType().length() <= 0) {
										setLastError(rowCount, CSV_HDR_ET + " " + CSV_HDR_ET_EL + " type isn't set");
										break;
									}
									log.debug("ElementType element:" + em.getName() + "/" + em.getType() );
								}
								else {
									log.warn("Unknown subheader at Line" + rowCount + ":" + subHeader );
								}
							}
							else if (currHeader.equals(CSV_HDR_IMPORT) && subHeader.equals(CSV_HDR_IMPORT_LOCATION)) {
								MispSchemaImport im = schema.getImport(schema.getImportSize() - 1);
								im.setLocation( getColumnVal(items, 2) );
								if (im.getLocation().length() <= 0) {
									setLastError(rowCount, CSV_HDR_IMPORT + " " + CSV_HDR_IMPORT_LOCATION + " isn't set");
									break;
								}
								log.debug("Import location:" + im.getLocation() );
							}
							else {
								log.warn("Unknown subheader at Line" + rowCount + ":" + subHeader );
							}
						}
					}
					else if (header.equals(CSV_HDR_ID)) {
						schema.setId( getColumnVal(items, 1) );
						if (schema.getId().length() <= 0) {
							setLastError(rowCount, header + " isn't set");
							break;
						}
						log.debug("ID:" + schema.getId());
					}
					else if (header.equals(CSV_HDR_ANNOTATION)) {
						// Turns the \r and \n escapes written by escapeCrLf back into real line
						// breaks.
						schema.setAnnotation( descapeCrLf(getColumnVal(items, 1)) );
					}
					else if (header.equals(CSV_HDR_NS)) {
						MispSchemaNamespace ns = schema.addNamespace();
						ns.setPrefix( getColumnVal(items, 1) );
						ns.setUri( getColumnVal(items, 2) );
						if (ns.getPrefix().length() <= 0) {
							setLastError(rowCount, CSV_HDR_NS + " prefix isn't set");
							break;
						}
						if (ns.getUri().length() <= 0) {
							setLastError(rowCount, CSV_HDR_NS + " uri isn't set");
							break;
						}
						log.debug("Namespace:" + ns.getPrefix() + "/" + ns.getUri());
					}
					else if (header.equals(CSV_HDR_TNS)) {
						schema.setTargetNamespace( getColumnVal(items, 1) );
						if (schema.getTargetNamespace().length() <= 0) {
							setLastError(rowCount, header + " isn't set");
							break;
						}
					}
					else if (header.equals(CSV_HDR_IMPORT)) {
						MispSchemaImport im = schema.addImport();
						im.setUri( getColumnVal(items, 1) );
						if (im.getUri().length() <= 0) {
							setLastError(rowCount, CSV_HDR_IMPORT + " uri isn't set");
							break;
						}
						log.debug("Import:" + im.getUri());
					}
					else if (header.equals(CSV_HDR_FT)) {
						schema.getFeatureElement().setName( getColumnVal(items, 1) );
						schema.getFeatureElement().setType( getColumnVal(items, 2) );
						if (schema.getFeatureElement().getName().length() <= 0) {
							setLastError(rowCount, CSV_HDR_FT + " name isn't set");
							break;
						}
						if (schema.getFeatureElement().getType().length() <= 0) {
							setLastError(rowCount, CSV_HDR_FT + " type isn't set");
							break;
						}
						log.debug("FeatureType:" + schema.getFeatureElement().getName() + "/" + schema.getFeatureElement().getType() );
					}
					else if (header.equals(CSV_HDR_ET)) {
						MispSchemaComplexType ct = schema.addComplexType();
						ct.setName( getColumnVal(items, 1) );
						if (ct.getName().length() <= 0) {
							setLastError(rowCount, CSV_HDR_ET + " name isn't set");
							break;
						}
						log.debug("ElementType:" + ct.getName());
					}
					else if (header.charAt(0) == '#') {
						header = "";	// as comment
					}
					else {
						log.warn("Unknown header at Line" + rowCount + ":" + header );
					}
					// Unknown headers also become currHeader. Sub-rows after them are warned about
					// instead of being attached to an earlier ElementType.
					if (header.length() > 0) {
						currHeader = header;
					}
				}

				line = brd.readLine();
				rowCount ++;
			}

			brd.close();

			if (!hasError) {
				// Type mapping runs only on a successful load, after all namespaces from the file
				// are known.
				convertVersion(schema);
				return schema;
			}

			return null;
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return null;
		}
		finally {
			try {
				// Closes the reader on every path, including after an exception.
				isr.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Handles only attributes and elements; anything else is ignored. An exact match on the plain
	 * name replaces the type and declares the table's prefix if missing. An existing prefix keeps
	 * its own URI. "TimePositionType" becomes "gml:TimePositionType", while "xsd:string" matches
	 * no row and is left as is.
	 */
	private void convertDataType(MispSchema schema, Object obj) {
		String type;
		int cnt;
		if (obj instanceof MispSchemaAttribute) {
			type = ((MispSchemaAttribute) obj).getType();
		}
		else if (obj instanceof MispSchemaElement) {
			type = ((MispSchemaElement) obj).getType();
		}
		else {
			return;
		}
		for(cnt = 0; cnt < tblConvertDataType.length; cnt ++) {
			// type still holds the original name, so a replaced type cannot match a later table
			// row.
			if (type.equals(tblConvertDataType[cnt][0])) {
				String newType = tblConvertDataType[cnt][1];
				MispSchemaNamespace ns = schema.findNamespaceByPrefix(tblConvertDataType[cnt][2]);
				if (ns == null) {
					ns = schema.addNamespace();
					ns.setPrefix(tblConvertDataType[cnt][2]);
					ns.setUri(tblConvertDataType[cnt][3]);
				}
				if (obj instanceof MispSchemaAttribute) {
					((MispSchemaAttribute) obj).setType(newType);
				}
				else if (obj instanceof MispSchemaElement) {
					((MispSchemaElement) obj).setType(newType);
				}
			}
		}
	}

	/**
	 * Only attributes and elements of complex types are mapped; the feature element keeps the type
	 * it was read with.
	 */
	private void convertVersion(MispSchema schema) {

		int cnti, cntj;
		for(cnti = 0; cnti < schema.getComplexTypeSize(); cnti ++) {
			MispSchemaComplexType ct = schema.getComplexType(cnti);
			for(cntj = 0; cntj < ct.getAttributeSize(); cntj ++) {
				MispSchemaAttribute attr = ct.getAttribute(cntj);
				convertDataType(schema, attr);
			}
			for(cntj = 0; cntj < ct.getElementSize(); cntj ++) {
				MispSchemaElement em = ct.getElement(cntj);
				convertDataType(schema, em);
			}
		}
	}

	protected String getLastError() {
		if (hasError) {
			if (errorLine > 0) {
				return "Error at line " + errorLine + ":" + errorMsg;
			}
			else {
				return "Error:" + errorMsg;
			}
		}
		else {
			return "";
		}
	}

	protected void clearError() {
		hasError = false;
		errorLine = -1;
		errorMsg = "";
	}

	protected void setLastError(int line, String msg) {
		// Each call overwrites the previous error, so only the latest one is reported.
		hasError = true;
		errorLine = line;
		errorMsg = msg;

		log.error(getLastError());
	}

	//
	// static libraries
	//

	protected static String[] getColumns(String line, char separator, char parenthesis) {
		// Splits one line into untrimmed columns, unquoting quoted ones; any exception during
		// splitting is logged and turned into null.
		try {
			StringBuffer buffer = new StringBuffer(line);
			List columnList = new ArrayList();
			splitLine(buffer, separator, parenthesis, 0, columnList);
			return (String[])columnList.toArray(new String[0]);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the index of the separator that ends the field beginning at startOffset, searching
	 * from curOffset, or -1 when the field runs to the end of the line.
	 */
	private static int csvLineIndexOf(StringBuffer buffer, char separator, char parenthesis, int startOffset, int curOffset) {
		String str = String.valueOf(separator);
		int curPos = buffer.indexOf(str, curOffset);
		if (curPos == -1) {
			return -1;
		}
		// A field that starts with the parenthesis char only ends at a separator directly preceded
		// by an odd run of that char after the opening one (a doubled char is a literal one). For
		// example, in "a,b",c the comma at 2 is skipped and the one at 5 is returned, so the field
		// is a,b. An unclosed quote runs to the end of the line.
		if (buffer.charAt(startOffset) != parenthesis) {
			return curPos;
		}
		// Counts the quote chars directly before the candidate separator, without the opening one.
		// In "a""",c the run at indexes 4, 3 and 2 is 3, which is odd, so the comma at 5 ends the
		// field.
		int run = 0;
		while (curPos - 1 - run > startOffset && buffer.charAt(curPos - 1 - run) == parenthesis) {
			run++;
		}
		// When the separator directly follows the opening quote, the field is that single quote
		// char.
		if (run % 2 == 1 || curPos - 1 == startOffset) {
			return curPos;
		}
		return csvLineIndexOf(buffer, separator, parenthesis, startOffset, curPos+1);
	}

	/**
	 * Appends one column per recursive call, so the recursion depth equals the column count. For
	 * example, ID,x gives ["ID","x"] and a, gives ["a",""].
	 */
	private static void splitLine(StringBuffer buffer, char separator, char parenthesis, int offset, List columnList) {
		int curPos = csvLineIndexOf(buffer, separator, parenthesis, offset, offset);
		if (curPos == -1) {
			// This is the last column. A value wrapped in quotes loses them and has doubled quotes
			// collapsed, so "a""" becomes a"; an unclosed quote is kept verbatim.
			String data = buffer.substring(offset, buffer.length());
			if (data.length() > 0 && data.charAt(0) == parenthesis && data.charAt(data.length()-1) == parenthesis) {
				columnList.add(data.substring(1, data.length() - 1).replace("" + parenthesis + parenthesis, "" + parenthesis));
			}
			else {
				columnList.add(data);
			}
			return;
		}

		// offset equal to curPos means two adjacent separators, which yields an empty column.
		if (offset < curPos) {
			String data = buffer.substring(offset, curPos);
			if (data.length() > 0 && data.charAt(0) == parenthesis && data.charAt(data.length()-1) == parenthesis) {
				// A field made of just one quote char yields an empty column.
				if (data.length() > 1) {
					columnList.add(data.substring(1, data.length() - 1).replace("" + parenthesis + parenthesis, "" + parenthesis));
				}
				else {
					columnList.add("");
				}
			}
			else {
				columnList.add(data);
			}
		}
		else {
			columnList.add("");
		}
		splitLine(buffer, separator, parenthesis, curPos + 1, columnList);
	}

	private String getColumnVal(String[] columns, int index) {
		// Absent columns read as an empty string, so the callers' length checks reject them with a
		// "isn't set" message.
		if (columns.length > index) {
			return columns[index].trim();
		}
		return "";
	}

	/**
	 * The file stream is closed in the finally, whether or not writing succeeded.
	 */
	public boolean saveSchemaToCsv(MispSchema schema, String fileName, String outputCharSet, char separator, char parenthesis, char comment) {
		try {
			clearError();
			OutputStream fos = new FileOutputStream(fileName);
			try {
				return saveSchemaToCsv(schema, fos, outputCharSet, separator, parenthesis, comment);
			} finally {
				fos.close();
			}
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return false;
		}
	}

	public boolean saveSchemaToCsv(MispSchema schema, OutputStream os, String outputCharSet, char separator, char parenthesis, char comment) {
		try {
			clearError();
			OutputStreamWriter osw;
			// platform default encoding unless a charset is given
			if (outputCharSet != null && outputCharSet.length() > 0) {
				osw = new OutputStreamWriter(os, outputCharSet);
			}
			else {
				osw = new OutputStreamWriter(os);
			}
			return saveSchemaToCsv(schema, osw, separator, parenthesis, comment);
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return false;
		}
	}

	/**
	 * Every column is quoted. flgFirst tracks whether the current row has a column yet, so
	 * separators go only between columns.
	 */
	private class CsvWriter {
		OutputStreamWriter osw;
		char separator;
		char parenthesis;
		char comment;

		boolean flgFirst = true;

		private String makeCsvString(String val, char parenthesis) {
			// Doubles each quote char, so a"b is written as "a""b", which the loader's unquoting
			// reverses.
			val = val.replaceAll("" + parenthesis, "" + parenthesis + parenthesis);
			return parenthesis + val + parenthesis;
		}

		CsvWriter(OutputStreamWriter osw, char separator, char parenthesis, char comment) {
			this.osw = osw;
			this.separator = separator;
			this.parenthesis = parenthesis;
			this.comment = comment;
		}

		public void outputColumn(String val) throws IOException {
			osw.write((flgFirst ? "" : "" + separator) + makeCsvString(val, parenthesis));
			flgFirst = false;
		}

		public void nextLine() throws IOException {
			// Rows always end with a bare \n, whatever the platform.
			osw.write("\n");
			flgFirst = true;
		}
	}
	
	/**
	 * Writes rows in the order the loader expects: ID, Annotation, namespaces, target namespace,
	 * imports with an optional location sub-row, feature type, then each element type with its
	 * extension, attribute and element sub-rows.
	 */
	public boolean saveSchemaToCsv(MispSchema schema, OutputStreamWriter osw, char separator, char parenthesis, char comment) {
		try {
			clearError();

			CsvWriter writer = new CsvWriter(osw, separator, parenthesis, comment);
			if (outputVersion) {
				writer.outputColumn("#TelleVia");
				writer.outputColumn("format=SchemaCSV");
				writer.outputColumn("version=0.0");
				writer.nextLine();
			}
			writer.outputColumn(CSV_HDR_ID);
			writer.outputColumn(schema.getId());
			writer.nextLine();
			writer.outputColumn(CSV_HDR_ANNOTATION);
			writer.outputColumn(escapeCrLf(schema.getAnnotation()));
			writer.nextLine();
			// The misp namespace row is written when no namespace has exactly that prefix and URI.
			// It goes only to the output; the schema object is not changed.
			boolean hasMisp = false;
			for(int cnt=0; cnt < schema.getNamespaceSize(); cnt++) {
				MispSchemaNamespace ns = schema.getNamespace(cnt);
				writer.outputColumn(CSV_HDR_NS);
				writer.outputColumn(ns.getPrefix());
				writer.outputColumn(ns.getUri());
				writer.nextLine();
				if (ns.getPrefix().equals("misp") && ns.getUri().equals("http://www.infosharp.org/misp")) {
					hasMisp = true;
				}
			}
			if (!hasMisp) {
				writer.outputColumn(CSV_HDR_NS);
				writer.outputColumn("misp");
				writer.outputColumn("http://www.infosharp.org/misp");
				writer.nextLine();
			}
			writer.outputColumn(CSV_HDR_TNS);
			writer.outputColumn(schema.getTargetNamespace());
			writer.nextLine();
			for(int cnt=0; cnt < schema.getImportSize(); cnt++) {
				MispSchemaImport im = schema.getImport(cnt);
				writer.outputColumn(CSV_HDR_IMPORT);
				writer.outputColumn(im.getUri());
				// The location sub-row is written only when non-empty, since the loader rejects an
				// empty location.
				if (im.getLocation().length() > 0) {
					writer.nextLine();
					writer.outputColumn("");
					writer.outputColumn(CSV_HDR_IMPORT_LOCATION);
					writer.outputColumn(im.getLocation());
				}
				writer.nextLine();
			}
			MispSchemaElement ft = schema.getFeatureElement();
			writer.outputColumn(CSV_HDR_FT);
			writer.outputColumn(ft.getName());
			writer.outputColumn(ft.getType());
			writer.nextLine();
			for(int cnt=0; cnt < schema.getComplexTypeSize(); cnt++) {
				MispSchemaComplexType ct = schema.getComplexType(cnt);
				writer.outputColumn(CSV_HDR_ET);
				writer.outputColumn(ct.getName());
				writer.nextLine();
				if (ct.getExtension().length() > 0) {
					writer.outputColumn("");
					writer.outputColumn(CSV_HDR_ET_EXT);
					writer.outputColumn(ct.getExtension());
					writer.nextLine();
				}
				for(int cntj=0; cntj < ct.getAttributeSize(); cntj++) {
					MispSchemaAttribute attr = ct.getAttribute(cntj);
					writer.outputColumn("");
					writer.outputColumn(CSV_HDR_ET_ATTR);
					writer.outputColumn(attr.getName());
					writer.outputColumn(attr.getType());
					writer.outputColumn(attr.isIndexedFlg() ? "true" : "false");
					writer.nextLine();
				}
				for(int cntj=0; cntj < ct.getElementSize(); cntj++) {
					MispSchemaElement em = ct.getElement(cntj);
					writer.outputColumn("");
					writer.outputColumn(CSV_HDR_ET_EL);
					writer.outputColumn(em.getName());
					writer.outputColumn(em.getType());
					writer.outputColumn(em.isIndexedFlg() ? "true" : "false");
					// Written even when empty; the loader then leaves the element's occurrence
					// values untouched.
					writer.outputColumn(em.getMinOccurs());
					writer.outputColumn(em.getMaxOccurs());
					writer.nextLine();
				}
			}
			osw.flush();
			// Closes the caller's writer. In the file overload, the underlying stream is closed
			// again by its finally.
			osw.close();

			return true;
		}
		catch (Exception e) {
			setLastError(-1, e.getMessage());
			return false;
		}
	}

	private String escapeCrLf(String val) {
		// Backslashes are doubled first so that existing ones cannot be mistaken for the escapes
		// added next. A literal backslash-n becomes \\n, while a real newline becomes backslash-n.
		val = val.replaceAll("\\\\", "\\\\\\\\");
		val = val.replaceAll("\\r", "\\\\r");
		val = val.replaceAll("\\n", "\\\\n");
		return val;
	}

	/**
	 * After a backslash, r and n become CR and LF and any other char is kept as is, so \\ gives
	 * one backslash. For example, a\\nb decodes to a\nb as literal characters, and a trailing lone
	 * backslash is dropped.
	 */
	private String descapeCrLf(String val) {
		String temp = "";
		boolean flgEscape = false;
		for (int cnt = 0; cnt < val.length(); cnt ++) {
			char chr = val.charAt(cnt);
			if (flgEscape) {
				if (chr == 'r') {
					temp += "\r";
				}
				else if (chr == 'n') {
					temp += "\n";
				}
				else {
					temp += chr;
				}
				flgEscape = false;
			}
			else {
				flgEscape = (chr == '\\');
				if (!flgEscape) {
					temp += chr;
				}
			}
		}
		return temp;
	}

	public boolean isOutputVersion() {
		return outputVersion;
	}

	public void setOutputVersion(boolean outputVersion) {
		// Takes effect only on later saves; loading reads the version row either way.
		this.outputVersion = outputVersion;
	}

}
