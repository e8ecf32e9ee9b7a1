/*
 * Sends a one-processor message through MispSoapClient to the host and port set in the message
 * properties, and returns the message of the MispSoapException it must throw. A SOAP fault from
 * the server and a refused connection both surface as that exception, carrying the fault text or
 * the connection error.
 */
package tellevia.bus.processor.misp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;

public class MispSoapClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String send(String port, String request) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), request.getBytes());
		StandardMessage message = new StandardMessage();
		StandardPayload payload = new StandardPayload();
		payload.attach(file);
		message.setPayload(payload);
		message.setProperties(new Properties());
		message.getProperties().setProperty("mispsoapclient.server.host", "localhost");
		message.getProperties().setProperty("mispsoapclient.server.port", port);
		message.setProcessorList(new ArrayList());
		message.getProcessorList().add(new MispSoapClient());
		try {
			message.send();
		} catch (MispSoapException e) {
			return e.getMessage();
		}
		// fail always throws, so the return after it only satisfies the declared return type.
		fail("no MispSoapException");
		return null;
	}

	@Test
	public void faultAndRefusedConnectionEndInMispSoapException() throws Exception {
		assertTrue(send("5050", "<misp:Unknown xmlns:misp='http://www.infosharp.org/misp'/>")
				.startsWith("SOAP Fault: Unknown operation {http://www.infosharp.org/misp}Unknown"));
		// Port 1 is expected to refuse the connection, so the exception message carries the socket
		// error.
		assertTrue(send("1", "<a/>").contains("Connection refused"));
	}
}
