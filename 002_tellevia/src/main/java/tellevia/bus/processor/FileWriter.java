/*
 * Writes the payload either to a file or to standard output, converting it from the input encoding
 * to the output encoding. The encodings and the output path default to settings read when the
 * class loads, and each call can override them through the message's properties. When no path is
 * configured, the path is the stdout marker string and output goes to the console. A file target
 * is deleted and created again before writing. Failures are printed, logged at debug level and
 * rethrown as ProcessorException.
 */
package tellevia.bus.processor;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.common.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メッセージの内容をファイルに出力するためのProcessor
 *
 */
public class FileWriter implements Processor {
	/**
	 * ログ出力用オブジェクト
	 */
	private static Log log = LogFactory.getLog(FileWriter.class);

	/**
	 * 文字エンコーディング指定用・入力定数
	 */
	public static final String PROPS_INPUT_ENCODING = "filewriter.input.encoding";

	/**
	 * 文字エンコーディング指定用・出力定数
	 */
	public static final String PROPS_OUTPUT_ENCODING = "filewriter.output.encoding";

	/**
	 * 出力先パス指定用・入力定数
	 */
	public static final String PROPS_OUTPUT_PATH = "filewriter.output.path";

	/**
	 * 標準出力
	 */
	public static final String VALUE_OUTPUT_PATH_STDOUT = "filewriter.value.output.path.stdout";

	/**
	 * 出力のエンコーディング
	 */
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING,
			System.getProperty("system.os.encoding"));

	/**
	 * 入力のエンコーディング
	 */
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(PROPS_INPUT_ENCODING,
			System.getProperty("system.os.encoding"));

	/**
	 * 出力先のPROPS指定
	 */
	public static final String DEFAULT_OUTPUT_PATH = SystemProps.get(PROPS_OUTPUT_PATH, VALUE_OUTPUT_PATH_STDOUT);

	/**
	 * 入力のエンコーディング
	 */
	private String inputEncoding = DEFAULT_INPUT_ENCODING;

	/**
	 * 出力のエンコーディング
	 */
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;

	/**
	 * 出力先の指定
	 */
	private String outputPath = DEFAULT_OUTPUT_PATH;

	/**
	 * 作業ディレクトリ
	 */
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));

	/**
	 * メッセージ処理
	 * @see tellevia.bus.processor.Processor#process(tellevia.bus.message.Message)
	 */
	public void process(Message message) throws ProcessorException {
		try {
			String inputEncoding = this.inputEncoding;
			String outputEncoding = this.outputEncoding;
			String outputPath = this.outputPath;
			/*
			 * プロファイルのコマンド書き換え
			 */
			if (message.getProperties().containsKey(PROPS_INPUT_ENCODING)) {
				inputEncoding = message.getProperties().getProperty(PROPS_INPUT_ENCODING);
			}

			if (message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
			}

			// With filewriter.output.path=out/result.txt in the properties, this call writes to
			// that file whatever the default path is.
			if (message.getProperties().containsKey(PROPS_OUTPUT_PATH)) {
				outputPath = message.getProperties().getProperty(PROPS_OUTPUT_PATH);
			}

			InputStream filein = message.getPayload().getInputStream();

			// Only the exact marker string selects the console; any other value, relative or
			// absolute, is treated as a file path.
			if (outputPath.equals(VALUE_OUTPUT_PATH_STDOUT)) {//コンソール出力の場合
				CommonUtil.save(filein, System.out, inputEncoding, outputEncoding);
			} else {
				File resultFile = new File(outputPath);
				// The result of delete() is ignored, so a missing file is fine; createNewFile then
				// returns false only if the file still exists, and throws if the parent directory
				// is missing.
				resultFile.delete();//出力先の既存ファイルを削除する
				if (resultFile.createNewFile()) {//新規ファイルを作成する
					/*
					 * ストリームを生成
					 */
					OutputStream fos = new FileOutputStream(resultFile);

					CommonUtil.save(filein, fos, inputEncoding, outputEncoding);
				} else {
					// The outer catch also catches this exception and throws a new one with the
					// same text.
					ProcessorException ex = new ProcessorException("An output file was not created.");
					ex.fillInStackTrace();
					throw ex;
				}
			}
		} catch (Exception ex) {
			// The stack trace goes to standard error as well as to the debug log.
			ex.printStackTrace();
			log.debug(ex.getMessage(), ex);
			ProcessorException e = new ProcessorException(ex.getMessage());
			e.fillInStackTrace();
			throw e;
		}
	}

}
