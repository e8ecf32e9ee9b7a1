/*
 * Runs a command in this JVM with a properties file pointing at a temporary component folder and a
 * user beans folder. It then checks which components were started and stopped through
 * RecordingComponent's shared event list. A second phase reopens the context, edits the component
 * configuration and checks that refreshComponentContext stops the loaded components and starts the
 * auto-start ones from the edited file.
 */
package application.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import application.startup.Launcher;

/** Service components under system.component.path and the user context. */
public class ServiceComponentsTest {

	static final String BEANS = "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void componentsStartAndStopWithTheCommandAndUserBeansComeFirst() throws Exception {
		File component = tmp.newFolder("components", "recorder");
		new File(component, "lib").mkdir();
		Files.write(new File(component, "component.cfg.xml").toPath(), (BEANS
				+ "<bean id='auto' class='application.runtime.RecordingComponent'><property name='name' value='auto'/></bean>"
				+ "<bean id='manual' class='application.runtime.RecordingComponent'><property name='name' value='manual'/>"
				+ "<property name='autoStart' value='false'/></bean></beans>").getBytes());
		File beans = tmp.newFolder("beans");
		// The user context defines a commandLineHelper bean, and the usage line checked below
		// shows that this bean is the one used.
		Files.write(new File(beans, "user.xml").toPath(), (BEANS
				+ "<bean id='commandLineHelper' class='application.runtime.CommandLineHandler'>"
				+ "<property name='commandName' value='from-user-context'/>"
				+ "<property name='parser'><bean class='org.apache.commons.cli.DefaultParser'/></property></bean></beans>").getBytes());
		File props = tmp.newFile("props.xml");
		Files.write(props.toPath(), ("<properties>"
				+ "<entry key='application.name'>XslTrans</entry>"
				+ "<entry key='application.main.class'>tellevia.main.XslTrans</entry>"
				+ "<entry key='system.context.cfg.xml'>${application.home}/etc/XslTrans.context.xml</entry>"
				+ "<entry key='system.component.path'>" + tmp.getRoot() + "/components</entry>"
				+ "<entry key='system.user.beans.path'>" + beans + "</entry>"
				+ "</properties>").getBytes());
		// EVENTS is static and shared across runs, so it is cleared before each phase.
		RecordingComponent.EVENTS.clear();

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// With no arguments, the command prints usage to standard output and returns 1; the
			// output is captured to check the command name.
			assertEquals(1, Launcher.runWithProps(props.getPath(), null));
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString(), buffer.toString().startsWith("usage: from-user-context"));
		// Only the auto-start component was started, but both components were stopped when the
		// command ended.
		assertEquals(Arrays.asList("start auto", "stop auto", "stop manual"), RecordingComponent.EVENTS);

		// refreshComponentContext stops them all, loads the component again and starts the auto-start
		// ones
		RecordingComponent.EVENTS.clear();
		assertTrue(BasisRuntime.openContext(true, true, false));
		Path config = new File(component, "component.cfg.xml").toPath();
		// Replacing every 'auto' in the file renames the first component, so its events after the
		// refresh show the file was read again.
		Files.write(config, new String(Files.readAllBytes(config)).replace("'auto'", "'reloaded'").getBytes());
		SystemContext.refreshComponentContext();
		BasisRuntime.closeContext();
		assertEquals(Arrays.asList("start auto", "stop auto", "stop manual", "start reloaded", "stop reloaded", "stop manual"),
				RecordingComponent.EVENTS);
	}
}
