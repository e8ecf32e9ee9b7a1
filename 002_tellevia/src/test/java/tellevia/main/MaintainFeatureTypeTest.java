/*
 * Runs MaintainFeatureType through Launcher.run against a local database whose server tables are
 * rebuilt before each test, then checks both its printed lines and the rows and tables it leaves
 * behind. tables() runs the table script followed by fixed fixture statements. maintain captures
 * standard output while asserting the exit code, and query joins the first column of a result with
 * semicolons. Tests that set the delete-mode system properties rely on close() clearing them, so
 * later tests start again from the default mode.
 */
package tellevia.main;

import static application.startup.Launcher.HOME;
import static application.startup.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import application.startup.Launcher;

/**
 * MaintainFeatureType against MariaDB on this machine (127.0.0.1:3306, root, no password, database tellevia$devel
 * made by .ci/run), with the server tables of stubs/feature_server_tables.sql and two feature
 * types: {urn:ex}Shop (table ft1 and sub table ft1$geo) and {urn:ex}Road (table ft2).
 */
public class MaintainFeatureTypeTest {

	Connection db;

	@Before
	public void tables() throws Exception {
		// Each test opens its own connection, and close() shuts it.
		db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/tellevia$devel", "root", "");
		String sql = new String(Files.readAllBytes(Paths.get(HOME, "stubs/feature_server_tables.sql")), "UTF-8");
		// SQL line comments are removed before the text is split on ';', so a semicolon inside a
		// comment cannot cut a statement. No statement here may contain a literal semicolon. The
		// fixture drops ft1, ft1$geo, ft2 and ft3 before recreating ft1, ft1$geo and ft2, so
		// tables left by an earlier test are gone.
		for (String statement : (sql.replaceAll("--.*", "") + "DROP TABLE IF EXISTS ft1, `ft1$geo`, ft2, ft3;"
				+ "INSERT INTO __element__ VALUES ('Shop','urn:ex','ShopType','urn:ex',0),('Road','urn:ex','RoadType','urn:ex',0);"
				+ "INSERT INTO __type__ VALUES ('ShopType','urn:ex','urn:ex:shop',0),('RoadType','urn:ex','urn:ex:road',0);"
				+ "INSERT INTO __schema__ VALUES ('urn:ex:shop','<xsd:schema id=\"shop\"/>',0),('urn:ex:road','<xsd:schema/>',0);"
				+ "INSERT INTO __universal_name_alias__ (id, alias, local_name, namespace) VALUES"
				+ " ('ft1','Shop','Shop','urn:ex'),('ft2','Road','Road','urn:ex');"
				+ "CREATE TABLE ft1 (v INT); CREATE TABLE `ft1$geo` (v INT); CREATE TABLE ft2 (v INT);"
				+ "INSERT INTO ft1 VALUES (1),(2); INSERT INTO `ft1$geo` VALUES (1); INSERT INTO ft2 VALUES (5)").split(";")) {
			// Skips the blank pieces that the split leaves between and after semicolons.
			if (statement.trim().length() > 0) {
				db.createStatement().execute(statement);
			}
		}
	}

	@After
	public void close() throws Exception {
		System.clearProperty("maintain.schema.deletemode");
		System.clearProperty("maintain.data.deletemode");
		db.close();
	}

	String query(String sql) throws Exception {
		ResultSet rst = db.createStatement().executeQuery(sql);
		String rows = "";
		while (rst.next()) {
			// Every row adds its first column and a ';'. For example, rows 0 and 1 give "0;1;",
			// and no rows give "".
			rows += rst.getString(1) + ";";
		}
		return rows;
	}

