/*
 * Accepts an entry only when its kind (plain file or directory) has its bit set in filterType and,
 * if a pattern is given, its whole name matches it.
 */
package application.util.monitor;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * This fileFilter is for DirectoryMonitor to select files and directories by type and name pattern.
 * 
 * 
 */
public class DirectoryChangeMonitorFilter implements FileFilter {
  

    private Pattern filterPattern;
    private int filterType;
    protected DirectoryChangeMonitorFilter(Pattern filterPattern,int filterType) {
        this.filterPattern = filterPattern;
        this.filterType = filterType;
    }

    public boolean accept(File file) {
        
        if( (filterType & DirectoryMonitor.FILTER_FOR_FILE) <= 0 && file.isFile())
            return false;
        if( (filterType & DirectoryMonitor.FILTER_FOR_DIRECTORY) <= 0 && file.isDirectory())
            return false;
        
        // A null pattern, as left by a failed compile in setFileFilter, admits every entry whose
        // kind is enabled.
        if( filterPattern == null )
            return true;
        
        return filterPattern.matcher(file.getName()).matches();
    }

}
