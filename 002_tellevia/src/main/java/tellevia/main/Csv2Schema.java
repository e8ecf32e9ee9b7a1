/*
 * Reads CSV input from a file named by -in or from standard input and passes it through a CSV
 * schema reader, an optional XSLT step and a file writer. The XSLT step is placed in the processor
 * list only when -register is given; without it the reader's output goes straight to the writer.
 * Output goes to the -out path or to standard output, with UTF-8 set for both input and output.
 * The exit code is 0 when execute returns true and 1 otherwise.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.csv.CSVSchemaReader;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/*
 * コマンドライン実行する<br>
 * 
 */

public class Csv2Schema extends StandardApplication {

	// ワークディレクトリ
	protected static File workDir = new File(System.getProperty("system.work.path"));

	// registerSchemaリクエスト生成のためのXSLTテンプレート
	public final static String PROPS_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE = "csv2schema.create.register.request.xslt.template";
	/**
	 * Captured when the class loads from the same property that execute reads again, so it acts
	 * only as the fallback when that property is unset at run time.
	 */
	public final static String DEFAULT_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE = System.getProperty(
			PROPS_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE, "");

	/**
	 * アプリケーション実行。
	 * 
	 * 
	 */

	protected int onStart(String[] parameters) {
		boolean rc = execute(parameters);
		// 終了コード
		return (rc ? 0 : 1);
	}

	/**
	 * Returns false when the arguments fail to parse, when there is no input at all, or when any
	 * exception is thrown; it returns true only after the flow completes.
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

			// 入力ファイル
			if (cmd.hasOption("in")) {
				// File.infile2outfile
				File file = new File(cmd.getOptionValue("in"));
				// A file named by -in is loaded into the payload, and standard input is not
				// consulted in that case.
				payload.load(file);
			} else if (System.in.available() <= 0) {
				// -inオプションも無くstdinからもデータが無い
				optHandler.printHelp();
				// With no -in and no bytes available on standard input at this moment, help is
				// printed and nothing is run.
				return rc;
			} else {
				// System.in
				File file = CommonUtil.loadFileFromStdin(workDir);
				// Standard input is first copied into a file in the work directory, and that file
				// is attached as the payload.
				payload.attach(file);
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

			// 処理ノードの定義
			// リーダ
			CSVSchemaReader reader = new CSVSchemaReader();
			// ２次加工フィルタ
			XslTransformer transformer = new XslTransformer();
			transformer.setXsltFile(System.getProperty(PROPS_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE,
					DEFAULT_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE));
			// Indented output is requested from the register transformer.
			transformer.setIndent("yes");
			// レポート出力ファイル
			FileWriter fileWriter = new FileWriter();

			// 処理ノードを引渡しプランに格納
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(reader);
			// The transformer is built and configured even without -register, but it joins the
			// list only when that option is present.
			if (cmd.hasOption("register")) {
				// MISP送信形態に置換
				message.getProcessorList().add(transformer);
			}
			message.getProcessorList().add(fileWriter);

			// フロー起動
			message.send();

			// 詰まっていったゴミを掃除...
			if (!message.isVerboseMode() && message.getPayload() != null) {
				// In debug mode the payload is left in place; otherwise it is disposed after the
				// flow.
				message.getPayload().dispose();
			}

			rc = true;

		} catch (Exception e) {

			// Any exception is printed and leaves rc false, so onStart returns 1.
			e.printStackTrace();
		}
		return rc;
	}
}
