/*
 * Runs the launcher with an XML properties file that sets the banner text, main class, server mode
 * and a beans path, and captures standard output. It then checks the printed start and stop lines,
 * the created beans folder, a placeholder left as written and the exit codes. In server mode the
 * standard input string passed to runWithProps decides when the server stops: either a shutdown
 * line or an input that ends.
 */
package application.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The layered properties, banner, work folders, exit code and server mode. */
public class Start2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bannerWorkFoldersExitCodeAndServerMode() throws Exception {
		File xml = tmp.newFile("a.xml");
		Files.write(xml.toPath(), "<r/>".getBytes());
		File xsl = tmp.newFile("a.xsl");
		Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><ok/></xsl:template></xsl:stylesheet>").getBytes());
		File work = new File(tmp.getRoot(), "work");
		File props = tmp.newFile("props.xml");
		Files.write(props.toPath(), ("<properties>"
				+ "<entry key='application.name'>XslTrans</entry>"
				+ "<entry key='application.description'>banner line</entry>"
				+ "<entry key='application.main.class'>tellevia.main.XslTrans</entry>"
				+ "<entry key='system.context.cfg.xml'>${application.home}/etc/XslTrans.context.xml</entry>"
				+ "<entry key='system.silent.mode'>false</entry>"
				+ "<entry key='system.server.mode'>true</entry>"
				+ "<entry key='system.user.beans.path'>" + work + "/beans</entry>"
				+ "<entry key='test.unknown'>${no.such.name}/x</entry>"
				+ "</properties>").getBytes());
		// Standard output is swapped for a buffer and restored in finally, so a failing launch
		// still leaves System.out as it was for the next run.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		int rc;
		try {
			rc = Launcher.runWithProps(props.getPath(), "shutdown\n",
					"-xslt", xsl.getPath(), "-in", xml.getPath(), "-out", new File(tmp.getRoot(), "o.xml").getPath());
		} finally {
			System.setOut(out);
		}
		assertEquals(0, rc);
		String printed = buffer.toString();
		// The application.description entry is printed first as the banner, followed by the start
		// line built from application.name.
		assertTrue(printed, printed.startsWith("banner line\nXslTrans is starting..."));
		assertTrue(printed, printed.endsWith("XslTrans was started.\n" + "[EnvironmentConfigurator]Invoking [tellevia.main.XslTrans.shutdown]\n"
				+ "XslTrans was stopped.\n"));
		// The beans folder is created from system.user.beans.path, even though the work folder did
		// not exist before the run.
		assertTrue(new File(work, "beans").isDirectory());
		// The placeholder names no known property, so the value is kept literally instead of being
		// emptied.
		assertEquals("${no.such.name}/x", System.getProperty("test.unknown"));

		// an input that ends stops the server as the shutdown line does
		assertEquals(0, Launcher.runWithProps(props.getPath(), "",
				"-xslt", xsl.getPath(), "-in", xml.getPath(), "-out", new File(tmp.getRoot(), "o.xml").getPath()));

		// none.xml was never created, so the missing input makes run return 1.
		assertEquals(1, Launcher.run("XslTrans", "-xslt", xsl.getPath(), "-in", new File(tmp.getRoot(), "none.xml").getPath()));
	}
}
