/*
 * Polls one directory on a daemon thread and tells listeners about deleted, created and modified
 * entries. It compares a map of File to last-modified time against a fresh listing on each round.
 * start launches run, which can first fill the map with existing entries so they are not reported
 * as created. run then calls findChangedFiles and sleeps, repeating until stop clears the volatile
 * flag. The directory, filter and ignore setting must be set before start, since start and run
 * read them when they begin.
 */
package application.util.monitor;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can detect the change of files under specified directory.
 * 
 * 
 */
public class DirectoryMonitor implements ChangeMonitor, Runnable {

    private static Log log = LogFactory.getLog(DirectoryMonitor.class);

    /**
     * setPollingInterval raises any smaller value to this, so 200 becomes 1000 ms.
     */
    public static int MIN_POLLING_INTERVAL = 1000;
    // 5 sec.
    public static int DEFUALT_POLLING_INTERVAL = 5000;

    public static int DEFAULT_THREAD_PRIORITY = 1;

    /**
     * Bit flags read by DirectoryChangeMonitorFilter; FILTER_FOR_ALL is 1 | 2 = 3.
     */
    public static int FILTER_FOR_FILE = 0x0001;
    public static int FILTER_FOR_DIRECTORY = 0x0002;
    public static int FILTER_FOR_ALL = FILTER_FOR_FILE | FILTER_FOR_DIRECTORY;

    private File directory = null;
    /**
     * A copy-on-write list lets listeners be added while fireChanged is iterating on the polling
     * thread.
     */
    private List listeners = new CopyOnWriteArrayList();

    private int pollingInterval = DEFUALT_POLLING_INTERVAL;
    /**
     * Maps each known File to its lastModified value, boxed as a Long.
     */
    private Map latestFileCache = new HashMap();

    /**
     * Volatile so that a stop() call from another thread is seen by the polling loop.
     */
    private volatile boolean bExecute = true;

    // Ignore files which exist before the monitor starts.
    private boolean bIgnoreCurrentFiles = true;

    private FileFilter fileFilter = null;

    public void start() 
    {
        // Without a valid directory from setDirectory, no thread is started.
        if (directory == null)
            return;

        // Resetting the flag lets a stopped monitor be started again.
        bExecute = true;
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.setPriority(DEFAULT_THREAD_PRIORITY);
        thread.start();
        
        log.info("DirectoryChangeMonitor has started.");
    }

    public void stop() {

        bExecute = false;
    }

    public void run() {

        if (bIgnoreCurrentFiles)
            createLatestFileCache();

        // stop ends the loop only after the current sleep finishes, so it can take up to one
        // polling interval.
        while (bExecute) {

            log.info("Checking the modified files in ["+ directory.getAbsolutePath() + "].");

            findChangedFiles();

            try {
                Thread.sleep(pollingInterval);
            } catch (InterruptedException e) {
            }
        }
        log.info("DirectoryChangeMonitor has stopeed.");
    }
    
    protected void findChangedFiles() {

        if (directory == null || latestFileCache == null)
            return;

        File file;
        int i;

        // Iterating over a copy lets deleted entries be removed from latestFileCache without
        // breaking the iterator.
        Map workingFileCache = new HashMap(latestFileCache);

        // Firstly, check the deleted files.
        Iterator iFileCache = workingFileCache.keySet().iterator();
        while (iFileCache.hasNext()) {

            file = (File) iFileCache.next();
            if (!file.exists()) {
                log.info("[" + file.getName() + "] was deleted.");
                // A deletion carries three bits: 4 | 2 | 8 = 14.
                fireChanged(ChangeMonitor.CM_DELETED | ChangeMonitor.CM_MODIFIED | ChangeMonitor.CM_MOVED, file);
                latestFileCache.remove(file);
            }
        }

        // Check the modified and created files.

        File[] files;
        if( fileFilter != null)
            files = directory.listFiles(fileFilter);
        else
            files = directory.listFiles();
        // A folder that is gone or unreadable lists nothing; polling goes on.
        if (files == null)
            return;
        
        for (i = 0; i < files.length; i++) {

            file = files[i];

            // File equality compares paths, so an entry listed again matches its cached key.
            if (latestFileCache.containsKey(file)) {

                Long cachedLastModified = (Long) latestFileCache.get(file);

                // Any difference counts as a change, including an older timestamp.
                if (cachedLastModified.longValue() != file.lastModified()) {
                    log.info("[" + file.getName() + "] was modified.");
                    fireChanged(ChangeMonitor.CM_MODIFIED, file);
                    latestFileCache.put(file, new Long(file.lastModified()));
                }
            } else {
                log.info("[" + file.getName() + "] was created.");
                // A new entry is reported as 1 | 2 = 3. If current files are not ignored, the
                // first poll reports every existing entry this way.
                fireChanged(ChangeMonitor.CM_CREATED | ChangeMonitor.CM_MODIFIED, file);
                latestFileCache.put(file, new Long(file.lastModified()));
            }
        }
    }

    protected void createLatestFileCache() {

        if (directory == null)
            return;

        // The map is rebuilt from scratch, so stale entries never survive a reseed.
        latestFileCache.clear();

        File file;
        int i;
        File[] files;
        if( fileFilter != null)
            files = directory.listFiles(fileFilter);
        else
            files = directory.listFiles();
        if (files == null)
            return;
        
        for (i = 0; i < files.length; i++) {

            file = files[i];
            latestFileCache.put(file, new Long(file.lastModified()));
        }
    }

    /*
     * ChangeMonitor interfaces
     */
    public void addChangeMonitorListener(ChangeMonitorListener listener) {

        // A listener already in the list, judged by equals, is not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void fireChanged(int changeType, Object source) {

        if (source == null)
            return;
        Iterator iListener = listeners.iterator();

        ChangeMonitorListener listener;
        while (iListener.hasNext()) {

            listener = (ChangeMonitorListener) iListener.next();
            // Listeners run on the polling thread, so a slow callback delays the next poll.
            listener.onChanged(changeType, source);
        }
    }

    /*
     * Property Accessors
     */
    public File getDirectory() {
        return directory;
    }

    public void setDirectory(String strDirectory) {
        
        File dir = new File(strDirectory);
        // A path that does not exist or is not a directory sets directory to null, which makes
        // start do nothing.
        if (dir != null && dir.exists() && dir.isDirectory())
            this.directory = dir;
        else
            this.directory = null;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    /**
     * @param pollingInterval The pollingInterval to set.
     */
    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval > MIN_POLLING_INTERVAL ? pollingInterval : MIN_POLLING_INTERVAL;
    }
    
    public void setFileFilter(String regexPattern,int filterType)
    {
        Pattern filterPattern = null;
        try {
            // If the pattern is invalid or null, compile throws and the filter keeps only the kind
            // check.
            filterPattern = Pattern.compile(regexPattern);
        } catch (Exception ex) {
            filterPattern = null;
        }
        this.fileFilter = new DirectoryChangeMonitorFilter(filterPattern,filterType);
    }

    public void setIgnoreCurrentFiles(boolean ignoreCurrentFiles) {
        // run reads this flag once, when it begins.
        this.bIgnoreCurrentFiles = ignoreCurrentFiles;
    }
}
