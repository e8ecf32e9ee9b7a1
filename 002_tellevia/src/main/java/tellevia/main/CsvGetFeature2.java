/*
 * Fetches every feature of one type from a server and writes the features as CSV. execute checks
 * the options, resolves the feature name from the positional arguments, and then runs processFile
 * once, or repeatedly through processLoop. processFile writes a GetFeature request XML into the
 * work directory and turns the csvcfg config into an XML-to-CSV XSLT. It then sends one message
 * through five processors in order: the GetFeature filter reader, the SOAP client, the builtin
 * filter, the XSLT transformer and the CSV writer. Host, port, output path, encoding and XSLT path
 * reach the processors only through the message's Properties object.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.Message;
import tellevia.bus.message.MessageException;
import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaCxXml;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.GetFeatureFilterReader;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CSV取得機能
 * 
 * FeatureIDの全件取得例)
 * java tellevia.main.CsvGetFeature2 
 * http://www.infosharp.org/misp/xxx/example:MapID4607 -csvcfg csvコンフィグxmlファイル -host サーバホスト
 * 
 */
public class CsvGetFeature2 extends StandardApplication {

	/**
	 * 作業ディレクトリ
	 */
	protected static File workDir =
		new File(System.getProperty("system.work.path"));

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(CsvGetFeature2.class);

	/**
	 * 処理の開始
	 * 
	 * @param parameters パラメータ
	 */
	protected int onStart(String[] parameters) {
		// The boolean result of execute becomes the exit status: true gives 0 and false gives 1.
		boolean rc = this.execute(parameters);
		return rc ? 0 : 1;
	}

