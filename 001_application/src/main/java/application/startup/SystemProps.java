package application.startup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the startup property keys and their defaults, and loads them into JVM system properties in
 * layers. Each later layer overrides the earlier ones.
 */
public class SystemProps 
{
	/** 시스템 속성 파일 정보 **/
	public static final String PROPS_SYSTEM_PROPERTIES_XML = "system.properties.xml";
	/** 기본 시스템 속성 파일 정보 **/
	public static final String DEFAULT_SYSTEM_PROPERTIES_XML2 = "etc/default.system.properties.xml";
        /**
         * Not final, unlike DEFAULT_SYSTEM_PROPERTIES_XML2, because applyDefaultSystemProperties
         * prefixes it with the application home.
         */
        public static String DEFAULT_SYSTEM_PROPERTIES_XML =  "etc/default.system.properties.xml";

	/** 애플리케이션 이름 **/
	public static final String PROPS_APPLICATION_NAME = "application.name";
	/** 애플리케이션 설명 **/
	public static final String PROPS_APPLICATION_DESC = "application.description";
	/** 애플리케이션 메인 클래스 **/
	public static final String PROPS_APPLICATION_MAIN_CLASS = "application.main.class";
	/** 애플리케이션 홈 디렉토리 **/
	public static final String PROPS_APPLICATION_HOME = "application.home";
	/** 애플리케이션 시작 메소드 **/
	public static final String PROPS_APPLICATION_START_CLASS_METHOD = "application.start.class.method";
	/** 애플리케이션 종료 메소드 **/
	public static final String PROPS_APPLICATION_SHUTDOWN_CLASS_METHOD = "application.shutdown.class.method";
	
	/** 애플리케니션 시작 메소드 기본값 **/
	public static final String DEFAULT_APPLICATION_START_CLASS_METHOD = "main";
	/** 애플리케이션 종료 메소드 기본값 **/
	public static final String DEFAULT_APPLICATION_SHUTDOWN_CLASS_METHOD = "shutdown";
	/** 애플리케이션 홈 디렉토리 기본값  **/
	public static final String DEFAULT_APPLICATION_HOME = ".";
	
	/** 플랫폼 전용 Java 경로 (환경변수) **/
	public static String PROPS_ENV_JAVA_HOME = "JAVA_HOME";
	/** 플랫폼 전용 애플리케이션 경로 (환경변수) **/
	public static String PROPS_ENV_APPLICATION_HOME = "APPLICATION_HOME";
	/** 플랫폼 전용 애플리케이션 경로 기본값 (환경변수) **/
	public static String DEFAULT_ENV_APPLICATION_HOME = ".";
	
	/** 애플리케이션 전체 환경설정 디렉토리 **/
	public static final String PROPS_SYS_ETC_PATH = "system.etc.path";
	/** 애플리케이션 수행모드 **/
	public static final String PROPS_SYS_SERVER_MODE = "system.server.mode";
	/** 애플리케이션 지원 모드 **/
	public static final String PROPS_SYS_SILENT_MODE = "system.silent.mode";
	/** 애플리케이션 환경설정 XML 파일명 **/
	public static final String PROPS_SYS_CONTEXT_CONFIG_XML = "system.context.cfg.xml";
	/** 애플리케이션 내부 문자셋명 **/
	public static final String PROPS_SYS_INTERNAL_ENCODING = "system.internal.encoding";
	/** OS 문자셋명 **/
	public static final String PROPS_SYS_OS_ENCODING = "system.os.encoding";	
	/** 사용자 정의 Java 경로 **/
	public static final String PROPS_SYS_JAVA_HOME = "system.java.home";
	
	/** 애플리케이션 전체 환경설정 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_ETC_PATH = DEFAULT_ENV_APPLICATION_HOME + "/etc";
	/** 애플리케이션 모드 기본값 **/
	public static final String DEFAULT_SYS_SILENT_MODE = "false";
	/** 애플리케이션 모드 기본값 **/
	public static final String DEFAULT_SYS_SERVER_MODE = "false";	
	/** 애플리케이션 환경설정 파일명 기본값 **/
	public static final String DEFAULT_SYS_CONTEXT_CONFIG_XML = DEFAULT_SYS_ETC_PATH +  "/system.context.xml";
	/** 애플리케이션 내부 문자셋명 기본값 **/
	public static final String DEFAULT_SYS_ENCODING_INTERNAL = "UTF-8";	
	/** OS 문자셋명 **/
	public static final String DEFAULT_SYS_ENCODING_NATIVE = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
	/** 사용자 정의 Java 경로 기본값 **/
	public static final String DEFAULT_SYS_JAVA_HOME = DEFAULT_ENV_APPLICATION_HOME + "/jre";

