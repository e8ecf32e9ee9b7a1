/*
 * Loads csv/place.cfg.xml through MispSchemaCxAccess and checks how column XPaths resolve. It also
 * checks that the three stylesheet generators return true, or false with a last error, and that a
 * saved configuration with characters needing escapes loads back. load reads the file again on
 * every call, so each test changes its own model.
 */
package tellevia.bus.processor.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CSV configuration model of CsvInsert and CsvGetFeature, on csv/place.cfg.xml. */
public class MispSchemaCxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MispSchemaCxAccess access = new MispSchemaCxAccess();

	MispSchemaCx load() {
		return access.loadSchemaCxFromXml("002_tellevia/src/test/resources/csv/place.cfg.xml", "UTF-8");
	}

	@Test
	public void aColumnXpathThroughAMissingTagDoesNotResolve() {
		// The column is added with -1 as position; setXpath resolves at once, which is why
		// getXpathType changes after each call.
		MispSchemaCx.MispSchemaCxColumn column = load().addCxColumn(-1);
		column.setXpath("name");
		assertEquals(MispSchemaCx.MispSchemaCxColumn.XPATH_INTERNAL, column.getXpathType());
		column.setXpath("missing/name");
		// A path through a tag that does not resolve gives XPATH_ERROR and leaves no reference.
		assertEquals(MispSchemaCx.MispSchemaCxColumn.XPATH_ERROR, column.getXpathType());
		assertNull(column.getXpathRef());
	}

	@Test
	public void stylesheetsReportSuccessAndFailure() throws Exception {
		MispSchemaCx cx = load();
		String file = new File(tmp.getRoot(), "x.xsl").getPath();
		// All three generators write to the same file path and report success by returning true.
		assertTrue(access.createXsltCsv2Xml(cx, file, "UTF-8", "UTF-8"));
		assertTrue(access.createXsltDeleteNullTag(cx, file, "UTF-8", "UTF-8"));
		assertTrue(access.createXsltXml2Csv(cx, file, "UTF-8", "UTF-8"));
		cx.addCxColumn(-1).setXpath("name[99999999999]");
		// After a column with this indexed XPath is added, createXsltCsv2Xml returns false instead
		// of throwing and keeps a message for getLastError.
		assertEquals(false, access.createXsltCsv2Xml(cx, file, "UTF-8", "UTF-8"));
		assertTrue(access.getLastError().length() > 0);
	}

	@Test
	public void savedConfigurationDeclaresTheStandardEncodingNameAndLoadsBack() throws Exception {
		MispSchemaCx cx = load();
		// The name holds quotes, an ampersand and angle brackets, which must be escaped on save
		// and restored on load.
		cx.getCxColumn(1).setName("a \"b\" & <c>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(access.saveSchemaCxToXml(cx, new OutputStreamWriter(out, "UTF-8")));
		assertTrue(out.toString("UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		File file = tmp.newFile();
		java.nio.file.Files.write(file.toPath(), out.toByteArray());
		assertEquals("a \"b\" & <c>", access.loadSchemaCxFromXml(file.getPath(), "UTF-8").getCxColumn(1).getName());
	}
}
