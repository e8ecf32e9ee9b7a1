package application.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Класс запуска среды исполнения.
 *
 * 
 */
public class Start2{
	
	/**
	 * Точка входа.
	 * 
	 * @param args параметры командной строки.
	 */
	public static void main(String[] args){
        // Start time for the elapsed time computed after start returns.
        Date startTm = new Date();
	    
	    // ensure work/log directory
	    String dirName = System.getProperty("user.dir") + "/work/log";
	    File logDir = new File(dirName);
	    // Created under the working directory before startup; the mkdirs result is not checked.
	    logDir.mkdirs();
	    
		int rc = 0;

        // запуск приложения
	    rc = start(args);
		
		// очистка памяти
		System.gc();
		
        Date endTm = new Date();
        long times = endTm.getTime()-startTm.getTime();
		
		// завершение работы приложения
		System.exit(rc);
	}
	
	/**
	 * Запуск приложения.
	 * 
	 * @param args параметры
	 * @return номер возврата
	 */
	static int start(String[] args){
		try{
			// false keeps the existing context class loader, so the main class must already be on
			// the launch classpath.
			if(!EnvironmentConfigurator.initialize(false)) return 1;			
			//запуск основного класа, старт параметры командой строки
			Object result = EnvironmentConfigurator.startMainClass(args);
			
			boolean silentMode = "true".equalsIgnoreCase(System.getProperty("system.silent.mode"));
			
            // Вывод сообщения старта среды .

			if(!silentMode) System.out.println(System.getProperty ("application.name") + " was started.");
			
			// Блокировка выхода.
			if(Boolean.getBoolean("system.server.mode")){
					// Blocks only when system.server.mode is "true", ignoring case, until the
					// exact line shutdown is read.
					BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
					String command="", literalCommand="shutdown";
					
					boolean bExit=false;
					while(!bExit){
						command = reader.readLine();
						// The end of the input stops the server as the shutdown line does.
						if(command == null || command.equals(literalCommand)){
							bExit = true;
						}
					}
			}

			// Завершение работы основного класа приложения
			EnvironmentConfigurator.shutdownMainClass();

			// очистка памяти
			System.gc();
			
            // Вывод сообщения остановки среды .
			if(!silentMode) System.out.println(System.getProperty ("application.name") + " was stopped.");
			
			// An Integer result becomes the exit code; anything else, null included, gives 0.
			if(!(result instanceof Integer)) return 0;
			else return ((Integer)result).intValue();
		}catch(Exception exc){
			exc.printStackTrace();
			// Any exception exits with code 1.
			return 1;
		}
	}
}