	/** 애플리케이션 컴포넌트 파일 전용 디렉토리 **/
	public static final String PROPS_SYS_COMPONENT_PATH = "system.component.path";
	/** 애플리케이션 컴포넌트 라이브러리 디렉토리 명 **/
	public static final String PROPS_SYS_COMPONENT_LIBDIR_NAME = "system.component.libdir.name";
	/** 애플리케이션 컴포넌트 설정파일 디렉토리 명 **/
	public static final String PROPS_SYS_COMPONENT_CONFIGDIR_NAME = "system.component.cfgdir.name";
	/** 애플리케이션 컴포넌트 설정파일 명 **/
	public static final String PROPS_SYS_COMPONENT_CONFIG_NAME = "system.component.cfg.name";
	/** 컴포넌트 임시 작업 디렉토리 **/
	public static final String PROPS_SYS_COMPONENT_WORK_PATH = "system.component.work.path";
	
	/** 애플리케이션 컴포넌트 파일 전용 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_COMPONENT_PATH = DEFAULT_ENV_APPLICATION_HOME + "/components";
	/** 애플리케이션 컴포넌트 라이브러리 디렉토리 명 기본값 **/
	public static final String DEFAULT_SYS_COMPONENT_LIBDIR_NAME = "lib";
	/** 애플리케이션 컴포넌트 설정파일 디렉토리 명 기본값 **/
	public static final String DEFAULT_SYS_COMPONENT_CONFIGDIR_NAME = "etc";
	/** 애플리케이션 컴포넌트 설정파일 명 **/
	public static final String DEFAULT_SYS_COMPONENT_CONFIG_NAME = "component.cfg.xml";
	/** 컴포넌트 임시 작업 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_COMPONENT_WORK_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work/components";
	
	/** 애플리케이션 공유 라이브러리(lib) 디렉토리 **/
	public static final String PROPS_SYS_LIB_PATH = "system.lib.path";
	/** 애플리케이션 메인 클래스 디렉토리 **/
	public static final String PROPS_SYS_CLASSES_PATH = "system.classes.path";
	
	/** 애플리케이션 공유 라이브러리(lib) 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_LIB_PATH = DEFAULT_ENV_APPLICATION_HOME + "/lib";
	/** 애플리케이션 메인 클래스 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_CLASSES_PATH = DEFAULT_ENV_APPLICATION_HOME + "/classes";	
	
	/** 항목 컴포넌트 Spring bean 설정파일 경로 **/
	public static final String PROPS_USER_BEANS_PATH = "system.user.beans.path";
	/** 항목 컴포넌트 라이브러리 경로 **/
	public static final String PROPS_USER_LIB_PATH = "system.user.lib.path";
	/** 항목 컴포넌트 클래스 파일 경로 **/
	public static final String PROPS_USER_CLASSES_PATH = "system.user.classes.path";
	/** 항목 컴포넌트 속성 파일 경로 **/
	public static final String PROPS_USER_PROPERTIES_PATH = "system.user.properties.path";
	
	/** 항목 컴포넌트 Spring bean 설정파일 경로 기본값 **/
	public static final String DEFAULT_USER_BEANS_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work/beans";
	/** 항목 컴포넌트 라이브러리 경로 기본값 **/
	public static final String DEFAULT_USER_LIB_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work/lib";
	/** 항목 컴포넌트 클래스 파일 경로 기본값 **/
	public static final String DEFAULT_USER_CLASSES_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work/classes";
	/** 항목 컴포넌트 속성 파일 기본값 **/
	public static final String DEFAULT_USER_PROPERTIES_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work/sysprops";
	
	/** 애플리케이션 작업 디렉토리 **/
	public static final String PROPS_SYS_WORK_PATH = "system.work.path";
	/** 애플리케이션 로그 작업 디렉토리 **/
	public static final String PROPS_SYS_WORK_LOG_PATH = "system.work.log.path";
	
