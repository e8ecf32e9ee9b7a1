/*
 * Prints the message payload as text on standard output. Both character encodings default to
 * settings read once when the class loads, falling back to the JVM property system.os.encoding,
 * and each call can override either one through the message's properties. The payload stream is
 * decoded with the input encoding and re-encoded with the output encoding. Any failure is logged
 * at debug level and rethrown as ProcessorException.
 */
package tellevia.bus.processor;

import application.startup.SystemProps;

import tellevia.bus.message.Message;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メッセージの内容をコンソールに出力するProcessorの実装
 *
 */
public class ConsoleWriter implements Processor {
	/**
	 * ログ出力用オブジェクト
	 */
	private static Log log = LogFactory.getLog(ConsoleWriter.class);

	/**
	 * 文字エンコーディング指定用・入力定数
	 */
	public static final String PROPS_INPUT_ENCODING = "consolewriter.input.encoding";

	/**
	 * 文字エンコーディング指定用・出力定数
	 */
	public static final String PROPS_OUTPUT_ENCODING = "consolewriter.output.encoding";

	/**
	 * 入力の文字エンコーディング
	 */
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(PROPS_INPUT_ENCODING,
			System.getProperty("system.os.encoding"));

	/**
	 * 出力のエンコーディング
	 */
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING,
			System.getProperty("system.os.encoding"));

	/**
	 * 入力のエンコーディング
	 */
	private String inputEncoding = DEFAULT_INPUT_ENCODING;

	/**
	 * 出力のエンコーディング
	 */
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;

	/**
	 * メッセージ処理
	 * @see tellevia.bus.processor.Processor#process(tellevia.bus.message.Message)
	 */
	public void process(Message message) throws ProcessorException {
		try {
			// Local copies keep an override from changing the instance fields, so it applies to
			// this call only.
			String inputEncoding = this.inputEncoding;
			String outputEncoding = this.outputEncoding;
			// A key in the message's properties wins over the default; with
			// consolewriter.input.encoding=UTF-8, input is decoded as UTF-8 while output keeps its
			// default.
			if (message.getProperties().containsKey(PROPS_INPUT_ENCODING)) {
				inputEncoding = message.getProperties().getProperty(PROPS_INPUT_ENCODING);
			}
			if (message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
			}

			// If no encoding is configured anywhere, the name is null, the reader constructor
			// throws, and the error ends up as a ProcessorException.
			InputStreamReader in = new InputStreamReader(message.getPayload().getInputStream(), inputEncoding);
			OutputStreamWriter out = new OutputStreamWriter(System.out, outputEncoding);

			char[] buf = new char[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The writer is only flushed; closing it would also close System.out.
			out.flush();
			in.close();
		} catch (Exception ex) {
			log.debug(ex.getMessage(), ex);
			ProcessorException e = new ProcessorException(ex.getMessage());
			e.fillInStackTrace();
			throw e;
		}
	}
}
