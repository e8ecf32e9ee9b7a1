/*
 * Fetches features from the server named by -host with a GetFeature request and writes the reply,
 * reshaped by an XSLT, to a file or to standard output, either once or repeatedly. execute chooses
 * the request source in this order: the -in file, then the -checkFeature name, then standard
 * input. It passes the request to processFile directly, or to processLoop, which calls processFile
 * every interval seconds until an exception ends the loop. processFile makes two sends on one
 * message: the request chain to the server, then a transform-and-write chain on the reply. With
 * -diff, the transaction ID from each reply is kept in currTransactionID and added to the next
 * request.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.GetFeatureFilterReader;
import tellevia.bus.processor.misp.GetTagValueFilter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * workDir needs system property system.work.path set at class load. currTransactionID is instance
 * state that persists across processFile calls on the same object, which is how loop mode carries
 * the last transaction ID from one run to the next.
 */
public class XmlGetFeature extends StandardApplication {

	//	ログ
	private static Log log = LogFactory.getLog(XmlGetFeature.class);

	//	ワークディレクトリ
	protected static File workDir
		= new File(System.getProperty("system.work.path"));
	
	//	XSLテンプレート
	public static final String PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE
		= "xmlgetfeature.retrieve.soap.body.xslt.template";
	public static final String PROPS_RETRIEVE_FEATURE_COLLECTION_XSLT_TEMPLATE
		= "xmlgetfeature.retrieve.feature.collection.xslt.template";
	/**
	 * Each DEFAULT_ value is its system property read once at class load, or an empty string if
	 * unset. processFile reads the property again and falls back to this value.
	 */
	public static final String DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE
		= System.getProperty(PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE,"");
	public static final String DEFAULT_RETRIEVE_FEATURE_COLLECTION_XSLT_TEMPLATE
		= System.getProperty(PROPS_RETRIEVE_FEATURE_COLLECTION_XSLT_TEMPLATE,"");
	public static final String PROPS_ADD_TRANSACTION_XSLT_TEMPLATE
		= "xmlgetfeature.add.transaction.xslt.template";
	public static final String DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE
		= System.getProperty(PROPS_ADD_TRANSACTION_XSLT_TEMPLATE,"");

	//-----------------------------------------------------------------
	// work member
	//-----------------------------------------------------------------
	
