/*
 * Loads shop.xsd through MispSchemaAccess, with or without its imported address.xsd beside it, and
 * checks the MispSchema model. The checks cover the root element, annotation, import result,
 * complex types and their kinds, occurrence limits, repeating-element XPaths, added types and root
 * elements, and round trips through XML and CSV. Each test copies its schema files from the test
 * resources into a temporary folder, so whether the import resolves depends on which files were
 * copied.
 */
package tellevia.bus.processor.csv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MispSchemaAccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The source path is relative, so the tests must run from the folder that holds 002_tellevia;
	 * copying into one folder keeps the import's relative location resolvable.
	 */
	private File copy(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.copy(new File("002_tellevia/src/test/resources/xsd/" + name).toPath(), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/**
	 * Writes CSV with comma, double quote and # as separator, quote and comment characters; after
	 * sorting, two schemas compare equal when only their line order differs.
	 */
	private String csv(MispSchema schema) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MispSchemaAccess().saveSchemaToCsv(schema, out, "UTF-8", ',', '"', '#');
		String[] lines = out.toString().split("\n");
		// namespace declarations come back in the parser's attribute order
		java.util.Arrays.sort(lines);
		return String.join("\n", lines);
	}

	@Test
	public void readsXsdWithImportAndWritesItBack() throws Exception {
		copy("address.xsd");
		MispSchemaAccess access = new MispSchemaAccess();
		MispSchema schema = access.loadSchemaFromXml(copy("shop.xsd").getPath(), "UTF-8");

		assertEquals("Shop", schema.getFeatureElement().getName());
		assertEquals("ex:ShopType", schema.getFeatureElement().getType());
		assertEquals("Shops & stock", schema.getAnnotation());
		// An empty load result means the import was found and read, so its type counts among the
		// three complex types.
		assertEquals("", schema.getImport(0).getLoadResult());
		assertEquals(3, schema.getComplexTypeSize());
		MispSchema.MispSchemaComplexType shop = schema.getComplexType(0);
		assertEquals("gml:AbstractFeatureType", shop.getExtension());
		assertEquals("code", shop.getAttribute(0).getName());
		assertEquals("unbounded", shop.getElement(1).getMaxOccurs());
		assertEquals("0", shop.getElement(1).getMinOccurs());
		// Index 2 is the type from the import; it has KIND_IMPORT, and elements of that type fall
		// into the external complex group.
		MispSchema.MispSchemaComplexType address = schema.getComplexType(2);
		assertEquals("ad:AddressType", address.getName());
		assertEquals(MispSchema.KIND_IMPORT, address.getKind());
		assertEquals(MispSchema.GRP_COMPLEX_EXTERNAL, schema.getElementTypeGrp("ad:AddressType"));

		File written = new File(tmp.getRoot(), "written.xsd");
		FileOutputStream out = new FileOutputStream(written);
		// The written XSD is loaded again and compared through the sorted CSV, so an attribute
		// lost on save would show as a differing line.
		access.saveSchemaToXml(schema, out, "UTF-8", "UTF-8");
		MispSchema reloaded = access.loadSchemaFromXml(written.getPath(), "UTF-8");
		assertEquals(csv(schema), csv(reloaded));
	}

	@Test
	public void missingImportIsReportedByValidation() throws Exception {
		MispSchema schema = new MispSchemaAccess().loadSchemaFromXml(copy("shop.xsd").getPath(), "UTF-8");
		// address.xsd was not copied here, so only the two types of shop.xsd load and the import
		// check names the missing file.
		assertEquals(2, schema.getComplexTypeSize());
		String result = schema.getImport(0).validateLocation(true);
		assertEquals(true, result.contains("address.xsd"));
	}

	@Test
	public void maxOccursXpathsAreTheRepeatingElements() throws Exception {
		copy("address.xsd");
		MispSchema schema = new MispSchemaAccess().loadSchemaFromXml(copy("shop.xsd").getPath(), "UTF-8");
		// Only stock, the element declared with maxOccurs unbounded, is listed, prefixed with the
		// prefix passed in.
		List xpaths = MispSchemaUtil.getMaxOccursXpathList(schema, "__tns__");
		assertEquals(1, xpaths.size());
		assertEquals("__tns__:stock", ((MispSchemaUtil.MispSchemaXpath) xpaths.get(0)).getXpath());
	}

	@Test
	public void addComplexTypeWithoutImportIsInternalAndPrecedesExternals() throws Exception {
		copy("address.xsd");
		MispSchema schema = new MispSchemaAccess().loadSchemaFromXml(copy("shop.xsd").getPath(), "UTF-8");
		MispSchema.MispSchemaComplexType ct = schema.addComplexType();
		assertEquals(MispSchema.KIND_INTERNAL, ct.getKind());
		// The new internal type takes index 2 ahead of the imported one, which moves to index 3,
		// so internal types stay before imported ones.
		assertEquals(2, ct.getIndex());
		assertEquals(MispSchema.KIND_IMPORT, schema.getComplexType(3).getKind());
	}

	@Test
	public void aSecondRootElementIsCheckedAgainstTheOtherRootElements() throws Exception {
		copy("address.xsd");
		MispSchema schema = new MispSchemaAccess().loadSchemaFromXml(copy("shop.xsd").getPath(), "UTF-8");
		MispSchema.MispSchemaElement second = schema.addRootElement();
		second.setName("Other");
		second.setType("ex:ShopType");
		// Other differs from the existing root Shop, so validation returns an empty string;
		// renaming it to Shop yields a non-empty message.
		assertEquals("", second.validateName(false));
		second.setName("Shop");
		assertEquals(true, second.validateName(false).length() > 0);
	}

	@Test
	public void quotesInValuesComeBackAsWritten() throws Exception {
		copy("address.xsd");
		MispSchemaAccess access = new MispSchemaAccess();
		MispSchema schema = access.loadSchemaFromXml(copy("shop.xsd").getPath(), "UTF-8");
		// The annotation holds quotes and a comma, which the CSV must quote and double so the text
		// reads back unchanged.
		schema.setAnnotation("Shops \"A\", \"B\"");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		access.saveSchemaToCsv(schema, out, "UTF-8", ',', '"', '#');
		MispSchema reloaded = access.loadSchemaFromCsv(new java.io.ByteArrayInputStream(out.toByteArray()), "UTF-8", ',', '"', '#');
		assertEquals("Shops \"A\", \"B\"", reloaded.getAnnotation());
		// the data CSV of CsvInsert is split the same way
		assertEquals(java.util.Arrays.asList("a \"q\", b", "c"), java.util.Arrays.asList(MispSchemaUtil.getColumns("\"a \"\"q\"\", b\",c", ',', '"')));
	}
}
