package application.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for handling a local Directory structure.
 * 
 * <div>If the Class was initialized, you must set the directory (absolute) and can define th filter. 
 * The Filter will be evaluate with RegExpressions (i.e. ".*\.txt").</div>
 * <div>The File object and properties will be stored in an internal cache. You can call all methods to revice this properties.</div>
 * <div><i>anySet</i> = getFiles</div>
 * <div><i>anySet</i> = getFileNames</div>
 * <div><i>anySet</i> = getCanonicalFilePaths</div>
 * <div><i>anySet</i> = getFileURLs</div>
 * <div>After reading out all properties, you can cicle through the Set and work with the Files.</div>
 * <div><Code><br>
 * Set fileSet = getFiles();<br>
 * <br>
 * Iterator itFiles = fileSet.iterator();<br>
 * while(itFiles.hasNext){<br>
 *    &nbsp; &nbsp; File curFile = (File)itFiles.next();<br>
 *    &nbsp; &nbsp; if( curFile.getName().equals("myFile.txt") ) {<br>
 *    &nbsp; &nbsp; &nbsp; &nbsp; //[YOUR_CODE]<br>
 *    &nbsp; &nbsp; }__<br>
 * }
 * </code><div>
 * This Class whatch all files from the cache to its changes (modificationsDate). If you change anny file you get 
 * the modified file(s) with the method <i>getModifiedFiles<i>.
 *
 */
public class LocalFileHandler {
    private static Log log = LogFactory.getLog(LocalFileHandler.class);
    
    //this Map must use File as key and must refer to Long Objects as Value (Key: File Value:Long)
    private Map fileCache;
    
    /**
     * Must be set before any getter is used, since the scan builds a File from it.
     */
    private String rootDirectory;
    private String regexFileFilter;
    
    /**
     * Set the fileCache (internal Map of Files).
     * If the filter is <code>null</code> so the filter allows
     * all files.
     *
     */
    private void createFileCache(){
        // Rebuilds the cache from scratch; stored timestamps are lost.
        if(fileCache == null){
            fileCache = new HashMap();
        }else{
            fileCache.clear();
        }
        
        Pattern pattern;
        // A null filter is treated as .*, which matches every name.
        if(regexFileFilter != null){
            pattern = Pattern.compile(regexFileFilter);
        }else{
            pattern = Pattern.compile(".*");
        }
        
        File file = new File(rootDirectory);
        // A missing or non-directory root leaves the cache empty but not null, so later calls do
        // not rescan.
        if (  file.isDirectory() && file.exists() ){
            File[] files = file.listFiles();
            for(int i=0; i < files.length; i++ ){
                File file1 = files[i];
                // The pattern must match the whole name: .*\.txt matches a.txt, while txt alone
                // matches only a file named exactly txt.
                if( pattern.matcher(file1.getName()).matches() ) {
                    // Only regular files are cached, so subdirectories are skipped and the scan is
                    // one level deep. Each file maps to its lastModified time in milliseconds.
                    if ( file1.isFile() ) fileCache.put( file1, new Long(file1.lastModified()) );
                }
            }
        }
    }
    
    /**
     * Get the Files witch are modified
     * since the last calling of this methods.
     * If a file in the cache can't be find on the filesystem, thus it is ignored.
     * @return <code>Set</code>: Values: {@link File}
     * 
     */
    public Set getModifiedFiles(){
        // On the first call the cache is built with current timestamps, so nothing is reported as
        // modified yet.
        if(fileCache == null){
            createFileCache();
        }
        Set set = new HashSet();
        Iterator itFileKeys = fileCache.keySet().iterator();
        while(itFileKeys.hasNext()){
            File curFile = (File)itFileKeys.next();
            // Files deleted since the scan are skipped but stay in the cache; files created later
            // are never added.
            if(curFile.exists()){
                Long curLong = (Long)fileCache.get(curFile);
                if( curFile.lastModified() != curLong.longValue() ){
                    set.add(curFile);
                }
            }
        }
        // Stored timestamps are updated after the scan, so the next call reports only later
        // changes.
        Iterator itSet = set.iterator();
        while(itSet.hasNext()){
            File curFile = (File)itSet.next();
            fileCache.put(curFile, new Long(curFile.lastModified()));
        }
        return set;
    }
    
