/*
 * Fetches features from a server and writes them as CSV, using a schema configuration named by
 * -csvcfg to build the XML-to-CSV stylesheet. Execute checks the required -host and -csvcfg
 * options and reads an optional condition file. It then chooses the request source: a -in file, a
 * -checkFeature name, standard input, or the schema's own feature type. Finally it runs
 * processFile once or, with -loop, repeatedly through processLoop. Each processFile run sends the
 * message twice: first through the request reader, SOAP client and response filter, then through a
 * generated XSLT and a CSV writer with a fresh processor list. Between the two sends, the
 * MostRecentTransactionID found in the payload is stored in currTransactionID, which later runs
 * reuse for -diff requests.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaCxAccess;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.GetFeatureFilterReader;
import tellevia.bus.processor.misp.GetTagValueFilter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.io.FileReader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コマンドライン用エントリポイント<br>
 * 
 */
public class CsvGetFeature extends StandardApplication {

	private static Log log = LogFactory.getLog(CsvGetFeature.class);

	// ２次処理メッセージフィルタ
	public static final String PROPS_ADD_TRANSACTION_XSLT_TEMPLATE = "csvgetfeature.add.transaction.xslt.template";
	/**
	 * Captured at class load from the same property that is read again when the transaction
	 * transformer is built, so it applies only when the property is unset at that later point.
	 */
	public static final String DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE = System.getProperty(PROPS_ADD_TRANSACTION_XSLT_TEMPLATE, "");

	// ワークディレクトリ
	protected static File workDir = new File(System.getProperty("system.work.path"));

	// 差分用トランザクションID
	private String currTransactionID = null;

	/**
	 * アプリ実行<br>
	 * 
	 * @param parameters
	 *            コマンドライン引数
	 * @return 終了コード
	 */
	protected int onStart(String[] parameters) {
		boolean rc = execute(parameters);
		return (rc ? 0 : 1);
	}

