/*
 * Runs the CSV commands through Launcher against a feature server on localhost and checks the
 * results end to end. Before each test, register copies the place configuration and schema with
 * the namespace replaced by a fresh UUID URN, and registers that schema. This gives each test its
 * own feature type name. insert puts host, configuration, attachment folder and output options
 * before the given arguments. The tests read data back with XmlGetFeature, CsvGetFeature and
 * CsvGetFeature2, and also cover Shift_JIS standard input, loop modes in spawned processes, and
 * failures.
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
 * CsvInsert, CsvGetFeature and CsvGetFeature2 against the feature server stand-in,
 * with BuiltinFilter's conversions both ways. Each test registers csv/place.xsd, the schema of
 * csv/place.cfg.xml, under a namespace of its own.
 */
public class CsvCommandsTest {

	/**
	 * Output starts with P1 and stops before its attachment file name; that name is checked
	 * against the written file instead.
	 */
	static final String ROWS = "\"P1\",\"Harbour\",\"120\",\"old pier\",\"POINT(10 20)\",\"attach";
	/**
	 * Output ends with P2 and P3, both with an empty attachment column and P2 also with an empty
	 * note.
	 */
	static final String ROW2 = "\"P2\",\"Hill\",\"5\",\"\",\"LINESTRING(1 2,3 4)\",\"\"\n"
			+ "\"P3\",\"Lake\",\"40\",\"lake side\",\"POLYGON((0 0,1 0,1 1,0 0))\",\"\"\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String ns;
	String name;
	File cfg;
	File attach;
	File csv;

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	File write(String text) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Before
	public void register() throws Exception {
		ns = "urn:test:" + UUID.randomUUID();
		name = "{" + ns + "}Place";
		cfg = write(read(new File(TEST_DATA + "csv/place.cfg.xml")).replace("urn:example:place", ns));
		File xsd = write(read(new File(TEST_DATA + "csv/place.xsd")).replace("urn:example:place", ns));
		assertEquals(0, run("RegisterFeatureType", "-host", "localhost", "-in", xsd.getPath(), "-out", tmp.newFile().getPath()));
		attach = new File(TEST_DATA + "csv");
		csv = new File(TEST_DATA + "csv/places.csv");
	}

	String insert(String... args) throws Exception {
		File out = tmp.newFile();
		// The eight fixed options come first and the caller's arguments after; Launcher.err is the
		// failure text if the exit code is not 0.
		String[] all = new String[args.length + 8];
		System.arraycopy(new String[] {"-host", "localhost", "-csvcfg", cfg.getPath(), "-attatchDir", attach.getPath(),
				"-out", out.getPath()}, 0, all, 0, 8);
		System.arraycopy(args, 0, all, 8, args.length);
		assertEquals(Launcher.err, 0, run("CsvInsert", all));
		return read(out);
	}

	@Test
	public void insertedRowsComeBackAsCsvWithGeometryAndAttachment() throws Exception {
		// places.csv holds three rows, so the reply must count three inserts.
		assertTrue(insert("-in", csv.getPath()).contains("<misp:TotalInserted>3</misp:TotalInserted>"));

		// csv2xml: expressions became GML, the attached file Base64, the empty note was dropped
		File xml = tmp.newFile();
		assertEquals(0, run("XmlGetFeature", "-host", "localhost", "-checkFeature", name, "-out", xml.getPath()));
		String features = read(xml);
		assertTrue(features, features.contains("<gml:Point>\n<gml:coordinates>10,20</gml:coordinates>"));
		assertTrue(features.contains("<gml:LineString>\n<gml:coordinates>1,2 3,4</gml:coordinates>"));
		assertTrue(features.contains("<gml:Polygon>"));
		assertTrue(features.contains("<photo>aGVsbG8gcGhvdG8K</photo>"));
		// Splitting on <note> gives one more piece than there are notes, so 3 means two notes: P1
		// and P3 have one, and P2's empty note was not written.
		assertEquals(3, features.split("<note>").length);

		// xml2csv: GML back to expressions, the attachment back to a file
		File dir = tmp.newFolder();
		File out = tmp.newFile();
		// With no -in, condition or type name, all rows of the configured type come back, and each
		// attachment is written as a file into dir.
		assertEquals(0, run("CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(), "-attatchDir", dir.getPath(),
				"-out", out.getPath()));
		String rows = read(out);
		assertTrue(rows, rows.startsWith(ROWS) && rows.endsWith(ROW2));
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertEquals("hello photo\n", read(files[0]));
		assertTrue(rows.contains(files[0].getName()));
	}

