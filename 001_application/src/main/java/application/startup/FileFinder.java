package application.startup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class FileFinder {

    /**
     * Never returns null: a missing directory, null arguments or no match all give an empty array.
     * Entries are absolute paths.
     */
    public static String[] getFileNames(File file,String regexp) {
        List files = getFiles(file, regexp);
        if(files != null){
            List list = new ArrayList(files.size());
            for(File foundFile : (List<File>) files){
                list.add(foundFile.getAbsolutePath());
            }
            if(list.size() > 0) return (String[])list.toArray(new String[0]);
            else return new String[]{};
        }
        return new String[]{};
    }
    
    /**
     * @param file - директория
     * @param regexp - регулярное выражение
     * @return List файлов
     */
    public static List getFiles(File file,String regexp){
        return getFiles(file,regexp,false);
    }

    /**
     * @param file - директория
     * @param regexp - регулярное выражение
     * @return List URL файлов
     */
    public static List getURLs(File file,String regexp){
        return getFiles(file,regexp,true);
    }
    
    /** 
     * 
     * @param file - директория
     * @param regexp - регулярное выражение
     * @param asUrls - если true - то возвращает список URL иначе список File
     * @return
     */
    private static List getFiles(File file,String regexp,boolean asUrls){
        
        // Null means bad arguments, no such directory, or a failure. An empty list means the
        // directory had no matches.
        if(file == null || regexp == null) return null;

        if(file.exists() && file.isDirectory()){
            try {
                Pattern pattern = Pattern.compile(regexp);
                File[] files;
                List list = new ArrayList();
                // Only direct children are checked; there is no recursion.
                files = file.listFiles();
                for(int i=0;i<files.length;i++){
                    // matches() needs the whole name to match, e.g. ".*\\.xml" accepts beans.xml
                    // but not beans.xml.bak.
                    if(pattern.matcher(files[i].getName()).matches()){
                        if(asUrls) list.add(files[i].toURL());
                        else list.add(files[i]);
                    }
                }
                return list;
            } catch (Exception e) {
            	// Errors, including an invalid regexp, are printed and give null.
            	System.out.println(e.getLocalizedMessage());
            }
        }else return null;
        return null;
    }


    /**
     * Разбиение строки путей на список существующих файлов.
     * 
     * @param filepaths - строка путей, разделённых разделителем
     * @param separator - разделитель имен файлов
     * @return List файлов
     */
    public static List splitFilePath(String filepaths,String separator){

        if(filepaths == null || separator == null) return null;

        // Each character of separator is a delimiter and empty tokens are skipped, so "a;;b"
        // yields a and b.
        StringTokenizer token = new StringTokenizer(filepaths, separator);
        try {
            List list = new ArrayList();
            while(token.hasMoreTokens()){
                File file = new File(token.nextToken());
                // Missing paths are dropped. Canonical form removes duplicates.
                if(file.exists()){
                    File path = file.getCanonicalFile();
                    if(!list.contains(path)){
                        list.add(path);
                    }
                }
            }
            return list;
        } catch (Exception e) {
        	System.out.println(e.getLocalizedMessage());
        }
        return null;
    }
    
}
