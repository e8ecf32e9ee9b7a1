package application.runtime;

import application.startup.FileFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * <p>The ApplicationContext inititalize helper</p>
 * <p>Provide , open ,close methods for managing of ServiceContext and ApplicationContext</p>
 * <p>ServiceContext is system-specific container, 
 * ApplicationContext is user-specific container (or reference's to ServiceContext components).</p>
 *
 */
public class SystemContext {
	
	/**
	 * Parent of the user context. Lookups through the user context fall back to beans defined
	 * here.
	 */
	private static ConfigurableApplicationContext systemContext = null;
	private static ConfigurableApplicationContext userContext = null;
	private static ServiceComponentLoader componentLoader = null;
    /**
     * One lock guards every open, close and refresh. Java monitors are reentrant, so
     * refreshComponentContext can call the other synchronized methods while holding it.
     */
    private static Object lockObject = new Object();
	
	private static Log log = LogFactory.getLog(SystemContext.class);

	static ApplicationContext getSystemContext(){
		return systemContext;
	}

	
    /**
     * Creating of system context, can be NULL.
     * 
     * @return true - if created ;<br>
     * if failed - return false .
     */
    protected static boolean openSystemContext(){
        synchronized (lockObject) {
            try {
                // An already open context is never replaced; it must be closed first.
                if(systemContext != null)return false;
                
                log.debug(System.getProperty("system.context.cfg.xml"));
                
                // fix path
                String path = System.getProperty("system.context.cfg.xml");
                if(path.startsWith("/")) path = "file://"+path;
                
                systemContext = new FileSystemXmlApplicationContext(path);
                // A constructor never yields null, so reaching this line means success.
                return systemContext != null;
            }
            catch (Exception exc) {
                log.error(exc.getMessage(),exc);
            }
        }
        return false;
    }
	
	
	/**
	 * Loading components from the system context.
	 * 
	 * @return true - if components were loaded or there is nothing to load;
	 * if failed - return FALSE
	 */
	protected static boolean openComponentContext(){
        synchronized (lockObject) {
            try {
                // Components load at most once per loader and only from an open system context.
                // Without a system context the method still reports true.
                if(systemContext != null && componentLoader == null){
                    componentLoader = new ServiceComponentLoader();
                    componentLoader.loadServiceComponents(systemContext);
                }
                return true;
            }
            catch (Exception exc) {
                log.error(exc.getMessage(),exc);
            }
        }
        return false;
	}

	/**
	 * Create user context for general services and beans.
	 * 
	 * @return true - only if user context was created;
	 * otherwise - return FALSE
	 */
	@SuppressWarnings("unchecked")
	protected static boolean openUserContext(){
        synchronized (lockObject) {
            // Needs an open system context and no existing user context; otherwise the result is
            // false.
            if(systemContext != null && userContext == null){
                List list = new ArrayList();

                log.debug(System.getProperty("system.user.beans.path"));
                // The property is split on ";" whatever the platform. Only paths that exist are
                // kept.
                List files = FileFinder.splitFilePath(System.getProperty("system.user.beans.path"),";");
                for(File file:(List<File>)files){
                    // Only .xml files directly inside each listed directory are taken;
                    // subdirectories are not searched.
                    String[] fileNames = FileFinder.getFileNames(file,".*\\.xml");
                    if(fileNames != null) {
                        for(int i=0;i<fileNames.length;i++){
                            // absolute paths, kept absolute as in openSystemContext
                            list.add("file:" + fileNames[i]);
                        }
                    }                                
                }
                
                // With no bean files no user context is made, and getContext falls back to the
                // system context.
                if(list.size() > 0){
                    String[] beanFileNames = (String[])list.toArray(new String[0]);
                    
                    if(beanFileNames != null){
                        // The system context is the parent, so user bean files may refer to system
                        // beans.
                        userContext = new FileSystemXmlApplicationContext(beanFileNames,systemContext);
                        return userContext != null;
                    }
                }
            }
        }
        return false;
	}
	
	/**
	 * Reopen component container.
	 */
	public static void refreshComponentContext(){
        // The lock is held across all three steps, so no other caller sees components half
        // stopped. They are started synchronously before this returns.
        synchronized (lockObject) {
            shutdownComponents();
            closeComponentContext();
            openComponentContext();
            startComponents(true);
            log.info("ComponentContext were refreshed.");
        }
	}
	
	/**
	 * Reopen user context.
	 */
	public static void refreshUserContext(){
        synchronized (lockObject) {
            if(userContext != null){
                userContext.refresh();
                log.info("UserContext were refreshed.");
            }
        }
	}
	
	/**
     * Reopen system context.
     */
    public static void refreshSystemContext(){
        synchronized (lockObject) {
            if(systemContext != null){
                systemContext.refresh();
                log.info("SystemContext were refreshed.");
            }
        }
    }
	   
	/**
	 * Close contexts.
	 */
	public static void close(){
		// The user context closes first because it is a child of the system context. Components
		// close before the system context they were loaded from.
		closeUserContext();
		closeComponentContext();
		closeSystemContext();
	}
	
	/**
	 * Unload the named service component.
	 */
	public static void closeComponentContext(String componentName){
        synchronized (lockObject) {
            if(componentLoader != null){
                componentLoader.unloadServiceComponent(componentName);
            }
        }
	}
	
	/**
	 * Unload all service components.
	 */
	public static void closeComponentContext(){
        synchronized (lockObject) {
            if(componentLoader != null){
                componentLoader.unloadServiceComponents();
                // Clearing the field lets openComponentContext load the components again.
                componentLoader = null;
            }
        }
	}
	
	/**
	 * Close of system context. 
	 */
	public static void closeSystemContext(){
        synchronized (lockObject) {
            if(systemContext != null){
                systemContext.close();
                // Clearing the field lets openSystemContext create the context again.
                systemContext = null;
                log.info("SystemContext was closed.");
            }
        }
	}

    /**
	 * Close of user context. 
	 */
	public static void closeUserContext(){
        synchronized (lockObject) {
            if(userContext != null){
                userContext.close();
                userContext = null;
                log.info("UserContext was closed.");
            }
        }
	}
	
	/**
	 * Returning user context or system context  , if user context not exist.
	 * @return ApplicationContext or NULL
	 */
	public static ApplicationContext getContext(){
		// The user context is preferred, because it also resolves system beans through its parent.
		if(userContext != null) return userContext;
		if(systemContext != null) return systemContext;
		return null;
	}

	/**
	 * Returning component.
	 * 
	 * @param beanName name of component
	 * @return Object or NULL if no context exists.
	 */
	public static Object getBean(String beanName){
		// Null only when no context is open. A missing bean is reported by Spring's getBean, not
		// by a null return.
		if(userContext != null) return userContext.getBean(beanName);
		if(systemContext != null) return systemContext.getBean(beanName);
		return null;
	}

	/**
	 * Returning component.
	 * 
	 * @param beanName name of component
	 * @param beanType class of component
	 * @return Object or NULL if no context exists.
	 */
	public static Object getBean(String beanName,Class beanType){
		if(userContext != null) return userContext.getBean(beanName,beanType);
		if(systemContext != null) return systemContext.getBean(beanName,beanType);
		return null;
	}

	/**
	 * <p>Stop the services , containing in component container.</p>
	 * 
	 * @return true - if stopped or no components are loaded
	 */
	public static boolean shutdownComponents(){
        synchronized (lockObject) {
            try {
                // Having no loader counts as success.
                if(componentLoader == null) return true;
                return componentLoader.shutdownComponents();
            }
            catch(Exception exc){
                log.error(exc.getMessage(),exc);
            }
            return false;
        }
	}

	/**
	 * <p>Start the services , containing in component container.</p>
	 * 
	 * @param onlyAutoStartComponent - if true then only the services whose isAutoStart is true are started
	 * @return true - if started or no components are loaded
	 */
	public static boolean startComponents(boolean onlyAutoStartComponent){
        synchronized (lockObject) {
            try {
                if(componentLoader == null) return true;
                return componentLoader.startComponents(onlyAutoStartComponent);
            }
            catch(Exception exc){
                log.error(exc.getMessage(),exc);
            }
            return false;
        }
	}

	
}
