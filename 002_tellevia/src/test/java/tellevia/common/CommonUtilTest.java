/*
 * Checks the GetFeature request XML that CommonUtil writes into a folder for a name given as
 * {namespace}local. With no transaction id and the flag true, it asks for a count filtered on
 * True. With id 7 and false, it asks for features whose _transaction_id_ is greater than 7, joined
 * by And with True. The namespace becomes the default namespace and the local name the typeName.
 */
package tellevia.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getFeatureRequestWithoutConditionFiltersOnTrueOrTransaction() throws Exception {
		System.setProperty("system.internal.encoding", "UTF-8");
		CommonUtil.FeatureName name = CommonUtil.getFeatureName("{urn:ex}Shop", null);
		File all = CommonUtil.createGetFeatureRequestXml(tmp.getRoot(), name, null, true);
		assertEquals("<?xml version='1.0' encoding='UTF-8'?><misp:GetFeature xmlns:misp='http://www.infosharp.org/misp'"
				+ " xmlns='urn:ex'><misp:Query typeName='Shop' mode='count'><misp:Filter><misp:True/></misp:Filter>"
				+ "</misp:Query></misp:GetFeature>", new String(Files.readAllBytes(all.toPath()), "UTF-8"));
		File diff = CommonUtil.createGetFeatureRequestXml(tmp.getRoot(), name, "7", false);
		assertEquals(true, new String(Files.readAllBytes(diff.toPath()), "UTF-8").contains("mode='features'><misp:Filter>"
				+ "<misp:And><misp:PropertyIsGreaterThan><misp:PropertyName>@_transaction_id_</misp:PropertyName>"
				+ "<misp:Literal>7</misp:Literal></misp:PropertyIsGreaterThan><misp:True/></misp:And>"));
	}
}