	//	前回のトランザクションID
	private String currTransactionID = null;

	
    @Override
    protected int onStart(String[] parameters) {

        boolean rc = execute(parameters);

        // The status is 0 when execute succeeds and 1 otherwise.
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

            /*
             * リクエストペイロード
             *   次のいづれかから取得(優先順)
             *     【-in】ファイル
             *     【featureName】取得対象featureName
             *     【STDIN】STDINから指定
             */
            File inFile = null;
            CommonUtil.FeatureName featureName = null;
            // -in takes priority over -checkFeature, so when both are given the feature name is
            // ignored.
            if ( cmd.hasOption("in") ) {
                inFile = new File(cmd.getOptionValue("in"));
            }
            else if ( cmd.hasOption("checkFeature") ) {
                // getFeatureName returns null for a name it cannot parse, and the run then ends
                // with false after logging.
                featureName = CommonUtil.getFeatureName(cmd.getOptionValue("checkFeature"),null);
                if ( featureName == null ) {
                    log.error("feature名形式不正");
                    return rc;
                }
            }
            else if ( System.in.available() <= 0 ) {
                // This branch is reached when neither -in nor -checkFeature is given and standard
                // input has no bytes ready, so there is no request source.
                optHandler.printHelp();
                return rc;
            }

            // -out
            String outFile = null;
            if ( cmd.hasOption("out") ) {
                outFile = cmd.getOptionValue("out");
            }
            
            // -loop
            if ( cmd.hasOption("loop") ) {
                rc = this.processLoop(cmd,inFile,featureName,outFile);
            }
            else {
                rc = this.processFile(cmd,inFile,featureName,outFile);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        return rc;
    }

    private boolean processLoop(CommandLine cmd,File inFile,CommonUtil.FeatureName featureName,String outFile) {
        
        boolean rc = false;
        try {

            //	対象ファイルロードのインターバル
            int interval = 10;
            // A non-numeric -interval is silently ignored and the 10-second default is kept.
            if ( cmd.hasOption("interval") ) {
                try {
                    interval = Integer.parseInt(cmd.getOptionValue("interval"));
                }
                catch ( Exception e ) {
                    // do nothing
                }
            }

            System.out.println("ループモード開始(時間間隔="+interval+"秒)");
            // Standard input can be read only once, so its request is kept in a file for every run.
            if ( inFile == null && featureName == null ) {
                inFile = CommonUtil.loadFileFromStdin(workDir);
            }
            int cntTime = 0;
            while ( true ) {
                
                // cntTime counts runs starting at 1 and is used only to number output files.
                cntTime++;

                String currOutFile = outFile;
                if ( currOutFile != null ) {
                    // With -diff, each run gets its own output file. The counter is zero-padded
                    // and cut to its last 8 digits, so run 3 with -out res.xml writes
                    // res.xml.00000003. Without -diff, every run overwrites the same file.
                    String serial = "00000000" + cntTime;
                    if ( cmd.hasOption("diff") ) {
                        currOutFile = currOutFile + "." + serial.substring(serial.length()-8,serial.length());
                    }
                }
                // The result of each run is ignored, so a failed run does not stop the loop.
                this.processFile(cmd,inFile,featureName,currOutFile);
                System.out.println("");
                
                // The pause is interval seconds. A negative value makes Thread.sleep throw
                // IllegalArgumentException, which leaves the loop through the catch below.
                Thread.sleep(interval * 1000);
            }
        }
        catch ( Exception e ) {
            log.error("CsvGetFeature ProcessLoop error");
            e.printStackTrace();
        }
        return rc;
    }

    private boolean processFile(CommandLine cmd,File inFile,CommonUtil.FeatureName featureName,String outFile) {

        boolean rc = false;
        try {

            // initialize system
            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload(payload);

            // request
            if ( inFile == null ) {
                // Without -in (or, in loop mode, a request from stdin), the request file is built
                // again on every call, either from the feature name or from stdin.
                if ( featureName != null ) {
                    // With -checkFeature, a fresh GetFeature request file is generated in workDir
                    // from the parsed name on every call.
                    inFile = CommonUtil.createGetFeatureRequestXml(workDir,featureName,null,false);
                }
                else {
                    inFile = CommonUtil.loadFileFromStdin(workDir);
                }
                // Work files built here are attached. A file named by -in, or stdin saved earlier
                // by processLoop, goes through payload.load instead.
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
            if ( cmd.hasOption("out") ) {
                // outFile may carry the serial suffix added by processLoop, so it is used rather
                // than the raw -out value.
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,outFile);
            }
            else {
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
            }
            // encode
            message.getProperties().setProperty(FileWriter.PROPS_INPUT_ENCODING,"UTF-8");
            // The input encoding is fixed at UTF-8, and -encode sets only the output encoding,
            // defaulting to UTF-8.
            message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_ENCODING,
												(cmd.hasOption("encode") ?
												 cmd.getOptionValue("encode") :
												 "UTF-8"));

            // processor
            GetFeatureFilterReader filterReader = new GetFeatureFilterReader();
            MispSoapClient soapClient = new MispSoapClient();

            // SOAPに対してリクエスト送信
            message.setProcessorList(new ArrayList<>());

            // transactionIDを追加する
            if ( cmd.hasOption("diff") ) {
                // On the first call no ID is known, so the request is sent unchanged. Later calls
                // pass the last ID as XSLT parameter transactionId to a transformer placed before
                // the filter reader.
                if ( this.currTransactionID != null ) {
                    List paramList = new ArrayList();
                    paramList.add("transactionId");
                    paramList.add(this.currTransactionID);
                    XslTransformer addTransactionIdTransformer = new XslTransformer();
                    addTransactionIdTransformer.setXsltFile
                        (System.getProperty(PROPS_ADD_TRANSACTION_XSLT_TEMPLATE,
											DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE));
                    addTransactionIdTransformer.setParameterList(paramList);
                    message.getProcessorList().add(addTransactionIdTransformer);
                }
            }
            
            // The request chain runs in list order: the optional ID transformer, then the filter
            // reader, then the SOAP client. This send leaves the reply in the payload for the
            // steps below.
            message.getProcessorList().add(filterReader);
            message.getProcessorList().add(soapClient);
            message.send();

            // 最新トランザクションIDを取り出す
            // (差分送信用)
            GetTagValueFilter tagValueFilter = new GetTagValueFilter
                ("http://www.infosharp.org/misp","MostRecentTransactionID");
            // Reads the MostRecentTransactionID element from the payload left by the first send. A
            // reply without it keeps the previous ID, so the next -diff request still uses the
            // last one seen.
            String transactionID = tagValueFilter.getTagValue(message.getPayload().getInputStream());
            if ( transactionID != null ) {
                this.currTransactionID = transactionID;
            }

            // 結果データに対してXSLT
            // 結果データをFILEへ出力
            XslTransformer soapBodyTransformer = new XslTransformer();
            FileWriter fileWriter = new FileWriter();

            String propFile;
            // -featureCollection selects the feature-collection template; otherwise the SOAP-body
            // template is used.
            if ( cmd.hasOption("featureCollection") ) {
                propFile = System.getProperty(
                            PROPS_RETRIEVE_FEATURE_COLLECTION_XSLT_TEMPLATE,
                            DEFAULT_RETRIEVE_FEATURE_COLLECTION_XSLT_TEMPLATE);
            }
            else {
                propFile = System.getProperty(
                            PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE,
                            DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE);
            }
            soapBodyTransformer.setXsltFile(propFile);
            // A new processor list is set so that the second send runs only the transformer and
            // the file writer on the reply, without repeating the request chain.
            message.setProcessorList(new ArrayList<>());
            message.getProcessorList().add(soapBodyTransformer);
            message.getProcessorList().add(fileWriter);
            message.send();

            // cleanup
            if ( ! message.isVerboseMode() && message.getPayload() != null )
                message.getPayload().dispose();

            // rc becomes true only when both sends and the cleanup finish without an exception.
            rc = true;
        }
        catch ( Exception e ) {
            log.error("XmlGetFeature ProcessFile error");
            e.printStackTrace();
        }
        return rc;
    }
    
}
