/*
 * Checks LocalFileHandler on a temporary folder: getFileNames filters names by the regex, and
 * getModifiedFiles reports each changed file once.
 */
package application.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A folder's files by regex, and the ones modified since the last call. */
public class LocalFileHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filesByRegexAndModifiedSinceLastCall() throws Exception {
		File a = tmp.newFile("a.txt");
		tmp.newFile("b.txt");
		tmp.newFile("c.csv");
		// A folder named d.txt matches the regex, but only files are expected among the names.
		tmp.newFolder("d.txt");
		LocalFileHandler handler = new LocalFileHandler();
		handler.setRootDirectory(tmp.getRoot().getPath());
		handler.setRegexFileFilter(".*\\.txt");
		assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), handler.getFileNames());
		assertEquals(Collections.emptySet(), handler.getModifiedFiles());
		// Moving the modification time back ten seconds counts as a change, and the following call
		// reports nothing again.
		a.setLastModified(a.lastModified() - 10000);
		assertEquals(Collections.singleton(a), handler.getModifiedFiles());
		assertEquals(Collections.emptySet(), handler.getModifiedFiles());
	}
}
