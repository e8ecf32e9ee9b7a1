/*
 * Checks that a CommandLineHandler set up through its setters returns parameters keyed by an
 * option's arg name.
 */
package application.runtime;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.junit.Test;

/** The options of a command as its Spring context sets them. */
public class CommandLineHandlerTest {

	@Test
	public void aValueOptionBindsItsValueUnderItsArgName() {
		CommandLineOption in = new CommandLineOption();
		in.setOptionName("in");
		in.setArgName("file");
		in.setHasValue(true);
		CommandLineHandler handler = new CommandLineHandler();
		handler.setParser(new DefaultParser());
		handler.setOptionList(Arrays.asList(in));
		// The value comes back as a String array under the arg name file, not under the option
		// name in.
		Map parameters = handler.retrieveParameterMap(new String[] {"-in", "a.xml"});
		assertArrayEquals(new String[] {"a.xml"}, (String[]) parameters.get("file"));
	}
}
