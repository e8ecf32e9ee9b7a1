package application.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Класс запуска среды исполнения.
 *
 * 
 */
public class Start{
	
	/**
	 * Точка входа.
	 * 
	 * @param args параметры командной строки.
	 */
	public static void main(String[] args){
	    // ensure work/log directory
	    String dirName = System.getProperty("user.dir") + "/work/log";
	    // The log directory under the working directory is made before anything else. The mkdirs
	    // result is not checked.
	    File logDir = new File(dirName);
	    logDir.mkdirs();
	    
		int rc = 0;

        // запуск приложения
	    rc = start(args);
		
		// очистка памяти
		System.gc();
		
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
			// true builds a class loader from the configured lib and class paths.
			if(!EnvironmentConfigurator.initialize(true)) return 1;			
			//запуск основного класа, старт параметры командой строки
			Object result = EnvironmentConfigurator.startMainClass(args);
			
			boolean silentMode = "true".equalsIgnoreCase(System.getProperty("system.silent.mode"));
			
            // Вывод сообщения старта среды .

			if(!silentMode) System.out.println(System.getProperty ("application.name") + " was started.");
			
			// Блокировка выхода.
			if(Boolean.getBoolean("system.server.mode")){
					// Boolean.getBoolean is true only for the value "true", ignoring case. The
					// process then blocks until the exact, case-sensitive line shutdown is read.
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
