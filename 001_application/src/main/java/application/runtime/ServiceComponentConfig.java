/*
 * Describes one component: its ID, its config and library directories, and a class loader built
 * lazily from the jars in the library directory. getClassLoader triggers that build on first use,
 * so the library path must be set before the loader is asked for.
 */
package application.runtime;

import application.startup.EnvironmentConfigurator;
import application.startup.FileFinder;

import java.io.File;
import java.util.List;

public class ServiceComponentConfig {

    private String componentID;

    private String libraryPath;

    private String configPath;
    
    private ClassLoader classLoader;
    
    public ClassLoader getClassLoader() {
        initialize();
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public void initialize(){
        // A loader that already exists is kept, whether built earlier or set through
        // setClassLoader. If none could be built, each call scans again and getClassLoader keeps
        // returning null.
        if (classLoader != null) return;
        
        File file = new File(libraryPath);
        if ( file.exists() && file.isDirectory() ){
            List files = FileFinder.getFiles(file, ".*\\.jar");
            if ( files != null ){
                classLoader = EnvironmentConfigurator.createClassLoader(files);
            }
        }
    }
}