	/**
	 * アプリ実行<br>
	 * 
	 * @param parameters
	 *            コマンドライン引数
	 * @return 処理結果
	 */
	public boolean execute(String[] parameters) {
		// コマンドライン引数のハンドリング

		boolean rc = false;
		try {

			// helpper + BeanFactory
			CommandLineHandler optHandler = (CommandLineHandler) SystemContext.getBean("commandLineHelper");

			// コマンドライン解析実行
			CommandLine cmd = optHandler.getCommandLineObject(parameters);
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}

			// 接続文字列
			if (!cmd.hasOption("host")) {
				// コネクションパラメータが見つからないっ!!!
				optHandler.printHelp();
				// processFile reads -host without checking it, so it relies on this check.
				return rc;
			}

			// スキーマ構成定義
			if (!cmd.hasOption("csvcfg")) {
				// スキーマ構成定義が見つからないっ!!!
				optHandler.printHelp();
				// Without a schema configuration there is nothing to build the response filter or
				// the stylesheet from, so help is printed and false is returned.
				return rc;
			}
			// スキーマ定義ロード
			MispSchemaCxAccess cxAccess = new MispSchemaCxAccess();
			// The schema configuration XML is read as Shift_JIS; it supplies the default feature
			// type, the response filter's schema and the generated stylesheet.
			MispSchemaCx schemaCx = cxAccess
					.loadSchemaCxFromXml(cmd.getOptionValue("csvcfg"), "Shift_JIS");

			String condStr = null;
			if (cmd.hasOption("cond")) {
				// get条件指定
				File condFile = new File(cmd.getOptionValue("cond"));
				// The buffer capacity is the file length in bytes, so a 120-byte file gives a
				// buffer of up to 120 characters.
				long len = condFile.length();
				CharBuffer buffer = CharBuffer.allocate((int)len);
				FileReader condReader = new FileReader(condFile);
				condReader.read(buffer);
				condReader.close();
				// 読み込んだ文字数までに限定する
				buffer.flip();
				// condStr stays null without -cond, and it is passed into every request built from
				// a feature name.
				condStr = buffer.toString();
			}

			File inFile = null;
			CommonUtil.FeatureName featureName = null;

			// The first matching source wins: -in, then -checkFeature, then the schema default
			// when standard input is empty. When standard input has data, inFile and featureName
			// both stay null and standard input is read later.
			if (cmd.hasOption("in")) {
				// File.infile2outfile
				inFile = new File(cmd.getOptionValue("in"));
			} else if (cmd.hasOption("checkFeature")) {
				// 対象フィーチャの表現から名前空間とタイプ名を分離
				featureName = CommonUtil.getFeatureName(cmd.getOptionValue("checkFeature"), null);
				if (featureName == null) {
					log.error("feature名形式不正");
					return rc;
				}
			} else if (System.in.available() <= 0) {
				// 引数指定もない
				featureName = new CommonUtil.FeatureName();
				// The default feature uses the schema's target namespace and the name of its
				// feature element.
				featureName.setTargetNS(schemaCx.getSchema().getTargetNamespace());
				featureName.setTypeName(schemaCx.getSchema().getFeatureElement().getName());
			}

			String outFile = null;
			// A null outFile makes processFile write to standard output.
			if (cmd.hasOption("out")) {
				// File.infile2outfile
				outFile = cmd.getOptionValue("out");
			}

			// ループモードか否か
			if (cmd.hasOption("loop")) {
				// processLoop returns only after an exception ends its endless loop.
				rc = processLoop(cmd, inFile, featureName, schemaCx, outFile, condStr);
			} else {
				// In single mode rc reflects the result of the one run.
				rc = processFile(cmd, inFile, featureName, schemaCx, outFile, condStr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;

	}

	// ループモード実行
	private boolean processLoop(CommandLine cmd, File inFile, CommonUtil.FeatureName featureName, MispSchemaCx schemaCx, String outFile, String condStr) {
		boolean rc = false;
		try {
			// ループモード
			int interval = 10;
			// A missing or unparsable -interval keeps the default of 10 seconds.
			if (cmd.hasOption("interval")) {
				try {
					interval = Integer.parseInt(cmd.getOptionValue("interval"));
				} catch (Exception e) {
				}
			}
			System.out.println("ループモード開始(時間間隔=" + interval + "秒)");
			// Standard input can be read only once, so its request is kept in a file for every run.
			if (inFile == null && featureName == null) {
				inFile = CommonUtil.loadFileFromStdin(workDir);
			}
			int cntTime = 0;
			while (true) {
				cntTime++;
				// シリアル番号を編集
				String tmpOutFile = outFile;
				if (tmpOutFile != null) {
					// With -diff each run gets its own file: run 3 with -out result.csv takes the
					// last eight characters of 000000003 and gives result.csv.00000003. Without
					// -diff every run writes the same path.
					String serial = "00000000" + cntTime;
					if (cmd.hasOption("diff")) {
						tmpOutFile += "." + serial.substring(serial.length() - 8, serial.length());
					}
				}

				// 1回実行
				processFile(cmd, inFile, featureName, schemaCx, tmpOutFile, condStr);
				System.out.println("");
				// スリープ
				Thread.sleep(interval * 1000);
			}

		} catch (Exception e) {
			// Only an exception, such as an interrupted sleep, leaves the loop.
			log.error("CsvGetFeature ProcessLoop error");
			e.printStackTrace();
		}
		return rc;
	}

	// ファイル単体実行
	private boolean processFile(CommandLine cmd, File inFile, CommonUtil.FeatureName featureName, MispSchemaCx schemaCx, String outFile, String condStr) {
		boolean rc = false;
		try {
			// 標準メッセージ
			StandardMessage message = new StandardMessage();

			// 本文
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);

			// Reassigning the parameter is local, so in loop mode each run builds a new request. A
			// request from stdin comes as a file from processLoop there.
			if (inFile == null) {
				// stdinからデータ
				if (featureName != null) {
					//-- リクエストXMLの生成
					inFile = CommonUtil.createGetFeatureRequestXml(workDir, featureName, null, false, condStr);
				} else {
					// stdin転送
					inFile = CommonUtil.loadFileFromStdin(workDir);
				}
				// A request built from a feature name or copied from standard input is attached,
				// while a -in file is loaded instead.
				payload.attach(inFile);
			} else {
				payload.load(inFile);
			}

			// Properties
			message.setVerboseMode((cmd.hasOption("debug")) ? true : false);
			// Each run starts from fresh properties, so no setting carries over between loop runs.
			Properties properties = new Properties();
			message.setProperties(properties);

			// 接続先サーバ情報
			properties.setProperty(MispSoapClient.PROPS_SERVER_HOST, cmd.getOptionValue("host"));
			properties.setProperty(MispSoapClient.PROPS_SERVER_PORT, "5050");

			// 出力ファイル
			if (outFile != null) {
				// File.infile2outfile
				properties.setProperty(CSVFileWriter.PROPS_OUTPUT_PATH, outFile);
			} else {
				// System.out
				properties.setProperty(CSVFileWriter.PROPS_OUTPUT_PATH, CSVFileWriter.VALUE_OUTPUT_PATH_STDOUT);
			}
			// 出力エンコード指定
			if (cmd.hasOption("encode")) {
				// Without -encode no output encoding property is set for the CSV writer.
				message.getProperties().setProperty(CSVFileWriter.PROPS_OUTPUT_ENCODING, cmd.getOptionValue("encode"));
			}

			// プランの登録
			MispSchemaCxAccess cxAccess = new MispSchemaCxAccess();

			// リーダ
			GetFeatureFilterReader filterReader = new GetFeatureFilterReader();
			// SOAPクライアントノード
			MispSoapClient soapClient = new MispSoapClient();
			// フィルタ
			BuiltinFilter builtinFilter = new BuiltinFilter(BuiltinFilter.MODE_XML2CSV);
			// An output directory is given to the filter only when -attatchDir is present.
			if (cmd.hasOption("attatchDir")) {
				// 添付ファイルの出力先
				builtinFilter.setAttatchDir(cmd.getOptionValue("attatchDir"));
			}
			// スキーマの登録
			builtinFilter.setSchemaCx(schemaCx);

			// XML→CSV変換フィルタ
			File xml2csvXsltFile = File.createTempFile(CsvGetFeature.class.getName(), "_xml2csv.xslt", workDir);
			cxAccess.createXsltXml2Csv(schemaCx, xml2csvXsltFile.getAbsolutePath(),
					"UTF-8", "UTF-8");

			// 処理ノードをキューに格納
			message.setProcessorList(new ArrayList());

			// 差分取得用トランザクションIDをSOAPリクエストに設定
			if (cmd.hasOption("diff")) {
				// On the first run currTransactionID is still null, so -diff adds the transaction
				// step only from the second run on, passing transactionId as a stylesheet
				// parameter.
				if (currTransactionID != null) {
					List paramList = new ArrayList();
					paramList.add("transactionId");
					paramList.add(currTransactionID);
					// 中間メッセージの加工用XSLTフィルタ
					XslTransformer addTransactionIdTransformer = new XslTransformer();
					addTransactionIdTransformer.setXsltFile(System.getProperty(PROPS_ADD_TRANSACTION_XSLT_TEMPLATE,
					DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE));
					addTransactionIdTransformer.setParameterList(paramList);
					// This step is added before the reader, so it comes first in the list.
					message.getProcessorList().add(addTransactionIdTransformer);
				}
			}
			// リードフィルタ
			message.getProcessorList().add(filterReader);
			// SOAPサーバへの送信ノード
			message.getProcessorList().add(soapClient);
			// SOAPレスポンスのフィルタ
			message.getProcessorList().add(builtinFilter);

			// フロー起動
			message.send();

			// 最終トランザクションIDの取得
			GetTagValueFilter tagValueFilter = new GetTagValueFilter("http://www.infosharp.org/misp", "MostRecentTransactionID");
			// The tag is read from the payload left by the first send. A null result keeps the
			// previous ID, so a run without the tag does not reset diff tracking.
			String transactionID = tagValueFilter.getTagValue(message.getPayload().getInputStream());
			if (transactionID != null) {
				// 有効なトランザクションIDを記憶する
				currTransactionID = transactionID;
			}

			// XML→CSV変換フィルタへの切り替え
			XslTransformer csv2xmlTransformer = new XslTransformer();
			// The stylesheet generated earlier in this run is used for the second send.
			csv2xmlTransformer.setXsltFile(xml2csvXsltFile.getCanonicalPath());
			// レポート出力ファイル
			CSVFileWriter csvWriter = new CSVFileWriter();

			// 処理ノードをキューに格納
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(csv2xmlTransformer);
			message.getProcessorList().add(csvWriter);
			// フロー起動
			message.send();

			// 詰まっていったゴミを掃除...
			if (!message.isVerboseMode() && message.getPayload() != null) {
				message.getPayload().dispose();
			}
			if (!message.isVerboseMode()) {
				// The stylesheet file is kept in debug mode and deleted otherwise.
				xml2csvXsltFile.delete();
			}
			rc = true;

		} catch (Exception e) {
			// Any exception is logged and printed and this run returns false; in loop mode the
			// next run still follows.
			log.error("CsvGetFeature ProcessFile error");
			e.printStackTrace();
		}
		return rc;

	}
}
