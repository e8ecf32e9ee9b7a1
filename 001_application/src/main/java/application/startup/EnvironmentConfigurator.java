package application.startup;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Класс настройки окружения выполнения.
 *
 * 
 */

public class EnvironmentConfigurator {	
	
	/**
	 * Режим вывода системных сообщений.
	 */
	private static boolean silentMode;
	
	/**
	 * Основной класс приложения.
	 */
	private static Object mainClassInstance;	
	 /**
     * Устанавливает общие свойства и свойства контекста системы.
     * 
     * @return true - если ошибок нет
     */
    @SuppressWarnings("unchecked")
    public static boolean initialize(String systemPropsFile, boolean blLoadClass)
    {
        // The file reaches initialize(boolean) only through the system.properties.xml property;
        // that method takes no path.
        System.setProperty("system.properties.xml", systemPropsFile);
        return initialize(blLoadClass);
    }

	
	/**
	 * Загрузка начального набора свойств и подготовка окружения.
	 * 
	 * @return true - успешно.
	 */
	@SuppressWarnings("unchecked")
	public static boolean initialize(boolean blLoadClass){
		try{
			// Nothing is prepared without a Java home.
			if(SystemProps.getJavaHome() == null){
				System.out.println("[JAVA_HOME] or [system.java.home] is not found.");
				return false;
			}
			
			
			// Загрузка системных свойств.
			Properties props = SystemProps.loadSystemProperties();
			if(props == null) return false;
	
			
			//Выставление режима вывода системных сообщений
			silentMode = "true".equalsIgnoreCase(System.getProperty("system.silent.mode"));
			// Вывод приветствия приложения.
			
			if(!silentMode && System.getProperties().containsKey("application.description")){
				// The banner is printed only when application.description is set.
				System.out.println(System.getProperty("application.description"));
				System.out.println(System.getProperty("application.name")+" is starting...");
			}
					
				if(!silentMode){
					System.out.println("[JAVA_HOME] system.java.home="+System.getProperty("system.java.home"));
					System.out.println("[APPLICATION_HOME] application.home="+System.getProperty("application.home"));
				}
				// Отладочный вывод системных свойств.
				if(!silentMode){
					// Keys are sorted so the dump has a stable order. They must be mutually
					// comparable.
					List propsList = new ArrayList(props.keySet());
					Collections.sort(propsList);
					Object key;
					Iterator itKeys = propsList.iterator();
					while (itKeys.hasNext()) {
						key = itKeys.next();
						System.out.println("[EnvironmentConfigurator] "+key.toString()+"="+props.get(key).toString());
					}
				}
			
			// Подготовка и проверка рабочих каталогов, если их на будет - они создаются.
			if(!silentMode) System.out.println("[EnvironmentConfigurator]Checking working directories...");
			// A directory failure only warns and startup continues. The warning prints even in
			// silent mode.
			boolean prepareWorkDirResult = prepareWorkDirectory();
			if(!silentMode && prepareWorkDirResult) System.out.println("[EnvironmentConfigurator]The working directories was prepared.");
			if(!prepareWorkDirResult) System.out.println("Warning - The working directories was not prepared!");

			//Создание ClassLoader'а
			if(!silentMode) System.out.println("[EnvironmentConfigurator]Creating the ClassLoader ...");
			// When false, the current context class loader stays in place; Start2 runs this way.
			if(blLoadClass){
				ClassLoader cl = getClassLoader();
				if(cl == null){
					System.out.println("Error - The ClassLoader initializing failed.");
					return false;
				}
				// startMainClass and shutdownMainClass load the application class through this
				// loader.
				Thread.currentThread().setContextClassLoader(cl);
			}
			if(!silentMode) System.out.println("[EnvironmentConfigurator]The ClassLoader was created and set to ContextClassLoader.");
			return true;
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return false;
	}

	/**
	 * Подготовка рабочего каталога.
	 * 
	 * @return true - рабочий каталог был подготовлен успешно.
	 */
	public static boolean prepareWorkDirectory(){
		// &= still calls every createDirectory after a failure, so all directories are attempted.
		// An unset property counts as a failure.
		boolean result  = createDirectory(System.getProperty("system.work.path"));
		result &= createDirectory(System.getProperty("system.work.log.path"));
		result &= createDirectory(System.getProperty("system.user.classes.path"));
		result &= createDirectory(System.getProperty("system.user.lib.path"));
		result &= createDirectory(System.getProperty("system.user.beans.path"));
		result &= createDirectory(System.getProperty("system.user.properties.path"));
		return result;
	}

	/**
	 * Создание каталога, если его нет.
	 * 
	 * @return true - каталог существует или был создан; false - если путь не задан или создать не удалось.
	 */
	protected static boolean createDirectory(String path){
		if(path != null){
			File directory = new File(path);
			if(!directory.exists()){
				// mkdirs also creates missing parent directories.
				return directory.mkdirs();
			}else return true;
		}
		return false;		
	}
	
	/**
	 * Запуск основного класа приложения.
	 * Создаётся обьект класса, и у него вызывается метод запуска.
	 * 
	 * @param args - параметры для запускаемого класа.
	 * @return - то что вернул метод.
	 */
	public static Object startMainClass(String[] args){
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String mainClass = System.getProperty("application.main.class");
		String methodName = System.getProperty("application.start.class.method");
		// Instance mode: the main class needs a public no-argument constructor. The created object
		// is kept for shutdownMainClass.
		return invokeMethod(cl,mainClass,methodName,args,false);
	}

	/**
	 * Calls the no-argument shutdown method on the instance made by startMainClass. If no instance
	 * exists, only a static method can succeed. Any failure is printed and yields null.
	 */
	public static Object shutdownMainClass(){
		String mainClassName = System.getProperty("application.main.class");
	    String methodName = System.getProperty("application.shutdown.class.method");
	    
		try{
			if(!silentMode) System.out.println("[EnvironmentConfigurator]Invoking ["+mainClassName+"."+methodName+"]");
			
			Class mainClass = Thread.currentThread().getContextClassLoader().loadClass(mainClassName);
			    
			Class[] paramTypes = new Class[]{};
			Method main = mainClass.getMethod(methodName,paramTypes);
			Object[] args = new Object[]{};
			return main.invoke(mainClassInstance,args);
		}catch(Exception exc){
			exc.printStackTrace();
		}		
		return null;
	}


	/**
	 * Вызвать метод из какого-нибудь класа.
	 * 
	 * @param cl класс лоадер (в какой среде искать класы).
	 * @param mainClassName имя класа.
	 * @param methodName имя метода.
	 * @param params массив строк.
	 * @param bStaticMedhod true - вызов статического метода, иначе создаётся обьект класса.
	 * @return результат, который вернул указанный метод.
	 */
	protected static Object invokeMethod(ClassLoader cl,String mainClassName,String methodName,String[] params,boolean bStaticMedhod){
		// A null loader, class name or method name returns null without trying.
		if(cl != null && mainClassName != null && methodName != null){
			Object result = null;
			try{
				if(!silentMode) System.out.println("[EnvironmentConfigurator]Invoking ["+mainClassName+"."+methodName+"]");
				
				Class mainClass = cl.loadClass(mainClassName);
				    
				// The target method must take exactly one String[] (or String...).
				Class[] paramTypes = new Class[]{String[].class};
				Method main = mainClass.getMethod(methodName,paramTypes);
				Object[] args = new Object[]{params};
				if(!bStaticMedhod){
					// Replaces any instance kept from an earlier call.
					mainClassInstance = mainClass.newInstance();		
					result = main.invoke(mainClassInstance,args);		
				}else{
					result = main.invoke(null,args);
				}
				return result;
			}catch(Exception exc){
				exc.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
     * Creating ClassLoader and set parent to specified ClassLoader 
     * 
     * @param classpathList 
     * @return
     */
	public static ClassLoader createClassLoader(List classpathList) {
	    
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		// Parent order: the context loader, then this class's loader, then the system loader.
		if(parent == null) parent = EnvironmentConfigurator.class.getClassLoader();
		if(parent == null) parent = ClassLoader.getSystemClassLoader();
		
		List url_list = new ArrayList(classpathList.size());
		Iterator itr_classpath = classpathList.iterator();
		File currentFile;

		try {
			while(itr_classpath.hasNext()){
				currentFile = (File)itr_classpath.next();
				// Elements must be File. Any other type fails with a ClassCastException, which
				// only getClassLoader catches.
				url_list.add(currentFile.toURL());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// One bad entry means no loader at all.
			return null;
		}
		
		// Преобразование classpath в массив URL
		URL[] urls = (URL[]) url_list.toArray(new URL[0]);

		// общее разрешение
		return URLClassLoader.newInstance(urls, parent);
	}
	
	
	/**
	 * Формирование списка путей к классам.
	 * 
	 * @param classpathList - результирующий список путей к классам.
	 * @param filepath - пути к файлам или каталогам.
	 */
	private static void createClasspathList(List classpathList,String filepath){
		File classpath_file;
		File[] files;
		File currentFile;
		File child_classpath_file;
		
		// filepath - путь к файлу .jar или к папке
		StringTokenizer token = new StringTokenizer(filepath, File.pathSeparator);
		String currentPath;
		try {
			// Tokens are split on File.pathSeparator and empty tokens are skipped. Paths that do
			// not exist are dropped silently.
			while(token.hasMoreTokens()){
				currentPath = token.nextToken();
				File file = new File(currentPath);
				if(file.exists()){
					// Canonical form makes the same directory reached by different paths compare
					// equal in contains.
					classpath_file = file.getCanonicalFile();
					
					// является ли каталогом
					if(classpath_file.isDirectory()){
						// The directory itself is added for loose classes. Its .jar and .zip files
						// follow, and subdirectories are handled recursively.
						if(!classpathList.contains(classpath_file)){
							classpathList.add(classpath_file);
						}
						
						files = classpath_file.listFiles();
						
						// добавление путей в массив
						for(int fileCount=0;fileCount<files.length;fileCount++){
							currentFile = files[fileCount];
							child_classpath_file = currentFile.getCanonicalFile();

							// является ли каталогом
							if(child_classpath_file.isDirectory()){
								createClasspathList(classpathList,child_classpath_file.getAbsolutePath());
							}else if(child_classpath_file.getName().matches(".*\\.jar") || child_classpath_file.getName().matches(".*\\.zip")){
								if(!classpathList.contains(child_classpath_file)){
									classpathList.add(child_classpath_file);
								}
							}
						}
					}else if(file.isFile()){
						// A plain file is taken only if it is a .jar or .zip. Its canonical form
						// is used for the duplicate check.
						if((file.getName().matches(".*\\.jar") || file.getName().matches(".*\\.zip")) && !classpathList.contains(classpath_file)){
							classpathList.add(classpath_file);
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception stops the walk, but entries already added remain.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Создание ClassLoader контекста.
	 * 
	 * @return ClassLoader - контекст.
	 */
	public static ClassLoader getClassLoader(){
		// Order matters: URLClassLoader asks its parent first, then searches the URLs in list
		// order. So system libs win over user libs, which win over classes.
		try {
			List classpath_list = new ArrayList();
			if(System.getProperties().containsKey("system.lib.path"))
				createClasspathList(classpath_list,System.getProperty("system.lib.path"));

			if(System.getProperties().containsKey("system.user.lib.path"))
				createClasspathList(classpath_list,System.getProperty("system.user.lib.path"));
			
			if(System.getProperties().containsKey("system.classes.path"))	
			    createClasspathList(classpath_list,System.getProperty("system.classes.path"));
			
			return createClassLoader(classpath_list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