	/** 애플리케이션 작업 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_WORK_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work";
	/** 애플리케이션 로그 작업 디렉토리 기본값 **/
	public static final String DEFAULT_SYS_WORK_LOG_PATH = DEFAULT_ENV_APPLICATION_HOME + "/work/log";

	
	/**
	 * 시스템 기본 환경 속성 설정
	 */
	public static void applyDefaultSystemProperties() {
		String appHome = System.getProperty(PROPS_APPLICATION_HOME);
		if (appHome != null) {
			// Makes the default file path absolute under application.home when that property is
			// set. Otherwise it stays relative to the working directory.
			DEFAULT_SYSTEM_PROPERTIES_XML = appHome + "/" + DEFAULT_SYSTEM_PROPERTIES_XML;
		}
		System.setProperty(PROPS_APPLICATION_START_CLASS_METHOD, DEFAULT_APPLICATION_START_CLASS_METHOD);
		System.setProperty(PROPS_APPLICATION_SHUTDOWN_CLASS_METHOD, DEFAULT_APPLICATION_SHUTDOWN_CLASS_METHOD);
		
		System.setProperty(PROPS_SYS_ETC_PATH, DEFAULT_SYS_ETC_PATH);
		System.setProperty(PROPS_SYS_ETC_PATH, DEFAULT_SYS_ETC_PATH);
		System.setProperty(PROPS_SYS_SILENT_MODE, DEFAULT_SYS_SILENT_MODE);
		System.setProperty(PROPS_SYS_SERVER_MODE, DEFAULT_SYS_SERVER_MODE);		
		System.setProperty(PROPS_SYS_CONTEXT_CONFIG_XML, DEFAULT_SYS_CONTEXT_CONFIG_XML);
		System.setProperty(PROPS_SYS_INTERNAL_ENCODING, DEFAULT_SYS_ENCODING_INTERNAL);
		System.setProperty(PROPS_SYS_OS_ENCODING, DEFAULT_SYS_ENCODING_NATIVE);
		
		System.setProperty(PROPS_SYS_COMPONENT_PATH, DEFAULT_SYS_COMPONENT_PATH);
		System.setProperty(PROPS_SYS_COMPONENT_CONFIG_NAME, DEFAULT_SYS_COMPONENT_CONFIG_NAME);
		System.setProperty(PROPS_SYS_COMPONENT_CONFIGDIR_NAME, DEFAULT_SYS_COMPONENT_CONFIGDIR_NAME);
		System.setProperty(PROPS_SYS_COMPONENT_LIBDIR_NAME, DEFAULT_SYS_COMPONENT_LIBDIR_NAME);
		System.setProperty(PROPS_SYS_COMPONENT_WORK_PATH, DEFAULT_SYS_COMPONENT_WORK_PATH);
		
		System.setProperty(PROPS_SYS_LIB_PATH, DEFAULT_SYS_LIB_PATH);
		System.setProperty(PROPS_SYS_CLASSES_PATH, DEFAULT_SYS_CLASSES_PATH);
		
		System.setProperty(PROPS_USER_BEANS_PATH, DEFAULT_USER_BEANS_PATH);
		System.setProperty(PROPS_USER_LIB_PATH, DEFAULT_USER_LIB_PATH);
		System.setProperty(PROPS_USER_CLASSES_PATH, DEFAULT_USER_CLASSES_PATH);
		System.setProperty(PROPS_USER_PROPERTIES_PATH, DEFAULT_USER_PROPERTIES_PATH);
		
		System.setProperty(PROPS_SYS_WORK_PATH, DEFAULT_SYS_WORK_PATH);
		System.setProperty(PROPS_SYS_WORK_LOG_PATH, DEFAULT_SYS_WORK_LOG_PATH);
	}
	
