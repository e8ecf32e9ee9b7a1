/*
 * Builds a feature request for one feature type and sends it through three processors, listed in
 * this order: a SOAP client, an XSLT transformer and a file writer. It parses the command line,
 * writes the request XML into the work directory and attaches that file as the message body. All
 * settings reach the processors as properties on the message: the server host with a fixed port of
 * 5050, the output path or standard output, and UTF-8 encodings. Execute returns true only when
 * the flow finishes without an exception, and onStart turns that into exit code 0, or 1 otherwise.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コマンドライン実行する<br>
 *
 */
public class CountFeatureType extends StandardApplication {

	private static Log log = LogFactory.getLog(CountFeatureType.class);

	// ワークディレクトリ
	protected static File workDir = new File(System.getProperty("system.work.path"));

	// retrieveCountリクエスト生成のためのXSLTテンプレート
	public final static String PROPS_RETRIEVE_COUNT_XSLT_TEMPLATE = "countfeaturetype.retrieve.count.xslt.template";
	/**
	 * Read once when the class loads, with an empty fallback; the lookup in execute reads the same
	 * property again and uses this value only if the property is unset then.
	 */
	public final static String DEFAULT_RETRIEVE_COUNT_XSLT_TEMPLATE = System.getProperty(
			PROPS_RETRIEVE_COUNT_XSLT_TEMPLATE, "");

	/**
	 * アプリ実行<br>
	 *
	 * @param parameters コマンドライン引数
	 * @return 終了コード
	 */
	protected int onStart(String[] parameters) {
		boolean rc = execute(parameters);
		// A true result from execute maps to exit code 0, and false maps to 1.
		return (rc ? 0 : 1);
	}

	/**
	 * アプリ実行<br>
	 *
	 * @param parameters コマンドライン引数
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
			// A null result means the arguments could not be parsed, so help is printed and false
			// is returned before anything is built.
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}

			// 標準メッセージ
			StandardMessage message = new StandardMessage();

			// 本文
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);

			// Properties
			message.setProperties(new Properties());
			message.setVerboseMode((cmd.hasOption("debug")) ? true : false);

			// データの引渡しメソッドをpropertyで指定するケース
			Properties properties = message.getProperties();

			// 接続文字列
			if (cmd.hasOption("host")) {
				// The host option is required, and the port is always 5050 whatever host is given.
				properties.setProperty(MispSoapClient.PROPS_SERVER_HOST, cmd.getOptionValue("host"));
				properties.setProperty(MispSoapClient.PROPS_SERVER_PORT, "5050");
			} else {
				// コネクションパラメータが見つからないっ!!!
				optHandler.printHelp();
				return rc;
			}

			// 出力ファイル
			if (cmd.hasOption("out")) {
				// File.infile2outfile
				properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, cmd.getOptionValue("out"));
			} else {
				// System.out
				properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
			}

			// 入出力エンコード指定
			message.getProperties().setProperty(FileWriter.PROPS_INPUT_ENCODING, "UTF-8");
			message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_ENCODING, "UTF-8");

			// The first positional argument is the feature name and is required; a second one, if
			// present, is taken as the target namespace.
			if (cmd.getArgs().length < 1) {
				// 必要なパラメータが見つからないっ!!!
				optHandler.printHelp();
				return rc;
			}

			//-- 対象フィーチャの表現となる文字列から名前空間とタイプ名を分離
			String name = cmd.getArgs()[0];
			String targetNS = null;
			if (cmd.getArgs().length > 1) {
				targetNS = cmd.getArgs()[1];
			}
			CommonUtil.FeatureName featureName = CommonUtil.getFeatureName(name, targetNS);
			// A null feature name means the name text was rejected, so the run ends with false and
			// no request file is written.
			if (featureName == null) {
				log.error("feature名形式不正");
				return rc;
			}

			//-- リクエストXMLの生成
			File requestXmlFile = CommonUtil.createGetFeatureRequestXml(workDir, featureName, null, true);
			// The request file is created in the work directory and attached as the message body;
			// it is deleted after the flow.
			payload.attach(requestXmlFile);

			// 処理ノードの定義
			MispSoapClient soapClient = new MispSoapClient();

			// フォーマッタ
			XslTransformer transformer = new XslTransformer();
			// The property is read again here, so a value set after class loading takes precedence
			// over the default captured in the constant.
			transformer.setXsltFile(System.getProperty(PROPS_RETRIEVE_COUNT_XSLT_TEMPLATE,
					DEFAULT_RETRIEVE_COUNT_XSLT_TEMPLATE));
			transformer.setOmitXmlDeclaration("yes");	// xml宣言無
			transformer.setIndent("no");

			// レポート出力
			FileWriter fileWriter = new FileWriter();

			// 処理ノードを引渡しプランに格納
			message.setProcessorList(new ArrayList());
			// The transformer is configured with no XML declaration and no indenting before it
			// joins the list between the client and the writer.
			message.getProcessorList().add(soapClient);
			message.getProcessorList().add(transformer);
			message.getProcessorList().add(fileWriter);

			// フロー起動
			message.send();

			// 詰まっていったゴミを掃除...
			if (!message.isVerboseMode() && message.getPayload() != null) {
				// In debug mode the payload is kept; otherwise it is disposed once the flow ends.
				message.getPayload().dispose();
			}

			// The request file is deleted in both modes, but only when no exception was thrown
			// before this point.
			requestXmlFile.delete();

			rc = true;

		} catch (Exception e) {

			// Any exception, from argument parsing through the flow, is printed and leaves rc
			// false, which gives exit code 1.
			e.printStackTrace();
		}

		return rc;
	}
}
