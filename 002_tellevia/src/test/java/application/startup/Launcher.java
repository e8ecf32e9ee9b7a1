package application.startup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs a command the way bin/tellevia does, through Start2 with the shipped configuration, in
 * this JVM. The working directory is the checkout (application.home).
 */
public class Launcher {

	public static final String HOME = new File("").getAbsolutePath();
	public static final String TEST_DATA = HOME + "/002_tellevia/src/test/resources/";

	/**
	 * The commands run so far. Kept reachable: a command's finalizer closes the static contexts,
	 * which in this JVM would be those of a later run.
	 */
	private static final java.util.List<Object> RUN = new java.util.ArrayList<>();

	/** What the last run wrote to standard error. */
	public static String err = "";

	public static int run(String command, String... args) {
		return runWithProps(HOME + "/etc/" + command + ".properties.xml", null, args);
	}

	/** stdin: one char a byte (ISO-8859-1). */
	public static int runWithStdin(String stdin, String command, String... args) {
		return runWithProps(HOME + "/etc/" + command + ".properties.xml", stdin, args);
	}

	/** Starts the command in a JVM of its own, for the -loop modes that never return. */
	public static Process spawn(File log, String command, String... args) throws java.io.IOException {
		return spawn(log, null, command, args);
	}

	/** The same, with standard input read from a file. */
	public static Process spawn(File log, File stdin, String command, String... args) throws java.io.IOException {
		java.util.List<String> line = new java.util.ArrayList<>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dapplication.home=" + HOME, "-Dsystem.properties.xml=" + HOME + "/etc/" + command + ".properties.xml",
				"application.startup.Start2"));
		line.addAll(java.util.Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(log);
		return (stdin == null ? builder : builder.redirectInput(stdin)).start();
	}

	public static int runWithProps(String propsFile, String stdin, String... args) {
		System.setProperty("application.home", HOME);
		System.setProperty("system.properties.xml", propsFile);
		// applyDefaultSystemProperties prefixes the path with the home on every start
		SystemProps.DEFAULT_SYSTEM_PROPERTIES_XML = SystemProps.DEFAULT_SYSTEM_PROPERTIES_XML2;
		InputStream in = System.in;
		PrintStream errStream = System.err;
		ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin == null ? new byte[0] : stdin.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
		System.setErr(new PrintStream(errBuffer, true));
		try {
			return Start2.start(args);
		} finally {
			try {
				java.lang.reflect.Field instance = EnvironmentConfigurator.class.getDeclaredField("mainClassInstance");
				instance.setAccessible(true);
				RUN.add(instance.get(null));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			System.setIn(in);
			System.setErr(errStream);
			err = errBuffer.toString();
		}
	}
}