    /**
     * Return the absolute Path of the Directory Tree, that was set before.
     * 
     * @return {@link String}
     */
    public String getRootDirectory() {
        return rootDirectory;
    }
    
    /**
     * <div>Sets the absolute Path of the Directory Tree, that should be handled.</div>
     * <div>The method must be called before reading out the files, filenames or paths.</div>
     * 
     * @param rootDirectory
     *            must be the absolute path pointing to an exist directory
     *            Structure.
     */
    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
        // Drops the cache so the next call rescans the new directory and restarts modification
        // tracking.
        this.fileCache = null;
    }
    
    /**
     * Returns all files inside the Directory Tree (w/out subdirectories).
     * 
     * @return <code>Set</code> Values: {@link File}
     */
    public Set getFiles() {
        if(fileCache == null){
            createFileCache();
        }
        // Returns the cache's own key set, not a copy; removing an element also removes its cache
        // entry.
        return fileCache.keySet();
    }
    /**
     * Returns all file paths of the File objekts inside the Directory tree.
     * These dates were retrieved with the {@link File#getCanonicalPath()} Method.
     * 
     * @return <code>Set</code> Values: {@link String}
     */
    public Set getCanonicalFilePaths() {
        if(fileCache == null){
            createFileCache();
        }
        try{
            Set set = new HashSet();
            Iterator itFiles = fileCache.keySet().iterator();
            while (itFiles.hasNext()){
                File curFile = (File)itFiles.next();
                // If any path fails, the whole result is null, not a partial set.
                set.add(curFile.getCanonicalPath());
            }
            
            return set;
        }catch(Exception e){
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
        
    }
    /**
     * Returns all names from the File objekts inside the Directory tree.
     * These dates were retrieved with the {@link File.getName()} Method.
     * 
     * @return <code>Set</code> Values: {@link String}
     */
    public Set getFileNames(){        
        if(fileCache == null){
            createFileCache();
        }
        try{
            Set set = new HashSet();
            Iterator itFiles = fileCache.keySet().iterator();
            while (itFiles.hasNext()){
                File curFile = (File)itFiles.next();
                set.add(curFile.getName());
            }
            
            return set;
        }catch(Exception e){
            log.error(e.getLocalizedMessage(), e);
            return null;
        }        
    }
    /**
     * Returns all URLs pointing to the File objekts inside the Directory tree.
     * Retrieved with the {@link File.toURL()} Method.
     * 
     * @return <code>Set</code> Values: {@link URL}
     */
    public Set getFileURLs() {
        if(fileCache == null){
            createFileCache();
        }
        try{
            Set set = new HashSet();
            Iterator itFiles = fileCache.keySet().iterator();
            while (itFiles.hasNext()){
                File curFile = (File)itFiles.next();
                // Any failure returns null instead of a partial set.
                set.add(curFile.toURL());
            }
            
            return set;
        }catch(Exception e){
            log.error(e.getLocalizedMessage(), e);
            return null;
        }        
    }

    /**
     * Returns the Regular Expression filter.
     * 
     * @return Regular Expression (i.e. ".*\.txt")
     */
    public String getRegexFileFilter() {
        return regexFileFilter;
    }

    /**
     * Svae a Regular Expression for filter the files.
     * 
     * @param fileFilter
     *            i.e. ".*\.txt")
     */
    public void setRegexFileFilter(String fileFilter) {
        this.regexFileFilter = fileFilter;
        // Changing the filter drops the cache and its timestamps, so modification tracking
        // restarts.
        this.fileCache = null;
    }
}