	@Test
	public void quotedValuesAndALineWrappedAttachmentComeBack() throws Exception {
		// The first line starts with #, so it is read as a header; Q1's name holds doubled quotes
		// and a comma and must come back quoted the same way.
		insert("-in", write("#code,name,visitors,note,location,photo\nQ1,\"Say \"\"hi\"\", then\",7,,POINT(1 1),\n").getPath());
		// 6000 random bytes from a fixed seed, MIME Base64 encoded so the text is wrapped over
		// several lines, then inserted through XmlInsert; CsvGetFeature must write back exactly
		// these bytes.
		byte[] photo = new byte[6000];
		new java.util.Random(1).nextBytes(photo);
		File xml = write("<misp:FeatureCollection xmlns:misp='http://www.infosharp.org/misp' xmlns:gml='http://www.opengis.net/gml'"
				+ " xmlns:p='" + ns + "'><gml:featureMember><p:Place code='W1'><p:name>W</p:name><p:visitors>1</p:visitors>"
				+ "<p:location><gml:Point><gml:coordinates>1,1</gml:coordinates></gml:Point></p:location><p:photo>"
				+ java.util.Base64.getMimeEncoder().encodeToString(photo) + "</p:photo></p:Place></gml:featureMember></misp:FeatureCollection>");
		assertEquals(0, run("XmlInsert", "-host", "localhost", "-in", xml.getPath(), "-out", tmp.newFile().getPath()));
		File dir = tmp.newFolder();
		File out = tmp.newFile();
		assertEquals(0, run("CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(), "-attatchDir", dir.getPath(),
				"-out", out.getPath()));
		assertTrue(read(out), read(out).startsWith("\"Q1\",\"Say \"\"hi\"\", then\",\"7\""));
		// Q1 has an empty photo and only W1 carries one, so exactly one file is written.
		assertEquals(1, dir.listFiles().length);
		org.junit.Assert.assertArrayEquals(photo, Files.readAllBytes(dir.listFiles()[0].toPath()));
	}

	@Test
	public void getFeatureByNameRequestAndCondition() throws Exception {
		insert("-in", csv.getPath());
		File out = tmp.newFile();
		assertEquals(0, run("CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(), "-checkFeature", name,
				"-attatchDir", tmp.getRoot().getPath(), "-out", out.getPath()));
		assertTrue(read(out).endsWith(ROW2));
		File cond = write("<misp:PropertyIsGreaterThan xmlns:misp='http://www.infosharp.org/misp'>"
				+ "<misp:PropertyName>visitors</misp:PropertyName><misp:Literal>30</misp:Literal></misp:PropertyIsGreaterThan>");
		// The condition keeps rows whose visitors exceed 30: P1 with 120 and P3 with 40 stay and
		// P2 with 5 is dropped, which leaves two lines.
		assertEquals(0, run("CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(), "-cond", cond.getPath(),
				"-attatchDir", tmp.getRoot().getPath(), "-out", out.getPath()));
		assertTrue(read(out).startsWith("\"P1\"") && read(out).endsWith("\"P3\",\"Lake\",\"40\",\"lake side\",\"POLYGON((0 0,1 0,1 1,0 0))\",\"\"\n")
				&& read(out).split("\n").length == 2);
		File request = write("<misp:GetFeature xmlns:misp='http://www.infosharp.org/misp' xmlns:p='" + ns + "'>"
				+ "<misp:Query typeName='p:Place' mode='features'><misp:Filter><misp:True/></misp:Filter></misp:Query></misp:GetFeature>");
		// A full GetFeature request file with a True filter returns all three rows as three lines.
		assertEquals(0, run("CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(), "-in", request.getPath(),
				"-attatchDir", tmp.getRoot().getPath(), "-out", out.getPath()));
		assertEquals(3, read(out).split("\n").length);

		// CsvGetFeature2: the CsvXml configuration format
		File cfg2 = write(read(new File(TEST_DATA + "csv/place2.cfg.xml")).replace("urn:example:place", ns));
		// CsvGetFeature2 takes the type's local name and namespace as trailing arguments.
		assertEquals(0, run("CsvGetFeature2", "-host", "localhost", "-csvcfg", cfg2.getPath(), "-out", out.getPath(), "Place", ns));
		assertTrue(read(out).endsWith(ROW2));
	}

