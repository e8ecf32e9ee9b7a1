/*
 * Sends XML from a file or from standard input to the server named by -host after an XSLT turns it
 * into a request, and writes the reply to a file or standard output. execute either runs
 * processFile once or, with -loop, hands over to processLoop. processLoop polls an input folder
 * every interval seconds, processes each file whose name matches a pattern, and moves the file to
 * a trash or error folder depending on the result. processFile makes two sends on one message:
 * first the transform and the SOAP send, then optional reshaping and writing of the reply.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * workDir is built from system property system.work.path at class load. That property must be set,
 * or the File constructor throws.
 */
public class XmlInsert extends StandardApplication {

	//	ワークディレクトリ
	protected static File workDir
		= new File(System.getProperty("system.work.path"));
	
	//	XSLテンプレート
	public static final String PROPS_XML2WFS_XSLT_TEMPLATE
		= "xmlinsert.xml2wfs.xslt.template";
	/**
	 * This is the template property read once at class load, with an empty string when it is
	 * unset; processFile reads the property again and falls back to this value.
	 */
	public static final String DEFAULT_XML2WFS_XSLT_TEMPLATE
		= System.getProperty(PROPS_XML2WFS_XSLT_TEMPLATE,"");

	//	ログ
	private static Log log = LogFactory.getLog(XmlInsert.class);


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
            // Unparseable arguments give null, so help is printed and false is returned.
            if ( cmd == null ) {
                optHandler.printHelp();
                return rc;
            }

            // ホスト指定
            if ( !cmd.hasOption("host") ) {
                optHandler.printHelp();
                return rc;
            }
            
            // -loop
            if ( cmd.hasOption("loop") ) {
                // Loop mode returns before the -in, stdin and -out checks, so those options have
                // no effect there; input comes only from the scanned folder.
                rc = this.processLoop(cmd);
                return rc;
            }
            
            /*
             * リクエストペイロード
             *   次のいづれかから取得(優先順)
             *     【-in】ファイル
             *     【STDIN】STDINから指定
             */
            File inFile = null;
            if ( cmd.hasOption("in") ) {
                inFile = new File(cmd.getOptionValue("in"));
            }
            else if ( System.in.available() <= 0 ) {
                // Without -in, standard input must already have bytes available, or help is
                // printed and false is returned.
                optHandler.printHelp();
                return rc;
            }

            // -out
            String outFile = null;
            if ( cmd.hasOption("out") ) {
                outFile = cmd.getOptionValue("out");
            }

