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
import tellevia.bus.processor.misp.CsvConfigReader;
import tellevia.bus.processor.misp.CsvXsltGenerator;
import tellevia.bus.processor.misp.GetSubXmlFilter;
import tellevia.bus.processor.misp.SortTagFilter;

/** F5: the bus processors no command uses, each in a message chain as a caller builds it. */
public class ProcessorChainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void workFolder() {
		new File(System.getProperty("system.work.path", "work")).mkdirs();
	}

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

	String send(String xml, Properties properties, Processor... chain) throws Exception {
		StandardMessage message = message(xml, properties, chain);
		message.send();
		return new String(((StandardPayload) message.getPayload()).getFileInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void subXmlAndSortedTagsToTheConsole() throws Exception {
		String xml = "<r xmlns='urn:x'><rec><p_1><x>1</x></p_1><b>2</b><p_1><y>3</y></p_1><p_2><x>4</x></p_2></rec></r>";
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rec xmlns=\"urn:x\"><p><x>1</x><y>3</y></p><b>2</b><p><x>4</x></p></rec>",
				send(xml, new Properties(), new SortTagFilter("urn:x", "r"), new GetSubXmlFilter("urn:x", "r", false)));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rec xmlns=\"urn:x\"><b>2</b></rec>",
				send("<r xmlns='urn:x'><rec><b>2</b></rec></r>", new Properties(), new GetSubXmlFilter("urn:x", "rec", true)));

		Properties properties = new Properties();
		properties.setProperty(ConsoleWriter.PROPS_INPUT_ENCODING, "UTF-8");
		properties.setProperty(ConsoleWriter.PROPS_OUTPUT_ENCODING, "Shift_JIS");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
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
			assertTrue(result, result.contains("?><getfeature>cfg</getfeature>"));
			properties.setProperty(CsvXsltGenerator.PROPS_XSLT_TYPE, CsvXsltGenerator.VALUE_XSLT_TYPE_INSERT);
			assertTrue(send("<c>cfg</c>", properties, processor).contains("?><insert/>"));
		}
	}
}
