/*
 * Runs a polling DirectoryMonitor on a temporary folder and records each event the listener gets
 * as its type bits and file name, in order. The helper builds a monitor with a 100 ms interval.
 * waitFor polls for up to about six seconds until the expected count is reached, then waits one
 * more interval so that any extra event would show in the assertion.
 */
package application.util.monitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DirectoryMonitor with DirectoryChangeMonitorFilter. */
public class DirectoryMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled from the monitor's thread, hence the synchronized add; the tests read it only after
	 * waiting.
	 */
	final List<String> events = new ArrayList<>();

	DirectoryMonitor monitor(String pattern, int type, boolean ignoreCurrent) {
		DirectoryMonitor monitor = new DirectoryMonitor();
		monitor.setDirectory(tmp.getRoot().getPath());
		monitor.setPollingInterval(100);
		monitor.setFileFilter(pattern, type);
		monitor.setIgnoreCurrentFiles(ignoreCurrent);
		monitor.addChangeMonitorListener((type1, source) -> {
			synchronized (events) {
				events.add(type1 + " " + ((File) source).getName());
			}
		});
		return monitor;
	}

	void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 60 && events.size() < count; i++) Thread.sleep(100);
		Thread.sleep(100);
	}

	@Test
	public void createdModifiedAndDeletedFilesReachTheListener() throws Exception {
		File old = tmp.newFile("old.txt");
		tmp.newFolder("dir.txt");
		DirectoryMonitor monitor = monitor(".*\\.txt", DirectoryMonitor.FILTER_FOR_FILE, true);
		monitor.start();
		// Gives the monitor time for its first scan, so old.txt and dir.txt count as current files
		// and are not reported.
		Thread.sleep(300);
		File file = tmp.newFile("new.txt");
		tmp.newFile("new.csv");
		waitFor(1);
		file.setLastModified(file.lastModified() - 10000);
		waitFor(2);
		file.delete();
		waitFor(3);
		monitor.stop();
		// Event types are bit flags: a creation arrives as CM_CREATED with CM_MODIFIED, and a
		// deletion as CM_DELETED with CM_MODIFIED and CM_MOVED.
		int created = ChangeMonitor.CM_CREATED | ChangeMonitor.CM_MODIFIED;
		int deleted = ChangeMonitor.CM_DELETED | ChangeMonitor.CM_MODIFIED | ChangeMonitor.CM_MOVED;
		assertEquals(Arrays.asList(created + " new.txt", ChangeMonitor.CM_MODIFIED + " new.txt", deleted + " new.txt"), events);
		assertEquals(true, old.exists());
	}

	@Test
	public void filesThereBeforeTheStartCountWhenNotIgnored() throws Exception {
		tmp.newFile("a.txt");
		tmp.newFolder("sub");
		// With ignoreCurrentFiles false, the directory filter and no pattern, a.txt is skipped and
		// the existing folder sub is reported as created.
		monitor(null, DirectoryMonitor.FILTER_FOR_DIRECTORY, false).start();
		waitFor(1);
		assertEquals(Arrays.asList((ChangeMonitor.CM_CREATED | ChangeMonitor.CM_MODIFIED) + " sub"), events);
	}

	@Test
	public void monitoringGoesOnWhileTheFolderIsGone() throws Exception {
		File folder = tmp.newFolder("watched");
		File file = new File(folder, "a.txt");
		file.createNewFile();
		DirectoryMonitor monitor = monitor(null, DirectoryMonitor.FILTER_FOR_ALL, true);
		monitor.setDirectory(folder.getPath());
		monitor.start();
		Thread.sleep(300);
		file.delete();
		// The watched folder itself disappears; the monitor is expected to report the deletion,
		// keep polling, and report b.txt once the folder is back.
		folder.delete();
		waitFor(1);
		Thread.sleep(300);
		folder.mkdir();
		new File(folder, "b.txt").createNewFile();
		waitFor(2);
		monitor.stop();
		int created = ChangeMonitor.CM_CREATED | ChangeMonitor.CM_MODIFIED;
		int deleted = ChangeMonitor.CM_DELETED | ChangeMonitor.CM_MODIFIED | ChangeMonitor.CM_MOVED;
		assertEquals(Arrays.asList(deleted + " a.txt", created + " b.txt"), events);
	}
}
