/*
 * Finds component directories under the directory named by the system.component.path property and
 * builds a Spring application context for each from its configuration XML. Each context has the
 * system context as parent and is created with the component's jar class loader as the thread
 * context loader, which is restored afterwards. The contexts are kept in a map keyed by
 * ServiceComponentConfig, which is the only state. Later calls look contexts up by component ID,
 * start or stop their ServiceComponent beans under the same class-loader swap, and close contexts
 * on unload.
 */
package application.runtime;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ServiceComponentLoader{
    
    private static Log log = LogFactory.getLog(ServiceComponentLoader.class);

    /**
     * ServiceComponentConfig does not override equals, so lookups by ID scan the keys and compare
     * getComponentID instead of using get.
     */
    private Map componentContextMap = new HashMap();
    
    /**
     * Returns false only when an exception escapes. Directories whose context is not created still
     * log as loaded, and finding no config files at all also returns true with nothing loaded.
     */
    public boolean loadServiceComponents(ApplicationContext systemContext) {
        try {
            Map configFileMap = retrieveComponentConfigFiles();
            if (configFileMap != null) {
                Iterator itComponentIDs = configFileMap.keySet().iterator();
                while (itComponentIDs.hasNext()) {
                    File curComponentDir = (File)itComponentIDs.next();
                    log.info("---- ["+curComponentDir.getName()+"] ServiceComponent is loading... ----"); 
                    // The cfgdir and libdir names come from system properties and resolve relative
                    // to each component directory. For example, components/foo with libdir name
                    // lib gives components/foo/lib.
                    File configPath = new File(curComponentDir, System.getProperty("system.component.cfgdir.name"));
                    File libPath = new File(curComponentDir, System.getProperty("system.component.libdir.name"));
                    File configFile = new File(configFileMap.get(curComponentDir).toString());
                    
                    ServiceComponentConfig config = new ServiceComponentConfig();
                    config.setComponentID(curComponentDir.getName());
                    config.setConfigPath(configPath.getCanonicalPath());
                    config.setLibraryPath(libPath.getCanonicalPath());                    
                    
                    log.info("Config XML: "+configFile.getCanonicalPath()+" ]");
                    log.info("ComponentID: "+config.getComponentID()+" ]");
                    log.info("Config Files: "+config.getConfigPath()+" ]");
                    log.info("Libraries: "+config.getLibraryPath()+" ]");
                    
                    // Builds the jar class loader now. It stays null when the lib directory is
                    // missing or FileFinder returns null, and the component is then skipped below.
                    ClassLoader cl = config.getClassLoader();
                    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                    
                    try {
                        // A context is created only when the config file exists and a class loader
                        // was built; otherwise nothing is stored for this component.
                        if( configFile != null && configFile.exists() && cl != null ){
                            // set Coponent-ClassLoader (set .jars of Components to Context).
                            Thread.currentThread().setContextClassLoader(cl);
                            // The component loader is the thread's context loader here, so bean
                            // classes resolve from the component jars. systemContext is the parent, so
                            // its beans are visible to the component.
                            // "file:" keeps the absolute path absolute, as openSystemContext does.
                            ConfigurableApplicationContext context = new FileSystemXmlApplicationContext(new String[] { "file:" + configFile.getCanonicalPath() }, systemContext);
                            // Stored only after the context was built without throwing. A failing
                            // constructor ends the whole loop, and the method returns false with
                            // the earlier components still loaded.
                            componentContextMap.put(config, context);
                        }
                    } finally {
                        // restore ClassLoader (to System ClassLoader).
                        // So all other Components cant access Components.
                        Thread.currentThread().setContextClassLoader(oldCl);
                    }
                    log.info("---- ["+curComponentDir.getName()+"] ServiceComponent has loaded. ----");
                }
            }
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Maps each immediate subdirectory of system.component.path to the canonical path of the file
     * in it whose name equals system.component.cfg.name. Returns null rather than an empty map
     * when nothing matches, including when the root directory is absent.
     */
    private Map retrieveComponentConfigFiles() throws IOException {

        Map configFileMap = new HashMap();
        String componentCfgPath = System.getProperty("system.component.path"); //$NON-NLS-1$
        // If system.component.path is unset, new File throws NullPointerException, which
        // loadServiceComponents catches and reports as false.
        File componentRootDir = new File(componentCfgPath);
        if (componentRootDir.exists() && componentRootDir.isDirectory()) {
            File[] componentDirs = componentRootDir.listFiles();
            for (int curIndex = 0; curIndex < componentDirs.length; curIndex++) {
                File curComponentDir = componentDirs[curIndex];
                if (curComponentDir.isDirectory()) {
                    // get Configfile
                    File[] configFiles = curComponentDir.listFiles(
                        new FilenameFilter() {
                            // If the property is unset, equals(null) is false and no file matches.
                            public boolean accept(File dir, String name) {
                                return name.equals(System.getProperty("system.component.cfg.name"));
                            }
                    });
                    for (int curCfgFileIndex = 0; curCfgFileIndex < configFiles.length; curCfgFileIndex++) {
                        File curFile = configFiles[curCfgFileIndex];
                        if (curFile.isFile()) {
                            // Names are unique within one directory, so each component directory
                            // maps to at most one config file.
                            configFileMap.put(curComponentDir, curFile.getCanonicalPath());
                        }
                    }
                }
            }
        }
        if (configFileMap.size() > 0)
            return configFileMap;
        else
            return null;
    }

    public Set getComponentContextSet(){
        return new HashSet(componentContextMap.values());
    }
    
    /**
     * Linear scan that returns the context of the first config whose ID equals componentID, or
     * null when none matches.
     */
    public ConfigurableApplicationContext getComponentContext(String componentID){
        Iterator itConfigs = componentContextMap.keySet().iterator();
        while ( itConfigs.hasNext() ){
            ServiceComponentConfig config = (ServiceComponentConfig)itConfigs.next();
            if( config.getComponentID().equals(componentID) ) {
                return (ConfigurableApplicationContext)componentContextMap.get(config);
            }
        }
        return null;
    }

    /**
     * Returns that component's ServiceComponent beans keyed by bean name, as getBeansOfType gives
     * them, or null for an unknown ID.
     */
    public Map getServiceComponent(String componentID){
        ConfigurableApplicationContext context = getComponentContext(componentID);
        if ( context != null ){
            return context.getBeansOfType(ServiceComponent.class);
        }
        return null;
    }
    
    /**
     * This is the map's live key set; removing from it drops the context without closing it.
     */
    public Set getServiceComponentConfigSet(){
        return componentContextMap.keySet();
    }
    
    public ServiceComponentConfig getServiceComponentConfig(String componentID){
        Iterator itConfigs = componentContextMap.keySet().iterator();
        while ( itConfigs.hasNext() ){
            ServiceComponentConfig config = (ServiceComponentConfig)itConfigs.next();
            if( config.getComponentID().equals(componentID) ) {
                return config;
            }
        }
        return null;
    }

    /**
     * Merges the beans of all contexts by bean name, so a name used in two components keeps only
     * the bean from whichever context is iterated later.
     */
    public Map getServiceComponentMap() {
        Map resultMap = new HashMap();
        Iterator itContexts = componentContextMap.values().iterator();
        while ( itContexts.hasNext() ){
            ConfigurableApplicationContext context = (ConfigurableApplicationContext)itContexts.next();
            Map serviceComponentMap = context.getBeansOfType(ServiceComponent.class);
            resultMap.putAll(serviceComponentMap);
        }
        return resultMap;
    }
    
    /**
     * An unknown ID gives a null key; no null key is ever stored, so get returns null and the
     * method returns false.
     */
    public boolean unloadServiceComponent(String componentID){
        ServiceComponentConfig key = getServiceComponentConfig(componentID);
        ConfigurableApplicationContext context = (ConfigurableApplicationContext)componentContextMap.get(key);
        if ( context != null ){
            context.close();
            componentContextMap.remove(key);
            return true;
        }else {
            return false;
        }
    }

    public boolean unloadServiceComponents(){
        // Keys are copied first because unloadServiceComponent removes entries while the loop
        // runs. The loop stops at the first false and leaves the later components loaded.
        Object[] keys = componentContextMap.keySet().toArray();
        for(int index = 0; index < keys.length; index++){
            ServiceComponentConfig curKey = (ServiceComponentConfig)keys[index];
            if ( !unloadServiceComponent(curKey.getComponentID())){
                return false;
            }
        }
        return true;
    }

    /**
     * Stops every ServiceComponent bean of every loaded component, each under its component's
     * class loader. The first ServiceComponentException ends the run and returns false, leaving
     * the later beans running. The contexts stay open; unloading closes them.
     */
    public boolean shutdownComponents(){
        try {
            Set componentConfigSet = getServiceComponentConfigSet();
            Iterator itConfigs = componentConfigSet.iterator();
            while (itConfigs.hasNext()) {
                ServiceComponentConfig config = (ServiceComponentConfig) itConfigs.next();
                
                ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                // Non-null here, because only configs whose loader was built were stored.
                Thread.currentThread().setContextClassLoader(config.getClassLoader());
                Map componentMap = getServiceComponent(config.getComponentID());
                Iterator itComponents = componentMap.values().iterator();
                try {
                    while (itComponents.hasNext()) {
                        ServiceComponent component = (ServiceComponent) itComponents.next();
                        component.stop();
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(oldCl);
                }
            }
            return true;
        } catch (ServiceComponentException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * With onlyAutoStartComponent true, only beans whose isAutoStart returns true are started;
     * false starts every bean. As with shutdown, the first exception stops the loop and returns
     * false.
     */
    public boolean startComponents(boolean onlyAutoStartComponent){
        try {
            Set componentConfigSet = getServiceComponentConfigSet();
            Iterator itConfigs = componentConfigSet.iterator();
            while (itConfigs.hasNext()) {
                ServiceComponentConfig config = (ServiceComponentConfig) itConfigs.next();
                
                ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(config.getClassLoader());
                Map componentMap = getServiceComponent(config.getComponentID());
                Iterator itComponents = componentMap.values().iterator();
                try {
                    while (itComponents.hasNext()) {
                        ServiceComponent component = (ServiceComponent) itComponents.next();
                        if(!onlyAutoStartComponent){
                            component.start();
                        }else {
                            if(component.isAutoStart()){
                                component.start();
                            }
                        }
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(oldCl);
                }
            }
            return true;
        } catch (ServiceComponentException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
}
