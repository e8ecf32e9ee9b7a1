/*
 * Reads CSV rows, converts them to XML using a csvcfg config, sends them to a server over SOAP,
 * and writes the response. execute requires host and csvcfg and loads the config once as
 * Shift_JIS. It then processes a single file or standard input, or in loop mode polls a directory
 * and moves each processed file into trash or trash/error. processFile reuses one message across
 * three sends, replacing the processor list each time: CSV reader plus CSV-to-XML transform;
 * null-tag transform, builtin filter and SOAP client; then optional body extraction, optional
 * XPath filter and the file writer. A single XslTransformer instance is pointed at a new XSLT file
 * before each send that uses it.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaCxAccess;
import tellevia.bus.processor.misp.BuiltinFilter;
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
 * CSV登録
 * 　CSV登録サンプル
 * 
 * 
 */
public class CsvInsert extends StandardApplication {

	/**
	 * 作業ディレクトリ
	 */
	protected static File workDir =
		new File(System.getProperty("system.work.path"));

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(CsvInsert.class);

	/**
	 * プロパティ:CSV登録SOAPボディ抽出用XSLTテンプレート.
	 */
	public static final String PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE =
		"csvinsert.retrieve.soap.body.xslt.template";

	/**
	 * デフォルト:CSV登録SOAPボディ抽出用XSLTテンプレート/
	 */
	public static final String DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE =
		System.getProperty(PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE, "");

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

