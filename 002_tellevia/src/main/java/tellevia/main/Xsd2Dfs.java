/*
 * Converts a schema XML file named by the first command-line argument into a CSV file named by the
 * second, reading and writing both in Shift_JIS.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.processor.csv.MispSchema;
import tellevia.bus.processor.csv.MispSchemaAccess;

import java.io.File;

import org.apache.commons.cli.CommandLine;

public class Xsd2Dfs extends StandardApplication {

	//	ワークディレクトリ
	protected static File workDir
		= new File(System.getProperty("system.work.path"));
	
    @Override
    protected int onStart(String[] parameters) {

        boolean rc = execute(parameters);

        return (rc ? 0 : 1);
    }

    public boolean execute(String[] parameters) {

        boolean rc = false;

        try {
            CommandLineHandler optHandler
                = (CommandLineHandler) SystemContext.getBean("commandLineHelper");
            CommandLine cmd = optHandler.getCommandLineObject(parameters);
            if ( cmd == null ) {
                optHandler.printHelp();
                return rc;
            }

            // 引数チェック
            if ( cmd.getArgs().length < 2 ) {
                optHandler.printHelp();
                return rc;
            }

            //	スキーマを読み込み
            String inFile = cmd.getArgs()[0];
            String outFile = cmd.getArgs()[1];
            
            MispSchemaAccess access = new MispSchemaAccess();
            // A null schema means the XML could not be loaded, so the CSV step is skipped and
            // false is returned.
            MispSchema schema = access.loadSchemaFromXml(inFile,"Shift_JIS");
            if ( schema != null ) {
                // 出力
                if ( access.saveSchemaToCsv(schema,outFile,"Shift_JIS",',','"','#') ) {
                    rc = true;
                }
                else {
                    System.out.println("ファイル書き込み失敗");
                }
            }
            else {
                System.out.println("ファイル読み込み失敗");
            }

        }
        catch ( Exception e ) {
            // Exceptions are printed and leave rc false, which gives status 1.
            e.printStackTrace();
        }

        return rc;
    }

}
