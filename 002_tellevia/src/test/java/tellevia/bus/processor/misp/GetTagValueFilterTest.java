/*
 * Checks that GetTagValueFilter returns the text of the first element that matches both the
 * namespace URI and the local name in a SOAP reply. Here that is 42, not the same-named element in
 * another namespace and not the later 43. It returns null when nothing matches.
 */
package tellevia.bus.processor.misp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GetTagValueFilterTest {

	private static final String REPLY = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'"
			+ " xmlns:misp='http://www.infosharp.org/misp' xmlns:o='urn:other'><s:Body>"
			+ "<o:MostRecentTransactionID>1</o:MostRecentTransactionID>"
			+ "<misp:MostRecentTransactionID>42</misp:MostRecentTransactionID>"
			+ "<misp:MostRecentTransactionID>43</misp:MostRecentTransactionID></s:Body></s:Envelope>";

	@Test
	public void firstElementOfThatNamespaceAndName() throws Exception {
		GetTagValueFilter filter = new GetTagValueFilter("http://www.infosharp.org/misp", "MostRecentTransactionID");
		assertEquals("42", filter.getTagValue(new ByteArrayInputStream(REPLY.getBytes())));
		GetTagValueFilter none = new GetTagValueFilter("http://www.infosharp.org/misp", "Missing");
		assertNull(none.getTagValue(new ByteArrayInputStream(REPLY.getBytes())));
	}
}