	@Test
	public void standardInputInShiftJisWithBodyAndXpathViews() throws Exception {
		File reply = tmp.newFile();
		// The Shift_JIS bytes are held in a String read as ISO-8859-1, one char per byte.
		String sjis = new String("#code,name,visitors,note,location,photo\nT1,東京,7,,POINT(1 2),\n".getBytes("Shift_JIS"), "ISO-8859-1");
		assertEquals(0, runWithStdinBytes(sjis, "-onlybody", "-out", reply.getPath()));
		assertTrue(read(reply).contains("<misp:TotalInserted>1</misp:TotalInserted>"));
		// -xpath turns the reply into path:value lines, as the expected TotalInserted line shows.
		assertTrue(insert("-xpath", "-in", csv.getPath()).contains("misp:TransactionResponse/misp:TotalInserted:3"));
		File out = tmp.newFile();
		assertEquals(0, run("CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(), "-encode", "Shift_JIS",
				"-attatchDir", tmp.getRoot().getPath(), "-out", out.getPath()));
		assertTrue(new String(Files.readAllBytes(out.toPath()), "Shift_JIS").startsWith("\"T1\",\"東京\",\"7\""));
	}

	/**
	 * Prepends host, configuration and Shift_JIS encoding to args; no -in is passed, so CsvInsert
	 * reads its rows from the given standard input text.
	 */
	int runWithStdinBytes(String latin1, String... args) throws Exception {
		String[] all = new String[args.length + 6];
		System.arraycopy(new String[] {"-host", "localhost", "-csvcfg", cfg.getPath(), "-encode", "Shift_JIS"}, 0, all, 0, 6);
		System.arraycopy(args, 0, all, 6, args.length);
		return Launcher.runWithStdin(latin1, "CsvInsert", all);
	}

	@Test
	public void loopModesInsertFolderAndGetOnlyNewRows() throws Exception {
		File inDir = tmp.newFolder("in");
		File trash = tmp.newFolder("trash");
		File got = new File(tmp.getRoot(), "got.csv");
		// Both commands run as separate processes in loop mode every second; the getter with -diff
		// writes the numbered files got.csv.00000001 onward, and the inserter takes names matching
		// .csv from inDir and moves them to trash.
		Process get = Launcher.spawn(tmp.newFile(), "CsvGetFeature", "-host", "localhost", "-csvcfg", cfg.getPath(),
				"-attatchDir", tmp.getRoot().getPath(), "-loop", "-interval", "1", "-diff", "-out", got.getPath());
		Process insert = Launcher.spawn(tmp.newFile(), "CsvInsert", "-host", "localhost", "-csvcfg", cfg.getPath(),
				"-attatchDir", attach.getPath(), "-loop", "-interval", "1", "-inDir", inDir.getPath(), "-inPattern", "\\.csv$",
				"-trash", trash.getPath());
		try {
			File first = new File(tmp.getRoot(), "got.csv.00000001");
			// The first round file must exist before the CSV is copied in, so that round ran
			// before any insert; the wait is at most 100 times 100 ms.
			for (int i = 0; i < 100 && !first.exists(); i++) Thread.sleep(100);
			Files.copy(csv.toPath(), new File(inDir, "places.csv").toPath());
			File result = new File(trash, "result/places.csv.result");
			// The input showing up in trash marks the insert as done; its reply lies in
			// trash/result with .result added to the name.
			for (int i = 0; i < 100 && !new File(trash, "places.csv").exists(); i++) Thread.sleep(100);
			assertTrue(read(result).contains("<misp:TotalInserted>3</misp:TotalInserted>"));
			String rows = "";
			for (int i = 0; i < 100 && !rows.endsWith(ROW2); i++, Thread.sleep(100)) {
				// every round writes only what is new: all rounds together hold each row once
				rows = "";
				for (File round : tmp.getRoot().listFiles((dir, file) -> file.startsWith("got.csv."))) rows += read(round);
			}
			// The round before the insert found no rows, so its file is empty.
			assertEquals("", read(first));
			assertTrue(rows.startsWith(ROWS) && rows.endsWith(ROW2));
		} finally {
			get.destroy();
			insert.destroy();
		}
	}

	@Test
	public void unregisteredTypeAndMissingConfigFail() throws Exception {
		// The namespace is changed to one never registered, so CsvInsert exits with 1 and
		// Launcher.err carries the server's SOAP fault.
		File other = write(read(cfg).replace(ns, ns + ":other"));
		assertEquals(1, run("CsvInsert", "-host", "localhost", "-csvcfg", other.getPath(), "-in", csv.getPath()));
		assertTrue(Launcher.err.contains("SOAP Fault: Unknown feature type {" + ns + ":other}Place"));
		// Without -csvcfg, CsvGetFeature also exits with 1.
		assertEquals(1, run("CsvGetFeature", "-host", "localhost", "-out", tmp.newFile().getPath()));
	}
}
