/*
 * Drives the command-line tools through Launcher.run, runWithStdin and spawn against a feature
 * server on localhost, checking exit codes and the text they write. Before each test, schema()
 * copies the shop schema and sample document into the temporary folder with their namespace
 * swapped for a fresh random URN, so each test registers and inserts into a type no other test
 * touches. The helper out adds the host and output-file options, asserts exit code 0 and returns
 * what the command wrote. Most tests register the type first, then insert, count, query or loop
 * against it, and the loop tests destroy their background processes in finally blocks.
 */
package tellevia.main;

import static application.startup.Launcher.TEST_DATA;
import static application.startup.Launcher.run;
import static application.startup.Launcher.runWithStdin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import application.startup.Launcher;

/**
 * Csv2Schema -register and the commands that talk to the server against the feature server stand-in (stubs/feature_server.py on
 * localhost:5050, started by .ci/run). Each test registers the shop schema under a namespace of
 * its own, so the stand-in's earlier contents do not matter.
 */
public class FeatureServerCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set anew by schema() before every test. ns is the random namespace, name is the Clark-style
	 * {ns}Shop that the commands report and accept, and xsd and shops are the rewritten copies of
	 * the test data.
	 */
	String ns;
	String name;
	File xsd;
	File shops;

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Reads a test-data resource, replaces every occurrence of urn:example:shop with ns, and
	 * writes the result to a new temporary file, so the shared resource itself is never changed.
	 */
	File withNs(String resource) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), read(new File(TEST_DATA + resource)).replace("urn:example:shop", ns).getBytes("UTF-8"));
		return file;
	}

	@Before
	public void schema() throws Exception {
		ns = "urn:test:" + UUID.randomUUID();
		name = "{" + ns + "}Shop";
		xsd = withNs("xsd/stock.xsd");
		shops = withNs("xml/shops.xml");
	}

	String out(String command, String... args) throws Exception {
		File out = tmp.newFile();
		// The four extra slots hold -host localhost -out path, and the caller's arguments follow
		// them. For example, out("CountFeatureType", name) runs with ["-host", "localhost",
		// "-out", path, name].
		String[] all = new String[args.length + 4];
		System.arraycopy(new String[] {"-host", "localhost", "-out", out.getPath()}, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		// The failure message joins Launcher.err with whatever was already written to the output
		// file, so a nonzero exit shows both.
		assertEquals(Launcher.err + read(out), 0, run(command, all));
		return read(out);
	}

	@Test
	public void registerShowAndDescribe() throws Exception {
		// two feature elements: the reply to DescribeFeatureType Shop declares only Shop's
		Files.write(xsd.toPath(), read(xsd).replace("</xsd:schema>", "<xsd:element name=\"Stock\" type=\"ex:StockType\"/></xsd:schema>")
				.getBytes("UTF-8"));
		assertTrue(out("RegisterFeatureType", "-in", xsd.getPath()).contains("<misp:Registered>" + name + "</misp:Registered>"));
		assertTrue(out("ShowFeatureTypes").contains(name + "\n"));
		String schema = out("DescribeFeatureType", "Shop", ns);
		assertTrue(schema, schema.contains("<xsd:element name=\"Shop\" type=\"ex:ShopType\"/>") && !schema.contains("\"Stock\""));
		assertTrue(out("DescribeFeatureType", "-xpath", name).contains("Shop/stock/count:xsd:integer"));
	}

	@Test
	public void csv2SchemaRegisterRequestIsSentByTelleviaClient() throws Exception {
		File csv = tmp.newFile();
		File request = tmp.newFile();
		// Xsd2Dfs turns the schema into CSV, and Csv2Schema -register only writes a registration
		// request file. The type is registered when TelleviaClient sends that file, which
		// ShowFeatureTypes then confirms.
		assertEquals(0, run("Xsd2Dfs", xsd.getPath(), csv.getPath()));
		assertEquals(0, run("Csv2Schema", "-register", "-in", csv.getPath(), "-out", request.getPath()));
		assertTrue(out("TelleviaClient", "-onlybody", "-in", request.getPath()).contains(name));
		assertTrue(out("ShowFeatureTypes").contains(name));
	}

	@Test
	public void insertCountAndGetFeatures() throws Exception {
		out("RegisterFeatureType", "-in", xsd.getPath());
		// Each insert of shops.xml adds two features. The inserts here and on the two following
		// commands make 2+2+2 = 6, the count expected from CountFeatureType.
		assertTrue(out("XmlInsert", "-in", shops.getPath()).contains("<misp:TotalInserted>2</misp:TotalInserted>"));
		File reply = tmp.newFile();
		assertEquals(0, runWithStdin(read(shops), "XmlInsert", "-host", "localhost", "-onlybody", "-out", reply.getPath()));
		assertTrue(read(reply).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><misp:TransactionResponse"));
		assertTrue(out("XmlInsert", "-xpath", "-in", shops.getPath())
				.contains("soap:Envelope/soap:Body/misp:TransactionResponse/misp:TotalInserted:2"));
		assertEquals("6\n", out("CountFeatureType", name));

		String collection = out("XmlGetFeature", "-checkFeature", name, "-featureCollection");
		assertTrue(collection.contains("numberOfFeatures=\"6\""));
		// the FeatureCollection goes back in through XmlInsert
		File again = tmp.newFile();
		Files.write(again.toPath(), collection.getBytes("UTF-8"));
		// Re-inserting the 6-feature collection brings the type to 12 features. The filter below
		// on stock count greater than 3 is expected to match 6 of them.
		assertTrue(out("XmlInsert", "-in", again.getPath()).contains("<misp:TotalInserted>6</misp:TotalInserted>"));

		String request = "<misp:GetFeature xmlns:misp='http://www.infosharp.org/misp' xmlns:ex='" + ns + "'>"
				+ "<misp:Query typeName='ex:Shop' mode='features'><misp:Filter><misp:PropertyIsGreaterThan>"
				+ "<misp:PropertyName>ex:stock/ex:count</misp:PropertyName><misp:Literal>3</misp:Literal>"
				+ "</misp:PropertyIsGreaterThan></misp:Filter></misp:Query></misp:GetFeature>";
		File requestFile = tmp.newFile();
		Files.write(requestFile.toPath(), request.getBytes("UTF-8"));
		assertTrue(out("XmlGetFeature", "-in", requestFile.getPath()).contains("numberOfFeatures=\"6\""));
		File body = tmp.newFile();
		// Switching the query mode from 'features' to 'count' asks only for the number, so the
		// reply is an empty FeatureCollection element that carries numberOfFeatures.
		assertEquals(0, runWithStdin(request.replace("'features'", "'count'"), "XmlGetFeature", "-host", "localhost", "-out", body.getPath()));
		assertTrue(read(body).contains("<misp:FeatureCollection numberOfFeatures=\"6\"/>"));
	}

	@Test
	public void telleviaClientSendsAWholeEnvelope() throws Exception {
		out("RegisterFeatureType", "-in", xsd.getPath());
		File envelope = tmp.newFile();
		// Builds a SOAP envelope by hand: the XML declaration is stripped, FeatureCollection
		// becomes Transaction and featureMember becomes Insert, so the same two shops form an
		// insert transaction that -notaddheader sends as given.
		Files.write(envelope.toPath(), ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
				+ read(withNs("xml/shops.xml")).replaceAll("<\\?xml.*\\?>", "")
						.replace("misp:FeatureCollection", "misp:Transaction").replace("gml:featureMember", "misp:Insert")
				+ "</s:Body></s:Envelope>").getBytes("UTF-8"));
		assertTrue(out("TelleviaClient", "-notaddheader", "-xpath", "-in", envelope.getPath())
				.contains("misp:TransactionResponse/misp:TotalInserted:2"));
	}

	@Test
	public void loopModesInsertFolderAndGetOnlyNewFeatures() throws Exception {
		out("RegisterFeatureType", "-in", xsd.getPath());
		File inDir = tmp.newFolder("in");
		File trash = tmp.newFolder("trash");
		File got = new File(tmp.getRoot(), "got.xml");
		// The reader polls every second with -diff and writes each round to a numbered file beside
		// got.xml (got.xml.00000001 and so on). The inserter watches inDir for names ending in
		// .xml and moves what it handles into trash.
		Process get = Launcher.spawn(tmp.newFile(), "XmlGetFeature", "-host", "localhost", "-checkFeature", name,
				"-loop", "-interval", "1", "-diff", "-featureCollection", "-out", got.getPath());
		Process insert = Launcher.spawn(tmp.newFile(), "XmlInsert", "-host", "localhost", "-loop", "-interval", "1",
				"-inDir", inDir.getPath(), "-inPattern", "\\.xml$", "-trash", trash.getPath());
		try {
			File first = new File(tmp.getRoot(), "got.xml.00000001");
			// Waits up to 100 × 100 ms, about 10 seconds, for the first round to be written before
			// any file is dropped in, so that round must report 0 features.
			for (int i = 0; i < 100 && first.length() == 0; i++) Thread.sleep(100);
			Files.copy(shops.toPath(), new File(inDir, "shops.xml").toPath());
			// broken.xml is expected to end up under trash/error. skip.txt does not match \.xml$,
			// so it must stay in inDir.
			Files.write(new File(inDir, "broken.xml").toPath(), "<oops".getBytes());
			Files.write(new File(inDir, "skip.txt").toPath(), "x".getBytes());
			File result = new File(trash, "result/shops.xml.result");
			for (int i = 0; i < 100 && !(result.exists() && new File(trash, "error/broken.xml").exists()); i++) Thread.sleep(100);
			assertTrue(read(result).contains("<misp:TotalInserted>2</misp:TotalInserted>"));
			assertTrue(new File(trash, "shops.xml").exists());
			assertTrue(new File(inDir, "skip.txt").exists());
			File[] rounds = new File[0];
			// The sleep sits in the update clause, so each pass lists the round files and stops
			// once any of them reports the 2 inserted shops. rounds keeps the last listing even if
			// the 10-second limit runs out.
			for (int i = 0; i < 100; i++, Thread.sleep(100)) {
				rounds = tmp.getRoot().listFiles((dir, file) -> file.startsWith("got.xml."));
				// readQuietly turns a failed read into an empty string, so one unreadable file
				// does not end the poll.
				if (java.util.Arrays.stream(rounds).anyMatch(f -> f.length() > 0 && readQuietly(f).contains("numberOfFeatures=\"2\""))) break;
			}
			// The round numbers are zero-padded, so sorting by name puts them in order and
			// rounds[0] is the first round.
			java.util.Arrays.sort(rounds);
			assertTrue(rounds[0] + read(rounds[0]), read(rounds[0]).contains("numberOfFeatures=\"0\""));
			assertTrue(java.util.Arrays.stream(rounds).anyMatch(f -> readQuietly(f).contains("numberOfFeatures=\"2\"")));
		} finally {
			// Destroys both looping processes so they do not keep polling the server after the
			// test ends.
			get.destroy();
			insert.destroy();
		}
	}

	@Test
	public void loopModeSendsTheRequestFromStandardInputEveryRound() throws Exception {
		out("RegisterFeatureType", "-in", xsd.getPath());
		out("XmlInsert", "-in", shops.getPath());
		File request = tmp.newFile();
		Files.write(request.toPath(), ("<misp:GetFeature xmlns:misp='http://www.infosharp.org/misp' xmlns:ex='" + ns + "'>"
				+ "<misp:Query typeName='ex:Shop' mode='count'><misp:Filter><misp:True/></misp:Filter></misp:Query>"
				+ "</misp:GetFeature>").getBytes("UTF-8"));
		File got = new File(tmp.getRoot(), "got.xml");
		// The request file is passed as the spawned process's input and is sent again every round.
		// An interval of 0 makes the rounds follow each other without waiting.
		Process get = Launcher.spawn(tmp.newFile(), request, "XmlGetFeature", "-host", "localhost", "-loop", "-interval", "0",
				"-diff", "-out", got.getPath());
		try {
			File third = new File(tmp.getRoot(), "got.xml.00000003");
			for (int i = 0; i < 100 && third.length() == 0; i++) Thread.sleep(100);
			// -diff: the later rounds ask for what is new since the round before
			assertTrue(read(new File(tmp.getRoot(), "got.xml.00000001")).contains("numberOfFeatures=\"2\""));
			// With -diff, the third round asks only for what is new since the second, and nothing
			// was inserted in between, so it reports 0.
			assertTrue(readQuietly(third), readQuietly(third).contains("numberOfFeatures=\"0\""));
		} finally {
			get.destroy();
		}
	}

	String readQuietly(File file) {
		try {
			return read(file);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void unknownTypeAndMissingHostFail() throws Exception {
		// This call has no -out, so the SOAP fault text is read from Launcher.err.
		assertEquals(1, run("CountFeatureType", "-host", "localhost", "{" + ns + "}Nothing"));
		assertTrue(Launcher.err.contains("SOAP Fault: Unknown feature type {" + ns + "}Nothing"));
		// Without -host, both ShowFeatureTypes and XmlInsert are expected to exit with 1.
		assertEquals(1, run("ShowFeatureTypes"));
		assertEquals(1, run("XmlInsert", "-in", shops.getPath()));
	}
}
