/*
 * Runs XslTrans, Xsd2Dfs and Csv2Schema through Launcher.run and runWithStdin on files in a
 * temporary folder, checking exit codes, written files and the error text in Launcher.err. The
 * round-trip test converts the stock schema to CSV, back to XSD and to CSV again, and compares the
 * two CSVs line by line after sorting.
 */
package tellevia.main;

import static application.startup.Launcher.TEST_DATA;
import static application.startup.Launcher.run;
import static application.startup.Launcher.runWithStdin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import application.startup.Launcher;

/** XslTrans, Xsd2Dfs and Csv2Schema, started as bin/tellevia starts them. */
public class SchemaCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Sorting the lines makes the comparison ignore row order, since only the set of CSV rows has
	 * to match.
	 */
	private String sortedLines(File file) throws Exception {
		String[] lines = read(file).split("\n");
		Arrays.sort(lines);
		return String.join("\n", lines);
	}

	@Test
	public void xslTransFromFileAndStdin() throws Exception {
		File xsl = tmp.newFile("count.xsl");
		Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><n><xsl:value-of select='count(//item)'/></n></xsl:template></xsl:stylesheet>").getBytes());
		File xml = tmp.newFile("in.xml");
		Files.write(xml.toPath(), "<r><item/><item/></r>".getBytes());
		File out = new File(tmp.getRoot(), "out.xml");

		assertEquals(0, run("XslTrans", "-xslt", xsl.getPath(), "-in", xml.getPath(), "-out", out.getPath()));
		assertTrue(read(out).contains("<n>2</n>"));
		assertEquals(0, runWithStdin("<r><item/></r>", "XslTrans", "-xslt", xsl.getPath(), "-out", out.getPath()));
		assertTrue(read(out).contains("<n>1</n>"));
		// Given only -xslt, with no input file or standard input text, the command is expected to
		// exit with 1.
		assertEquals(1, run("XslTrans", "-xslt", xsl.getPath()));
	}

	@Test
	public void xsdToDfsAndBackGivesTheSameSchema() throws Exception {
		File csv = new File(tmp.getRoot(), "stock.csv");
		File xsd = new File(tmp.getRoot(), "stock.xsd");
		File csv2 = new File(tmp.getRoot(), "stock2.csv");
		assertEquals(0, run("Xsd2Dfs", TEST_DATA + "xsd/stock.xsd", csv.getPath()));
		// Checks the row for the stock element: empty first column, kind element, type
		// ex:StockType, false, and occurrences from 0 to unbounded.
		assertTrue(read(csv).contains("\"\",\"element\",\"stock\",\"ex:StockType\",\"false\",\"0\",\"unbounded\"\n"));
		assertEquals(0, run("Csv2Schema", "-in", csv.getPath(), "-out", xsd.getPath()));
		assertEquals(0, run("Xsd2Dfs", xsd.getPath(), csv2.getPath()));
		assertEquals(sortedLines(csv), sortedLines(csv2));

		// standard input, with the older unprefixed type names
		String old = read(csv).replace("\"xsd:string\"", "\"string\"").replace("\"xsd:integer\"", "\"integer\"");
		// Older unprefixed type names such as "string" and "integer", read from standard input,
		// must yield the same schema as the prefixed ones.
		assertEquals(0, runWithStdin(old, "Csv2Schema", "-out", xsd.getPath()));
		assertEquals(0, run("Xsd2Dfs", xsd.getPath(), csv2.getPath()));
		assertEquals(sortedLines(csv), sortedLines(csv2));
	}

	@Test
	public void dfsMistakeGivesItsLineAndExitCode1() throws Exception {
		assertEquals(1, run("Csv2Schema", "-in", TEST_DATA + "csv/missing-type.csv", "-out", tmp.newFile().getPath()));
		// The message names the CSV line, 17, where the element type is missing.
		assertTrue(Launcher.err, Launcher.err.contains("Error at line 17:ElementType element type isn't set"));
		// Xsd2Dfs given only the input schema and no output path is expected to exit with 1.
		assertEquals(1, run("Xsd2Dfs", TEST_DATA + "xsd/stock.xsd"));
	}
}