		// Any exception is printed and execute returns false.
		try {
			CommandLineHandler optHandler =
				(CommandLineHandler) SystemContext.getBean("commandLineHelper");
			cmd = optHandler.getCommandLineObject(parameters);

			// ヘルプ指定の場合、または、コマンドライン解析エラーの場合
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

			// cfgXML読み込み
			MispSchemaCxAccess cxXml = new MispSchemaCxAccess();
			// This single config object is shared by every pass, including every pass in loop
			// mode, so a change to the csvcfg file needs a restart.
			MispSchemaCx schemaCx = cxXml.loadSchemaCxFromXml( cmd.getOptionValue("csvcfg"), "Shift_JIS");
			
			if (cmd.hasOption("loop")) {
				// loopオプション指定時:ループモード
				rc = this.processLoop(cmd, schemaCx);
			}
			else {
				// 通常:1回だけ処理
				File inFile = null;
				// Input is chosen in this order: the -in file, then standard input if it has bytes
				// available, otherwise help is printed. A null inFile tells processFile to read
				// standard input.
				if (cmd.hasOption("in")) {
					inFile = new File(cmd.getOptionValue("in"));
				}
				else if(System.in.available() <= 0) {
					// 入力ファイル指定も標準入力も無い場合
					optHandler.printHelp();
					return rc;
				}
				// A null outFile makes processFile write the response to standard output.
				String outFile = null;
				if (cmd.hasOption("out")) {
					outFile = cmd.getOptionValue("out");
				}
	
				rc = this.processFile(cmd, schemaCx, inFile, outFile);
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
	 * @param schemaCx MispSchemaCx
	 * @return 処理を続ける場合 true:成功、false:失敗
	 */
	private boolean processLoop(CommandLine cmd, MispSchemaCx schemaCx) {
		// Bad options return false before the loop starts. After that, the method exits only
		// through an exception and returns whatever the last processed file left in rc.
		boolean rc = false;

		try {
			// デフォルトは10秒指定
			int interval = 10;
			// These defaults are relative to the current directory. The pattern is applied with
			// find, so ".*.csv" matches anywhere in a name: for example, both "a.csv.bak" and
			// "datacsv" match.
			String inDirPath = "./data";
			String inPattern = ".*.csv";
			String trashDirPath = "./trash";
			if( cmd.hasOption("interval") ){
				try{
					// A non-numeric -interval value stops loop mode with false instead of falling
					// back to the default.
					interval = Integer.parseInt(cmd.getOptionValue("interval"));
				}catch(Exception e){
					log.error("intervalのパラメータ不正");
					return rc;
				}
			}
			
			if( cmd.hasOption("inDir") ){
				inDirPath = cmd.getOptionValue("inDir");
			}
			
			if( cmd.hasOption("inPattern") ){
				inPattern = cmd.getOptionValue("inPattern");
			}
			
			if( cmd.hasOption("trash") ){
				trashDirPath = cmd.getOptionValue("trash");
			}
			
			File inDir;
			try{
				// Creating a File does not touch the disk. A missing input directory shows up
				// later, when listFiles returns null and the pass is skipped.
				inDir = new File(inDirPath);
			}catch(Exception e){
				log.error("フォルダ「" + inDirPath + "」が存在しません");
				return rc;
			}

			// 入力ファイルのパターンチェック
			Pattern pattern;
			try{
				// An invalid regular expression throws here and ends loop mode with false.
				pattern = Pattern.compile(inPattern);
			}catch(Exception e){
				log.error("パターン不正");
				return rc;
			}
			
			// Result files go to trash/result, failed inputs to trash/error and successful inputs
			// directly into trash. All three directories are created if absent.
			String resultDirPath = trashDirPath + "/result";
			String errorDirPath = trashDirPath + "/error";
			try{
				File trashDir = new File(trashDirPath);
				File resultDir = new File(resultDirPath);
				File errorDir = new File(errorDirPath);
				
				if( ! trashDir.exists()){
					trashDir.mkdirs();	// trashディレクトリ
				}
				if( ! resultDir.exists()){
					resultDir.mkdirs();	// 処理結果格納
				}
				if( ! errorDir.exists()){
					errorDir.mkdirs();	// エラーディレクトリ
				}
			}catch(Exception e){
				log.error("フォルダ「" + trashDirPath + "」が存在しません");
				return rc;
			}
		
			System.out.println("ループモード開始(時間間隔=" + interval + "秒)" );
			
			int cntTime = 0;

			while(true){	// infinite loop
				// 1回だけ処理
				cntTime++;
				// The directory is listed again on every pass, so files that arrive later are
				// picked up. listFiles gives no guaranteed order.
				File[] fileList = inDir.listFiles();
				if( fileList != null ){

					// ファイルリストの先頭ファイルから順に処理
					for(int cnt=0; cnt<fileList.length; cnt++){
						File currFile = fileList[cnt];
						
						// パターンチェック
						Matcher matcher = pattern.matcher(currFile.getName());
						if( matcher.find() ){
							System.out.println(currFile.getAbsolutePath() + "を処理...");

							// Each result file is named after its input plus ".result". For
							// example, "a.csv" produces trash/result/a.csv.result.
							rc = this.processFile(cmd, schemaCx, currFile, 
													resultDirPath + "/" + currFile.getName() + ".result");
			
							System.out.println(rc ? "処理成功" : "処理エラー");
							
							// 成功の場合はtrashディレクトリ
							// 失敗の場合はerrorディレクトリへ移動
							String dstFilePath = rc ? 
													(trashDirPath + "/" + currFile.getName()) : 
													(errorDirPath + "/" + currFile.getName()) ;
							// Any earlier file with the same name is deleted first so the move can
							// take its place. Moving the input out of inDir stops it from being
							// processed again on the next pass.
							File dstFile = new File(dstFilePath);
							// 移動先のファイルが存在すれば削除
							dstFile.delete();
							// ファイル移動
							currFile.renameTo(dstFile);
						}
					}	// end of for()...
				}

				// 一定間隔で処理を続ける
				Thread.currentThread().sleep(interval*1000);
			}	// end of while(true)...
		}catch(Exception e){
			log.error("CsvInsert ProcessLoop error");
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * メイン処理(ファイル処理)
	 * 
	 * @param inFile 入力ファイル
	 * @return 成功失敗 true:成功、false:失敗
	 */
	private boolean processFile(CommandLine cmd, MispSchemaCx schemaCx, File inFile, String outFile) {
		boolean rc = false;

		try{
			// メッセージの準備
			StandardMessage message = new StandardMessage();
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);
			
			// Standard input is first copied to a temporary file in workDir and attached, while a
			// named file is loaded directly.
			if(inFile == null){
				inFile = CommonUtil.loadFileFromStdin(workDir);
				payload.attach(inFile);
			}
			else{
				payload.load(inFile);
			}

			// メッセージ・プロパティ
			// Verboseモード設定
			message.setVerboseMode(cmd.hasOption("debug"));
			
			// property設定
			Properties properties = new Properties();
			message.setProperties(properties);
			// The host option is present because execute already required it; the port is fixed at
			// 5050.
			properties.setProperty(MispSoapClient.PROPS_SERVER_HOST, cmd.getOptionValue("host"));
			properties.setProperty(MispSoapClient.PROPS_SERVER_PORT, "5050");

			// ファイル、標準出力
			if( outFile != null ){
				properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,outFile);
			}
			else{
				properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,FileWriter.VALUE_OUTPUT_PATH_STDOUT);
			}

			// 文字コード
			if( cmd.hasOption("encode") ){
				// -encode sets the input encoding read by the CSV reader, under a literal property
				// key.
				message.getProperties().setProperty("csvfilereader.input.encoding",cmd.getOptionValue("encode"));
			}
	
			//--------------------------------------------------
			// configXMLを用いて、XSLTファイルを生成
			//--------------------------------------------------
			
			// XSLT編集用のインスタンス
			MispSchemaCxAccess cxXml = new MispSchemaCxAccess();

			// XSLT変換
			XslTransformer transformer = new XslTransformer();

			// メッセージフローの構成
			MispSoapClient soapClient = new MispSoapClient();	// MiSPSOAPクライアント
			// These processors are created once and reused across the three sends below.
			CSVFileReader csvReader = new CSVFileReader();			// CSVリードファイル
			FileWriter fileWriter = new FileWriter();			// ファイル出力
			BuiltinFilter builtinFilter = new BuiltinFilter(BuiltinFilter.MODE_CSV2XML);	// 主に添付ファイル処理
			XpathFilter xpathFilter = new XpathFilter();		// XPathフィルター

			// The CSV-to-XML XSLT is generated from the config into a temporary file, with UTF-8
			// in and out.
			File csv2xmlXstlFile = File.createTempFile(CsvInsert.class.getName(), "_csv2xml.xslt", workDir);
			cxXml.createXsltCsv2Xml(schemaCx,csv2xmlXstlFile.getAbsolutePath(),"UTF-8","UTF-8");

			// Here the transformer gets its XSLT through a setter rather than through message
			// properties.
			transformer.setXsltFile(csv2xmlXstlFile.getCanonicalPath());
			// メッセージフローの構成
			message.setProcessorList(new ArrayList());
			// The first send turns CSV into XML, and the next send starts from the payload this
			// one leaves behind.
			message.getProcessorList().add(csvReader);
			message.getProcessorList().add(transformer);

			message.send();

			//--------------------------------------------------
			// 拡張属性にnil(xsi:nil)が設定されている場合、子要素を消すのではなく、noneCode="マスク区分"
			//--------------------------------------------------
			File delNullTagXsltFile = File.createTempFile(CsvInsert.class.getName(), "_delnull.xslt", workDir);
			cxXml.createXsltDeleteNullTag(schemaCx,delNullTagXsltFile.getAbsolutePath(),"UTF-8","UTF-8");
			
			// The same transformer instance is pointed at the second temporary XSLT, generated
			// from the same config.
			transformer.setXsltFile(delNullTagXsltFile.getCanonicalPath());
			// メッセージフローの構成
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(transformer);		// NULLタグ処理用XSLT
			
			// データディレクトリ指定で画像・添付ファイルは別ディレクトリから検索して付加
			if( cmd.hasOption("attatchDir") ){
				// The option name is spelled "attatchDir", and the parser must use that same
				// spelling.
				builtinFilter.setAttatchDir(cmd.getOptionValue("attatchDir"));
			}
			
			// スキーマ情報をfilterプロセスで使うのでインスタンスをセット
			builtinFilter.setSchemaCx(schemaCx);

			// The order puts the null-tag transform and the builtin filter before the SOAP client,
			// so the request that is sent is the already filtered XML.
			message.getProcessorList().add(builtinFilter);		// BuiltinFilter(主に添付ファイル処理)
			message.getProcessorList().add(soapClient);		// MiSPSOAPクライアント

			message.send();

			//--------------------------------------------------
			// MiSPサーバレスポンス処理
			//--------------------------------------------------
			message.setProcessorList(new ArrayList());
			// SOAPボディを抽出
			if( cmd.hasOption("onlybody")){
				// The XSLT path comes from a system property. Its fallback was read from that same
				// property when the class loaded, or is "" if the property was never set.
				transformer.setXsltFile(
						System.getProperty(
								PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE,
								DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE));
				message.getProcessorList().add(transformer);
			}

			// XPathフィルター
			if( cmd.hasOption("xpath") ){
				message.getProcessorList().add(xpathFilter);
			}
			// ファイル出力
			message.getProcessorList().add(fileWriter);

			// The third send writes the server response to outFile or to standard output.
			message.send();

			//--------------------------------------------------
			// リソース開放
			//--------------------------------------------------
			if (!message.isVerboseMode()) {
				// In debug mode, the payload and both temporary XSLT files are kept in the work
				// directory.
				if (message.getPayload() != null) {
					message.getPayload().dispose();
				}
			}
			if (!message.isVerboseMode()) {
				csv2xmlXstlFile.delete();
				delNullTagXsltFile.delete();
			}

			// True only when all three sends and the cleanup finished without an exception.
			rc = true;
		}
		catch (Exception e) {
			log.error("CsvInsert ProcessFile error");
			e.printStackTrace();
		}

		return rc;
	}

}