	/**
	 * 実行.
	 * 
	 * @param parameters コマンドラインパラメータ
	 * @return 処理結果 true:成功 false:失敗
	 */
	public boolean execute(String[] parameters) {
		boolean rc = false;
		CommandLine cmd = null;

		// Any exception thrown below is printed and execute returns false, because rc is set only
		// by the processing call.
		try {
			// A null CommandLine from the handler means help was requested or parsing failed, so
			// help is printed and the run fails.
			CommandLineHandler optHandler =
				(CommandLineHandler) SystemContext.getBean("commandLineHelper");
			cmd = optHandler.getCommandLineObject(parameters);
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}

			// hostオプションキーは必須
			if (!cmd.hasOption("host")) {
				optHandler.printHelp();
				return rc;
			}
			
			// csvcfgオプションキーは必須
			if (!cmd.hasOption("csvcfg")) {
				optHandler.printHelp();
				return rc;
			}
			
			// The first positional argument is the feature name and the optional second is the
			// target namespace. Either may be null, getFeatureName decides whether the pair is
			// usable, and a null result ends the run with an error log.
			String name = null;
			if (cmd.getArgs().length > 0) {
				name = cmd.getArgs()[0];
			}

			String targetNS = null;
			if (cmd.getArgs().length > 1) {
				targetNS = cmd.getArgs()[1];
			}

			CommonUtil.FeatureName featureName =
				CommonUtil.getFeatureName(name, targetNS);
			if (featureName == null) {
				log.error("feature名形式不正");
				return rc;
			}

			// When -out is absent, outFile stays null and processFile sends the CSV to standard
			// output.
			String outFile = null;
			if (cmd.hasOption("out")) {
				outFile = cmd.getOptionValue("out");
			}

			if (cmd.hasOption("loop")) {
				rc = this.processLoop(cmd, featureName, outFile);
			}
			else {
				rc = this.processFile(cmd, featureName, outFile);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}
	
	/**
	 * メイン処理ループ(loopオプション指定)
	 * @param cmd CommandLine
	 * @param featureName FeatureName
	 * @param outFile 出力ファイルパス
	 * @return 処理を続ける場合 true:成功、false:失敗
	 */
	private boolean processLoop(CommandLine cmd, CommonUtil.FeatureName featureName, String outFile) {
		// rc is never set to true here, so this method returns false whenever it returns. The loop
		// ends only when an exception occurs, including an interruption of the sleep.
		boolean rc = false;

		try {
			// デフォルトは10秒指定
			int interval = 10;
			if( cmd.hasOption("interval") ){
				try{
					// A non-numeric -interval value is silently ignored and the default of 10
					// seconds is kept. For example, "-interval 30" gives a sleep of 30*1000 =
					// 30000 ms between passes.
					interval = Integer.parseInt(cmd.getOptionValue("interval"));
				}catch(Exception e){
				}
			}
			System.out.println("ループモード開始(時間間隔=" + interval + "秒)" );
			
			int cntTime = 0;

			while(true){	// infinite loop
				// 1回だけ処理
				cntTime++;
				// The result of each pass is discarded. processFile logs its own failures and
				// returns false, so the loop carries on to the next pass.
				this.processFile(cmd, featureName, outFile);
				System.out.println("");

				// 一定間隔で処理を続ける
				Thread.currentThread().sleep(interval*1000);
			}	// end of while(true)...
		}catch(Exception e){
			log.error("CsvGetFeature2 ProcessLoop error");
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * メイン処理(ファイル処理):Feature取得
	 * 
	 * @param cmd CommandLine
	 * @param featureName FeatureName
	 * @param outFile 出力ファイルパス
	 * @return 成功失敗 true:成功、false:失敗
	 */
	private boolean processFile(CommandLine cmd, CommonUtil.FeatureName featureName, String outFile) {
		boolean rc = false;

		try{
			//--------------------------------------------------
			// メッセージの準備
			//--------------------------------------------------
			StandardMessage message = new StandardMessage();
			// The processor chain works on this payload, starting from the request XML attached
			// below.
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);

			// GetFeatureリクエストXMLを作成して、ペイロードに設定
			File requestXmlFile = this.createGetFeatureRequestXml(featureName);
			payload.attach(requestXmlFile);

			// デバッグモード設定
			message.setVerboseMode(cmd.hasOption("debug"));

			// SOAP Client設定
			Properties properties = new Properties();
			message.setProperties(properties);
			// The host option is present because execute already required it; the port is fixed at
			// 5050.
			properties.setProperty(MispSoapClient.PROPS_SERVER_HOST, cmd.getOptionValue("host"));
			properties.setProperty(MispSoapClient.PROPS_SERVER_PORT, "5050");

			// ファイル、標準出力
			if( outFile != null ){
				properties.setProperty(CSVFileWriter.PROPS_OUTPUT_PATH,outFile);
			}
			else{
				properties.setProperty(CSVFileWriter.PROPS_OUTPUT_PATH,CSVFileWriter.VALUE_OUTPUT_PATH_STDOUT);
			}

			// 文字コード
			if( cmd.hasOption("encode") ){
				// Without -encode, no output-encoding property is set on the message.
				message.getProperties().setProperty(CSVFileWriter.PROPS_OUTPUT_ENCODING,cmd.getOptionValue("encode"));
			}

			//--------------------------------------------------
			// コンフィグXMLを読み込む
			//--------------------------------------------------
			// cfgXML読み込み
			MispSchemaCxXml cxXml = new MispSchemaCxXml();
			// The config is loaded again on every call, so in loop mode an edited csvcfg file
			// takes effect on the next pass.
			MispSchemaCx schemaCx = cxXml.loadSchemaCxFromXml(cmd.getOptionValue("csvcfg"));

			//--------------------------------------------------
			// メッセージフローを構成して、送信
			//--------------------------------------------------
			// メッセージフローの構成
			GetFeatureFilterReader filterReader = new GetFeatureFilterReader();	// MispGetFeatureフィルター(MapIDを渡す)
			XslTransformer transformer = new XslTransformer();// xToCs Transformer
			MispSoapClient soapClient = new MispSoapClient();	// MiSPSOAPクライアント
			CSVFileWriter csvWriter = new CSVFileWriter();	// csv出力
			BuiltinFilter builtinFilter = new BuiltinFilter(BuiltinFilter.MODE_XML2CSV);	// 主に添付ファイル処理

			//--------------------------------------------------
			// csvcfgXMLを用いて、XML-CSV変換用のXSLTファイルを生成
			//  ⇒ XSLT Transformer用のプロパティxslttransformer.xslt.fileに設定する
			//--------------------------------------------------
			File xml2csvXsltFile = File.createTempFile(CsvGetFeature.class.getName(), "_xml2csv.xslt", workDir);
			// The generated XSLT is written with UTF-8 as both input and output encoding to a
			// temporary file in workDir. The transformer finds it through the XSLT-file property
			// set next.
			cxXml.createXml2CsvXslt(schemaCx,xml2csvXsltFile.getAbsolutePath(),"UTF-8","UTF-8");

			// XSLTテンプレートをプロパティに設定
			message.getProperties().setProperty(XslTransformer.PROPS_XSLT_FILE, xml2csvXsltFile.getCanonicalPath());

			// メッセージフローの送信(MiSPサーバ側でGetFeature処理を実行)
			message.setProcessorList(new ArrayList());

			// MispGetFeatureフィルター
			message.getProcessorList().add(filterReader);
			// MiSPSOAPクライアント
			message.getProcessorList().add(soapClient);
			// BuiltinFilter(主に添付ファイル処理)
			message.getProcessorList().add(builtinFilter);
			// XMLをCSVに変換するトランスフォーマ
			message.getProcessorList().add(transformer);
			// csv出力ファイル
			message.getProcessorList().add(csvWriter);

			//--------------------------------------------------
			// MiSPサーバへのリクエスト処理
			//--------------------------------------------------
			message.send();

			//--------------------------------------------------
			// リソース開放
			//--------------------------------------------------
			if (!message.isVerboseMode()) {
				// In debug mode, the payload and the generated XSLT are left in the work directory
				// after send. Otherwise both are disposed or deleted here.
				if (message.getPayload() != null) {
					message.getPayload().dispose();
				}
			}

			if (!message.isVerboseMode()) {
				xml2csvXsltFile.delete();
			}
			
			// This is reached only if building, sending and cleanup all completed without an
			// exception.
			rc = true;
		}
		catch (Exception e) {
			log.error("CsvGetFeature2 ProcessFile error");
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * GetFeatureリクエストのXMLファイルを生成
	 * 
	 * @param featureName フィーチャー名
	 * @return XMLファイル
	 */
	protected File createGetFeatureRequestXml(CommonUtil.FeatureName featureName)
		throws
			MessageException,
			ProcessorException,
			UnsupportedEncodingException,
			IOException {
		
		// The same charset name is written into the XML declaration and used to encode the bytes,
		// so the two agree.
		String internalCharset = System.getProperty("system.internal.encoding");
		// The filter is always misp:True, so the request asks for all features of the type. The
		// target namespace and type name come from featureName and are inserted as-is.
		String msg = "<?xml version='1.0' encoding='" + internalCharset + "'?>"
			+ "<misp:GetFeature xmlns:misp='http://www.infosharp.org/misp' xmlns='" + featureName.getTargetNS() + "'>"
			+ "<misp:Query typeName='" + featureName.getTypeName() + "' mode='features'>"
			+ "<misp:Filter><misp:True/></misp:Filter></misp:Query></misp:GetFeature>";

		// The encoded bytes are stored as a file under workDir, and that file becomes the message
		// payload.
		return CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharset), workDir);
	}

	/**
	 * csvコンフィグから、CSV変換用のXSLTドキュメントを生成
	 * 
	 * @param message メッセージ
	 * @param csvConfigFile パラメータcsvコンフィグXMLファイル
	 * @return CSV変換用XSLTファイル
	 * @throws MessageException
	 * @throws ProcessorException
	 * @throws IOException
	 */
	protected File createXsltFileForCSV(Message message, String csvConfigFile)
		throws MessageException, ProcessorException, IOException {
		// This repeats the config-to-XSLT step of processFile but returns the temporary file, so
		// deleting it is up to the caller.
		MispSchemaCxXml cxXml = new MispSchemaCxXml();
		MispSchemaCx schemaCx = cxXml.loadSchemaCxFromXml(csvConfigFile);

		File file = File.createTempFile(CsvGetFeature2.class.getName(), "_xml2csv.xslt", workDir);
		cxXml.createXml2CsvXslt(schemaCx,file.getAbsolutePath(),"UTF-8","UTF-8");
		
		return file;
	}


}