            // A null inFile makes processFile read the request from stdin, and a null outFile
            // sends the reply to stdout.
            rc = this.processFile(cmd,inFile,outFile);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return rc;
    }

    private boolean processLoop(CommandLine cmd) {
        boolean rc = false;
        try {
            //	対象ファイルロードのインターバル
            int interval = 10;
            //	対象ファイルの格納フォルダ
            String inDirPath = "./data";
            //	対象ファイルの識別パターン
            String inPattern = ".*.xml";
            //	処理済みファイルの格納フォルダ
            String trashDirPath = "./trash";
            if ( cmd.hasOption("interval") ) {
                try {
                    interval = Integer.parseInt(cmd.getOptionValue("interval"));
                }
                catch ( Exception e ) {
                    // Unlike in single-run mode, a non-numeric -interval ends loop mode with false
                    // instead of keeping the 10-second default.
                    log.error("intervalのパラメータ不正");
                    return rc;
                }
            }
            // The default folders ./data and ./trash are resolved against the current working
            // directory.
            if ( cmd.hasOption("inDir") ) {
                inDirPath = cmd.getOptionValue("inDir");
            }
            if ( cmd.hasOption("inPattern") ) {
                inPattern = cmd.getOptionValue("inPattern");
            }
            if ( cmd.hasOption("trash") ) {
                trashDirPath = cmd.getOptionValue("trash");
            }
            //	対象ファイルの格納フォルダ
            File inDir;
            try {
                inDir = new File(inDirPath);
            }
            catch ( Exception e ) {
                log.error("フォルダ「"+inDirPath+"」が存在しません");
                return rc;
            }
            // パターン文字列
            Pattern pattern;
            try {
                // An invalid regex in -inPattern makes compile throw PatternSyntaxException, and
                // the run ends with false.
                pattern = Pattern.compile(inPattern);
            }
            catch ( Exception e ) {
                log.error("パターン不正");
                return rc;
            }
            // 処理結果用フォルダ
            String resultDirPath = trashDirPath + "/result";
            String errorDirPath = trashDirPath + "/error";
            // Creates trash, trash/result and trash/error when they are missing. mkdirs also
            // creates parent folders, so the first call already creates trash.
            try {
                File trashDir = new File(trashDirPath);
                File resultDir = new File(resultDirPath);
                File errorDir = new File(errorDirPath);
                if ( ! trashDir.exists() ) {
                    trashDir.mkdirs();
                }
                if ( ! resultDir.exists() ) {
                    resultDir.mkdirs();
                }
                if ( ! errorDir.exists() ) {
                    errorDir.mkdirs();
                }
            }
            catch ( Exception e ) {
                log.error("フォルダ「"+trashDirPath+"」が存在しません");
                return rc;
            }

            System.out.println("ループモード開始(時間間隔="+interval+"秒)");
            int cntTime = 0;
            while ( true ) {
                
                cntTime++;
                
                // ファイルリストを取得
                File[] fileList = inDir.listFiles();
                // listFiles returns null when inDir does not exist or is not a directory. That
                // scan is then skipped and the loop waits and tries again.
                if ( fileList != null ) {
                    
                    // ファイル毎に処理
                    for ( int cnt=0; cnt<fileList.length; cnt++ ) {
                        
                        File currFile = fileList[cnt];
                        Matcher matcher = pattern.matcher(currFile.getName());
                        // find accepts a match on any part of the name, not only the whole name.
                        // For example, the default .*.xml accepts data.xml and also data.xml.bak.
                        if ( matcher.find() ) {

                            // Each reply is written to trash/result/<name>.result, so loop mode
                            // never writes to stdout.
                            System.out.println(currFile.getAbsolutePath()+"を処理...");

                            // 実際の処理
                            rc = this.processFile
                                (cmd,currFile,resultDirPath+"/"+currFile.getName()+".result");

                            System.out.println(rc ? "処理成功" : "処理エラー");
                            
                            // ファイルの移動
                            String dstFilePath =
                                ( rc ?
                                  trashDirPath+"/"+currFile.getName() :
                                  errorDirPath+"/"+currFile.getName() );
                            // Any existing file at the destination is deleted first, because
                            // File.renameTo may fail when the target exists. Moving the file out
                            // of inDir keeps it from being picked up on the next scan.
                            File dstFile = new File(dstFilePath);
                            dstFile.delete();
                            currFile.renameTo(dstFile);

                        }
                    }
                }
                // The pause comes after each whole scan of the folder, not after each file.
                Thread.sleep(interval * 1000);
            }
        }
        catch ( Exception e ) {
            log.error("XmlInsert ProcessLoop error");
            e.printStackTrace();
        }
        return rc;
    }

    private boolean processFile(CommandLine cmd,File inFile, String outFile) {
        boolean rc = false;
        try {

            // initialize system
            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload(payload);

            // request
            if ( inFile == null ) {
                // A request read from standard input is saved to a work file and attached, while
                // an -in file or a polled file is loaded directly.
                inFile = CommonUtil.loadFileFromStdin(workDir);
                payload.attach(inFile);
            }
            else {
                payload.load(inFile);
            }

            // Message
            message.setVerboseMode(cmd.hasOption("debug"));
            Properties properties = new Properties();
            message.setProperties(properties);

            // setup properties
            // servlet
            properties.setProperty(MispSoapClient.PROPS_SERVER_HOST,cmd.getOptionValue("host"));
            properties.setProperty(MispSoapClient.PROPS_SERVER_PORT,"5050");
            // outFile is null only in a single run without -out.
            if ( outFile != null ) {
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,outFile);
            }
            else {
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
            }

            // processor
            XslTransformer transformer = new XslTransformer();
            MispSoapClient soapClient = new MispSoapClient();
            FileWriter fileWriter = new FileWriter();
            XpathFilter xpathFilter = new XpathFilter();

            // リクエストXML->SOAP
            transformer.setXsltFile(System.getProperty(
                                        PROPS_XML2WFS_XSLT_TEMPLATE,
                                        DEFAULT_XML2WFS_XSLT_TEMPLATE));

            // リクエスト送信
            message.setProcessorList(new ArrayList<>());
            // First send: the XSLT turns the input into the request, then the SOAP client sends
            // it, and the reply is left in the payload.
            message.getProcessorList().add(transformer);
            message.getProcessorList().add(soapClient);
            message.send();

            // Optionに従いメッセージの加工と出力
            message.setProcessorList(new ArrayList<>());
            // -onlybody runs the same transformer instance, with the same template, again on the
            // reply.
            if ( cmd.hasOption("onlybody") ) {
                // リクエストXML(SOAPヘッダ削除)->FILE
                message.getProcessorList().add(transformer);
            }
            // -xpath adds the XPath filter. When both options are given, they are applied in this
            // order before writing.
            if ( cmd.hasOption("xpath") ) {
                // XPATH指定
                message.getProcessorList().add(xpathFilter);
            }

            // 出力
            message.getProcessorList().add(fileWriter);
            // Without either option, the reply is written out as received.
            message.send();

            // cleanup
            if ( ! message.isVerboseMode() && message.getPayload() != null )
                message.getPayload().dispose();

            // rc is true only when both sends finish. processLoop uses it to choose between the
            // trash folder and the error folder.
            rc = true;
        }
        catch ( Exception e ) {
            log.error("XmlInsert ProcessFile error");
            e.printStackTrace();
        }
        return rc;
    }

}