	/**
	 * 시스템 환경 속성 설정
	 */
	public static Properties loadSystemProperties() {
		
		try {
			// Resets the fixed keys to their defaults first, replacing any -D values given for
			// them. application.home is not among them.
			applyDefaultSystemProperties();
			
			Properties props = new Properties();

			// 기본 환경 속성 설정
			File defaultSyspropsXmlFile = new File(DEFAULT_SYSTEM_PROPERTIES_XML);
			if (defaultSyspropsXmlFile.exists()
					&& defaultSyspropsXmlFile.isFile()) {
				
				Properties defaultProps = new Properties();
				loadPropsFromXml(defaultProps, DEFAULT_SYSTEM_PROPERTIES_XML);
	
				Iterator itKey = defaultProps.keySet().iterator();

				while (itKey.hasNext()) {
					// Each value is resolved as it is set, so a placeholder sees only keys set
					// before it. Properties keys come back in hash order, not file order, so one
					// key in a file may not resolve against another key from the same file.
					Object key = itKey.next();
					String source = defaultProps.getProperty(key.toString());
					String result = compile(source);
					System.setProperty(key.toString(), result);
					props.setProperty(key.toString(), result);
				}
			}
			
			// 사용자 지정 환경 속성 설정
			File syspropsXmlFile = null;
			// Checked only after the default file has been applied, so that file can itself set
			// system.properties.xml to choose the user file.
			if (System.getProperties().containsKey(
					PROPS_SYSTEM_PROPERTIES_XML)) {
				syspropsXmlFile = new File(System
						.getProperty(PROPS_SYSTEM_PROPERTIES_XML));
			} 

			if (syspropsXmlFile != null && syspropsXmlFile.isFile()) {
				Properties systemProps = new Properties();
				loadPropsFromXml(systemProps, syspropsXmlFile.getAbsolutePath());
				Iterator itKey = systemProps.keySet().iterator();

				while (itKey.hasNext()) {
					Object key = itKey.next();
					String source = systemProps.getProperty(key.toString());
					String result = compile(source);
					System.setProperty(key.toString(), result);
					props.setProperty(key.toString(), result);
				}
			}
			
			// 항목 컴포넌트 속성 설정
			if (System.getProperties().containsKey(PROPS_USER_PROPERTIES_PATH)) {
				File userPropsDir = new File(System.getProperty(PROPS_USER_PROPERTIES_PATH));
				if (userPropsDir.exists() && userPropsDir.isDirectory()) {
					String[] propFileNames = FileFinder.getFileNames(userPropsDir, ".*\\.xml");
					for (int curIndex = 0; curIndex < propFileNames.length; curIndex++) {					
						Properties curProps = new Properties();
						loadPropsFromXml(curProps, propFileNames[curIndex]);
						
						Iterator iKeys = curProps.keySet().iterator();
						while (iKeys.hasNext()) {
							Object key = iKeys.next();
							String source = curProps.getProperty(key.toString());
							String result = compile(source);
							System.setProperty(key.toString(), result);
							props.setProperty(key.toString(), result);
						}
					}
				}
			}
		
			return props;
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Java 설치 경로 가져오기
	 * 
	 * @return Java 설치 경로
	 */
	public static String getJavaHome() {
		try {
			String javaHome = null;
			// system.java.home takes precedence. The running JVM's java.home is used only when it
			// is absent.
			if (System.getProperties().containsKey(SystemProps.PROPS_SYS_JAVA_HOME)) {
				javaHome = System.getProperty(SystemProps.PROPS_SYS_JAVA_HOME);
			}
			else if (javaHome == null) {
				javaHome = System.getProperty("java.home");
			}
			
			if (javaHome != null) {
				// The raw value is stored first and replaced by the canonical path only when the
				// path exists. The method returns the raw value, not the canonical one.
				System.setProperty(SystemProps.PROPS_SYS_JAVA_HOME, javaHome);
				File homeFile = new File(javaHome);
				if (homeFile.exists()) {
					System.setProperty(SystemProps.PROPS_SYS_JAVA_HOME, homeFile.getCanonicalPath());
				}
			}
			return javaHome;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * 애플리케이션 기본 경로 가져오기
	 * 
	 * @return 애플리케이션 기본 경로
	 */
	public static String getHome() {
		try {
			String home = null;
			// Lookup order is the system property, then the APPLICATION_HOME environment variable,
			// then ".".
			if (System.getProperties().containsKey(SystemProps.PROPS_APPLICATION_HOME)) {
				home = System.getProperty(SystemProps.PROPS_APPLICATION_HOME);
			} 
			else {
				home = System.getenv(PROPS_ENV_APPLICATION_HOME);
				if (home == null) {
					home = DEFAULT_APPLICATION_HOME;
				}
			}
			
			if (home != null) {
				// The property is always written, in canonical form when the directory exists.
				// Later lookups then read it from the system property instead of the environment.
				System.setProperty(SystemProps.PROPS_APPLICATION_HOME, home);
				File homeFile = new File(home);
				if (homeFile.exists()) {
					System.setProperty(SystemProps.PROPS_APPLICATION_HOME, homeFile.getCanonicalPath());
				}
			}
			return home;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * 문자열에 포함된 ${변수명} 대체
	 * 
	 * @param source 원본 문자열
	 * @return 변수가 대체된 문자열
	 */
	public static String compile(String source) {
		// Only names made of letters, digits and dots are matched, so a placeholder holding '-' or
		// '_' is left as literal text.
		Pattern ptVariable = Pattern.compile("\\$\\{[0-9a-zA-Z.]*\\}");
		Matcher matcher = ptVariable.matcher(source);

		StringBuffer resultBuffer = new StringBuffer();

		while (matcher.find()) {
			String variable = matcher.group();
			// Strips the leading "${" and the trailing "}", leaving only the variable name.
			variable = variable.substring(2, variable.length() - 1);

			// A Java system property wins over an environment variable of the same name.
			String propValue = System.getProperty(variable);

			if (propValue == null) {
				propValue = System.getenv(variable);
			}

			if (propValue != null) {
				// Backslashes become forward slashes, so with application.home = "C:\app" the
				// input "${application.home}/etc" yields "C:/app/etc".
				propValue = propValue.replace('\\', '/');
			} else {
				// A name that is neither a system property nor an environment variable stays as
				// written.
				propValue = matcher.group();
			}
			
			// quoteReplacement is needed because substituted values can hold '$' or '\', which
			// appendReplacement would otherwise read as group references or escapes.
			matcher.appendReplacement(resultBuffer, Matcher.quoteReplacement(propValue));
		}

		matcher.appendTail(resultBuffer);

		return resultBuffer.toString();
	}
	
	/**
	 * Reads only JVM system properties. Environment variables are not consulted here, unlike in
	 * compile().
	 */
	public static String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
	
	/**
	 * Properties 파일을 파싱하여 설정
	 * @param props Properties
	 * @param file Properties 파일 경로
	 * @return 처리 결과
	 */
	public static boolean loadPropsFromXml(Properties props, String file) {
		boolean rc = false;
		// Cleared first, so on failure the caller gets only what was read before the error.
		props.clear();
		try {
			DOMParser parser = new DOMParser();
			// External entities are switched off so property files cannot pull in other files or
			// URLs while parsing.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException {
					// The standard Java properties DTD is answered with an empty local document.
					// Files that declare it then parse without fetching it.
					if ("http://java.sun.com/dtd/properties.dtd".equals(systemId)) {
						return new InputSource(
								new ByteArrayInputStream(
										"<?xml version='1.0' encoding='UTF-8'?>"
												.getBytes()));
					}
					return null;
				}
			});

			FileInputStream fis = new FileInputStream(file);
			
			try {
				parser.parse(new InputSource(fis));
			} finally {
				fis.close();
			}
			Document doc = parser.getDocument();
			Element root = doc.getDocumentElement();
			
			// Any other root element yields no entries, and no error is raised.
			if (root.getTagName().equals("properties")) {
				// getElementsByTagName searches at any depth, so nested entry elements are read as
				// well.
				NodeList nodeList = root.getElementsByTagName("entry");
				for (int cnt = 0; cnt < nodeList.getLength(); cnt++) {
					Element em = (Element) nodeList.item(cnt);
					String name = em.getAttribute("key");
    				String value = "";
					NodeList childNodeList = em.getChildNodes();
					// An empty entry element keeps "" as its value. Only the first child node is
					// read, so text after an embedded comment is not part of the value.
					if (childNodeList != null && childNodeList.getLength() > 0) {
						Node valueNode = childNodeList.item(0);
						value = valueNode.getNodeValue();
					}
					props.setProperty(name, value);
				}
			}
			rc = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even after a parse error, on whatever entries were read. It runs before compile(),
		// so separators inside substituted values are not converted.
		changeClassPathProp(props, SystemProps.PROPS_SYS_LIB_PATH);
		changeClassPathProp(props, SystemProps.PROPS_SYS_CLASSES_PATH);
		changeClassPathProp(props, SystemProps.PROPS_USER_LIB_PATH);
		changeClassPathProp(props, SystemProps.PROPS_USER_CLASSES_PATH);
		
		return rc;
	}
	
	/**
	 * Properties 항목에 정의된 클래스 디렉토리를 OS에 따라 파일경로 구분자를 변경하여 설정함
	 * @param props Properties
	 * @param propName 항목명
	 * @return 처리 결과
	 */
	public static boolean changeClassPathProp(Properties props, String propName) {
		boolean rc = false;
		String path = props.getProperty(propName);
		if (path != null) {
			// Both ':' and ';' become the platform path separator. On Windows,
			// "lib/a.jar:lib/b.jar" becomes "lib/a.jar;lib/b.jar"; the colon of a drive letter, as in
			// "C:/lib", stays.
			path = path.replaceAll("(?<!(?:^|[;:])\\p{Alpha}):|:(?![/\\\\])", File.pathSeparator);
			path = path.replaceAll(";", File.pathSeparator);
			props.setProperty(propName, path);
		}
		return rc;
	}
}
