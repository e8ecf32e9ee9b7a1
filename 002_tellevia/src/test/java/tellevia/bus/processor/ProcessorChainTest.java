/*
 * Drives bus processors directly. Each test writes XML or CSV text to a temporary file and
 * attaches it as the payload of a StandardMessage with its own Properties and processor list. It
 * then calls send and reads the payload back as UTF-8. The class setup creates the work folder and
 * runs the XslTrans command once, so processor classes load after startup has set the system
 * properties. The tests check sub-XML extraction, tag sorting, console encoding, template choice
 * by XSLT type, CSV reading, per-message separators, and that failing processors release file
 * handles and work files.
 */
package tellevia.bus.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.csv.CSVSchemaReader;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.CsvConfigReader;
import tellevia.bus.processor.misp.CsvXsltGenerator;
import tellevia.bus.processor.misp.FeatureTypeFilter;
import tellevia.bus.processor.misp.GetSubXmlFilter;
import tellevia.bus.processor.misp.SortTagFilter;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;

/** The bus processors no command uses, each in a message chain as a caller builds it. */
public class ProcessorChainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void workFolder() {
		// Uses the folder named by system.work.path, or work relative to the current directory,
		// and creates it before any processor writes into it.
		new File(System.getProperty("system.work.path", "work")).mkdirs();
		// the processors take their defaults from the system properties when their class loads, as
		// after a command's start
		application.startup.Launcher.run("XslTrans");
	}

	/**
	 * Builds the message without sending it; the processors are appended in the order given, which
	 * is the order send runs them in.
	 */
	StandardMessage message(String xml, Properties properties, Processor... chain) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		StandardMessage message = new StandardMessage();
		StandardPayload payload = new StandardPayload();
		payload.attach(file);
		message.setPayload(payload);
		message.setProperties(properties);
		message.setProcessorList(new ArrayList());
		for (Processor processor : chain) {
			message.getProcessorList().add(processor);
		}
		return message;
	}

	/**
	 * Returns whatever payload the last processor left, decoded as UTF-8; try-with-resources
	 * closes the stream, so repeated calls hold no files open, which the descriptor count in the
	 * last test depends on.
	 */
	String send(String xml, Properties properties, Processor... chain) throws Exception {
		StandardMessage message = message(xml, properties, chain);
		message.send();
		try (java.io.InputStream in = ((StandardPayload) message.getPayload()).getFileInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void subXmlAndSortedTagsToTheConsole() throws Exception {
		String xml = "<r xmlns='urn:x'><rec><p_1><x>1</x></p_1><b>2</b><p_1><y>3</y></p_1><p_2><x>4</x></p_2></rec></r>";
		// SortTagFilter merges the two p_1 siblings into one p at the place of the first, keeps b
		// and p_2 where they are and drops the numeric suffixes; GetSubXmlFilter then returns the
		// element under r.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rec xmlns=\"urn:x\"><p><x>1</x><y>3</y></p><b>2</b><p><x>4</x></p></rec>",
				send(xml, new Properties(), new SortTagFilter("urn:x", "r"), new GetSubXmlFilter("urn:x", "r", false)));
		// With the name rec and the flag true, the output is rec itself with its content.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rec xmlns=\"urn:x\"><b>2</b></rec>",
				send("<r xmlns='urn:x'><rec><b>2</b></rec></r>", new Properties(), new GetSubXmlFilter("urn:x", "rec", true)));

		Properties properties = new Properties();
		properties.setProperty(ConsoleWriter.PROPS_INPUT_ENCODING, "UTF-8");
		properties.setProperty(ConsoleWriter.PROPS_OUTPUT_ENCODING, "Shift_JIS");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// ConsoleWriter reads the payload as UTF-8 and prints it in Shift_JIS, so the captured
			// bytes must be decoded as Shift_JIS to match the original text.
			send("<t>東京</t>", properties, new ConsoleWriter());
		} finally {
			System.setOut(out);
		}
		assertEquals("<t>東京</t>", buffer.toString("Shift_JIS"));
	}

	@Test
	public void csvConfigReaderAndCsvXsltGeneratorRunTheTemplateOfTheType() throws Exception {
		File getfeature = tmp.newFile();
		Files.write(getfeature.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><getfeature><xsl:value-of select='/c'/></getfeature></xsl:template></xsl:stylesheet>").getBytes());
		File insert = tmp.newFile();
		Files.write(insert.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><insert/></xsl:template></xsl:stylesheet>").getBytes());
		// Both processors go through the same cases: with no XSLT type the send throws, and once a
		// type is set it picks which of the two template files runs over the payload.
		for (Processor processor : new Processor[] {new CsvConfigReader(), new CsvXsltGenerator()}) {
			Properties properties = new Properties();
			properties.setProperty(CsvXsltGenerator.PROPS_OUTPUT_ENCODING, "UTF-8");
			properties.setProperty(CsvXsltGenerator.PROPS_XSLT_GETFEATURE_CSV_TEMPLATE, getfeature.getPath());
			properties.setProperty(CsvXsltGenerator.PROPS_XSLT_INSERT_CSV_TEMPLATE, insert.getPath());
			try {
				send("<c>cfg</c>", properties, processor);
				fail("no type");
			} catch (ProcessorException e) {
				assertEquals("a XSLT type is unknown.", e.getMessage());
			}
			properties.setProperty(CsvXsltGenerator.PROPS_XSLT_TYPE, CsvXsltGenerator.VALUE_XSLT_TYPE_GETFEATURE);
			String result = send("<c>cfg</c>", properties, processor);
			// The getfeature template copies the text of /c, so cfg must appear inside getfeature
			// right after the XML declaration.
			assertTrue(result, result.contains("?><getfeature>cfg</getfeature>"));
			properties.setProperty(CsvXsltGenerator.PROPS_XSLT_TYPE, CsvXsltGenerator.VALUE_XSLT_TYPE_INSERT);
			assertTrue(send("<c>cfg</c>", properties, processor).contains("?><insert/>"));
		}
	}

	@Test
	public void csvWithoutAHeaderLineKeepsItsFirstRow() throws Exception {
		Properties properties = new Properties();
		// Pretty printing is off, so the row tags sit side by side and the substring check can
		// span two rows.
		properties.setProperty(CSVFileReader.PROPS_CSVX_PRETTYPRINT, "false");
		// Without a header line the first row a,b becomes row 1 rather than being skipped, and c,d
		// becomes row 2.
		String xml = send("a,b\nc,d\n", properties, new CSVFileReader());
		assertTrue(xml, xml.contains("<csvx:row count=\"1\"><csvx:column pos=\"1\">a</csvx:column><csvx:column pos=\"2\">b</csvx:column>"
				+ "</csvx:row><csvx:row count=\"2\">"));
	}

	@Test
	public void aSeparatorGivenInOneMessageHoldsForThatMessageOnly() throws Exception {
		Properties encoding = new Properties();
		encoding.setProperty(XpathFilter.PROPS_OUTPUT_ENCODING, "UTF-8");
		encoding.setProperty(FeatureTypeFilter.PROPS_OUTPUT_ENCODING, "UTF-8");
		// The clone keeps the encoding settings and only adds '=' as separator, so the two
		// property sets differ in the separator alone.
		Properties equals = (Properties) encoding.clone();
		equals.setProperty(XpathFilter.PROPS_SEPARATOR, "=");
		equals.setProperty(FeatureTypeFilter.PROPS_SEPARATOR, "=");
		XpathFilter xpathFilter = new XpathFilter();
		// The same filter instance is sent both sets: after a message with '=', the next message
		// without a separator falls back to ':', so the separator is not kept in the processor.
		assertEquals("a/b=1\n", send("<a><b>1</b></a>", equals, xpathFilter).replace("\r", ""));
		assertEquals("a/b:1\n", send("<a><b>1</b></a>", encoding, xpathFilter).replace("\r", ""));
		FeatureTypeFilter featureTypeFilter = new FeatureTypeFilter();
		String xsd = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:p='urn:p' targetNamespace='urn:p'>"
				+ "<xsd:element name='P' type='p:PType'/><xsd:complexType name='PType'><xsd:sequence>"
				+ "<xsd:element name='n' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:schema>";
		// FeatureTypeFilter names the schema's element P as Name followed by the separator of that
		// message.
		assertTrue(send(xsd, equals, featureTypeFilter).startsWith("Name=P"));
		assertTrue(send(xsd, encoding, featureTypeFilter).startsWith("Name:P"));
	}

	@Test
	public void processorsCloseTheirFilesAndDropTheirWorkFileOnFailure() throws Exception {
		File work = new File(System.getProperty("system.work.path", "work"));
		File template = tmp.newFile();
		Files.write(template.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><t/></xsl:template></xsl:stylesheet>").getBytes());
		Properties properties = new Properties();
		properties.setProperty(XslTransformer.PROPS_XSLT_FILE, template.getPath());
		properties.setProperty(CsvXsltGenerator.PROPS_OUTPUT_ENCODING, "UTF-8");
		properties.setProperty(CsvXsltGenerator.PROPS_XSLT_GETFEATURE_CSV_TEMPLATE, template.getPath());
		properties.setProperty(CsvXsltGenerator.PROPS_XSLT_TYPE, CsvXsltGenerator.VALUE_XSLT_TYPE_GETFEATURE);
		properties.setProperty(XpathFilter.PROPS_OUTPUT_ENCODING, "UTF-8");
		properties.setProperty(FeatureTypeFilter.PROPS_OUTPUT_ENCODING, "UTF-8");
		properties.setProperty(CSVFileWriter.PROPS_XSLT_CSVX2CSV_TEMPLATE, template.getPath());
		// One property set carries the settings of every processor in the list, so the same set
		// serves the whole loop.
		Processor[] processors = {new XslTransformer(), new GetSubXmlFilter("", "r", false), new SortTagFilter("", "r"),
				new XpathFilter(), new FeatureTypeFilter(), new CsvConfigReader(), new CsvXsltGenerator(), new BuiltinFilter(1),
				new CSVFileWriter()};
		// The descriptor count taken at the start of round 1 is compared at its end, so files that
		// stay open after a first use in round 0 are not counted; only handles left open per send
		// are.
		for (int round = 0; round < 2; round++) {
			// On Linux, /proc/self/fd lists the open file descriptors of this process.
			int files = new File("/proc/self/fd").list().length;
			for (Processor processor : processors) {
				// Entries in the work folder before the failing send; for most processors the
				// count must be the same afterward, so a partly written work file must have been
				// deleted.
				int workFiles = work.list().length;
				try {
					// The input is cut off inside a tag, so each processor must throw
					// ProcessorException, and the loop fails if one does not.
					send("<r><broken", properties, processor);
					fail(processor.getClass().getName());
				} catch (ProcessorException e) {
				}
				if (!(processor instanceof FeatureTypeFilter || processor instanceof CSVFileWriter)) {
					assertEquals(processor.getClass().getName(), workFiles, work.list().length);
				}
			}
			// the stylesheet and a schema CSV are read on success too
			send("<r/>", properties, new XslTransformer());
			// CSVSchemaReader may fail on the text x; only the file handles it leaves matter here.
			try {
				send("x", new Properties(), new CSVSchemaReader());
			} catch (ProcessorException e) {
			}
			if (round == 1) {
				assertEquals(files, new File("/proc/self/fd").list().length);
			}
		}
	}
}