	String maintain(int rc, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output is swapped to an autoflushing buffer and put back in finally, even when the
		// exit-code assertion fails.
		System.setOut(new PrintStream(buffer, true));
		try {
			assertEquals(Launcher.err, rc, run("MaintainFeatureType", args));
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void listDescribeCountAndClear() throws Exception {
		assertEquals("1:{urn:ex}Shop\n2:{urn:ex}Road\n", maintain(0, "-action", "listall"));
		assertEquals("{urn:ex}Shopのスキーマは\n<xsd:schema id=\"shop\"/>\n", maintain(0, "-action", "describe", "Shop", "urn:ex"));
		assertEquals("{urn:ex}Shopのデータ数は2\n", maintain(0, "-action", "countdata", "{urn:ex}Shop"));
		maintain(0, "-action", "cleardata", "{urn:ex}Shop");
		// cleardata empties ft1 and its sub table ft1$geo, while Road's ft2 keeps its single row,
		// giving "0;0;1;".
		assertEquals("0;0;1;", query("SELECT count(*) FROM ft1 UNION ALL SELECT count(*) FROM `ft1$geo` UNION ALL SELECT count(*) FROM ft2"));
	}

	@Test
	public void deleteMarksRowsByDefault() throws Exception {
		// In the default mode, delete sets deleted to 1 in __element__, __type__ and __schema__
		// instead of removing the rows. ft2 keeps its data, and listall then leaves Road out.
		maintain(0, "-action", "delete", "{urn:ex}Road");
		assertEquals("0;1;", query("SELECT deleted FROM __element__"));
		assertEquals("0;1;", query("SELECT deleted FROM __type__"));
		assertEquals("0;1;", query("SELECT deleted FROM __schema__"));
		assertEquals("1;", query("SELECT count(*) FROM ft2"));
		assertEquals("1:{urn:ex}Shop\n", maintain(0, "-action", "listall"));
	}

	@Test
	public void deleteRemovesRowsAndClearsOrDropsTables() throws Exception {
		System.setProperty("maintain.schema.deletemode", "DELETE");
		System.setProperty("maintain.data.deletemode", "DELETE");
		maintain(0, "-action", "delete", "{urn:ex}Shop");
		assertEquals("Road;", query("SELECT element_name FROM __element__"));
		// With data mode DELETE, the feature tables are emptied but remain.
		assertEquals("0;0;", query("SELECT count(*) FROM ft1 UNION ALL SELECT count(*) FROM `ft1$geo`"));
		System.setProperty("maintain.data.deletemode", "DROP");
		assertTrue(maintain(0, "-action", "deleteall").endsWith("全FeatureTypeを削除しました\n"));
		assertEquals("", query("SELECT element_name FROM __element__"));
		// Under DROP, deleteall drops Road's ft2. Shop's ft1 and ft1$geo remain because Shop's
		// element row was already removed by the delete above.
		assertEquals("ft1;ft1$geo;", query("SHOW TABLES LIKE 'ft%'"));
	}

	@Test
	public void deleteallDeletesFeatureTypesThatShareASchema() throws Exception {
		// Lane's type points at urn:ex:road, the same schema row as Road, so two feature types
		// share one schema.
		db.createStatement().execute("INSERT INTO __element__ VALUES ('Lane','urn:ex','LaneType','urn:ex',0)");
		db.createStatement().execute("INSERT INTO __type__ VALUES ('LaneType','urn:ex','urn:ex:road',0)");
		db.createStatement().execute("INSERT INTO __universal_name_alias__ (id, alias, local_name, namespace) VALUES ('ft3','Lane','Lane','urn:ex')");
		db.createStatement().execute("CREATE TABLE ft3 (v INT)");
		System.setProperty("maintain.data.deletemode", "DROP");
		maintain(0, "-action", "deleteall");
		// Under the default schema mode all three element rows are marked deleted, and under DROP
		// every ft table, ft3 included, is gone.
		assertEquals("1;1;1;", query("SELECT deleted FROM __element__"));
		assertEquals("", query("SHOW TABLES LIKE 'ft%'"));
	}

	@Test
	public void connectionOptionsUnknownActionAndFeature() throws Exception {
		assertEquals("1:{urn:ex}Shop\n2:{urn:ex}Road\n", maintain(0, "-action", "listall", "-host", "127.0.0.1",
				"-port", "3306", "-user", "root", "-pass", "", "-db", "tellevia$devel"));
		// A wrong password and an unknown database each make the command exit with 1.
		maintain(1, "-action", "listall", "-pass", "wrong");
		maintain(1, "-action", "listall", "-db", "no_such_db");
		assertTrue(maintain(1, "-action", "drop").startsWith("不正のアクション：drop\nusage: bin/tellevia MaintainFeatureType"));
		assertEquals("{urn:ex}Noneが見つかりません\n", maintain(1, "-action", "countdata", "{urn:ex}None"));
	}
}
