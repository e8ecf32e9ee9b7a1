/*
 * Turns a CSVX payload into CSV through an XSLT template and then delivers the result. process
 * resolves the template, output encoding and output path, with message properties taking
 * precedence over instance settings. xml2csv writes the transform result into a temp file in
 * workDir, and that file becomes the new payload. Finally the file is copied to standard output or
 * saved to the given path. Both routes decode the temp file with the system.internal.encoding
 * property and encode it with the output encoding.
 */
package tellevia.bus.processor.csv;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML形式（CSVX形式）のファイルをCSV形式に変換するプロセッサです。 CSVX形式からCSV形式に変換します。
 * @see XslTransformer
 *
 */
public class CSVFileWriter implements Processor {

	private static Log log = LogFactory.getLog(CSVFileWriter.class);

	/** 出力ＣＳＶＦファイルエンコーディング */
	public static final String PROPS_OUTPUT_ENCODING = "csvfilewriter.output.encoding";

	/** 出力先のパス */
	public static final String PROPS_OUTPUT_PATH = "csvfilewriter.output.path";

	/** 変換に使用するXSLTのテンプレートファイル */
	public static final String PROPS_XSLT_CSVX2CSV_TEMPLATE = "csvfilewriter.xslt.csvx2csv.template";

	/** CSVファイルの出力先:標準出力 */
	public static final String VALUE_OUTPUT_PATH_STDOUT = "csvfilewriter.value.output.path.stdout";

	/** デフォルト設定値：出力ＣＳＶＦファイルエンコーディング */
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING,
			System.getProperty("system.os.encoding"));

	/** default csvx2csv xslt templete */
	public static final String DEFAULT_XSLT_CSVX2CSV_TEMPLATE = SystemProps.get(PROPS_XSLT_CSVX2CSV_TEMPLATE, "");

	/** デフォルト設定値：出力先のパス */
	public static final String DEFAULT_OUTPUT_PATH = SystemProps.get(PROPS_OUTPUT_PATH, VALUE_OUTPUT_PATH_STDOUT);

	/** default csvx2csv xslt templete */
	private String csvx2csvTempalte = DEFAULT_XSLT_CSVX2CSV_TEMPLATE;

	/** default output encoding */
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;

	/** default output path */
	private String outputPath = DEFAULT_OUTPUT_PATH;

	/** work directory */
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));

	/**
	 * 処理のメインメソッドです。 XMLからCSVへの変換を行います。
	 * @param message CSVX形式のデータを持つメッセージ
	 */
	public void process(Message message) throws ProcessorException {
		try {
			// Local copies keep message overrides from changing the instance settings for later
			// messages.
			String csvx2csvTempalte = this.csvx2csvTempalte;
			String outputEncoding = this.outputEncoding;
			String outputPath = this.outputPath;

			if (message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
			}

			if (message.getProperties().containsKey(PROPS_XSLT_CSVX2CSV_TEMPLATE)) {
				csvx2csvTempalte = message.getProperties().getProperty(PROPS_XSLT_CSVX2CSV_TEMPLATE);
			}

			if (message.getProperties().containsKey(PROPS_OUTPUT_PATH)) {
				outputPath = message.getProperties().getProperty(PROPS_OUTPUT_PATH);
			}

			File file = File.createTempFile(CSVFileWriter.class.getName(), ".csv", workDir);
			InputStream inputStream = message.getPayload().getInputStream();
			OutputStream out = new FileOutputStream(file);
			// Both streams are closed even when the transform fails, before the error reaches the
			// outer catch.
			try {
				xml2csv(csvx2csvTempalte, inputStream, out, outputEncoding);
			} finally {
				inputStream.close();
				out.close();
			}

			// The payload is replaced before delivery, so the message carries the CSV even if
			// writing to the output path fails afterwards.
			StandardPayload p = new StandardPayload();
			p.attach(file);
			message.setPayload(p);

			String internalEncoding = System.getProperty("system.internal.encoding");

			// if specified a file path, then, store the processing results.
			if (outputPath.equals(VALUE_OUTPUT_PATH_STDOUT)) {
				InputStream is = p.getInputStream();

				InputStreamReader r = new InputStreamReader(is, internalEncoding);
				OutputStreamWriter w = new OutputStreamWriter(System.out, outputEncoding);

				char[] cBuf = new char[1024];
				int cLen = (-1);
				while ((cLen = r.read(cBuf)) != (-1)) {
					w.write(cBuf, 0, cLen);
				}

				// The writer is only flushed, not closed, so System.out stays open for later
				// output.
				w.flush();
				r.close();
				is.close();
			}
			else {
				File outFile = new File(outputPath);
				// Any existing file is removed first so createNewFile can succeed; if it still
				// reports false, nothing is saved and an error is thrown.
				outFile.delete();
				if (outFile.createNewFile()) {
					p.save(outFile, internalEncoding, outputEncoding);
				} else {
					throw new CSVFileWriterException("An output file was not created.");
				}
			}
		} catch (Exception e) {
			// Errors, including the one thrown above, are rethrown as CSVFileWriterException with
			// only the message and a stack trace filled in here.
			log.debug(e.getMessage(), e);
			ProcessorException ex = new CSVFileWriterException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * XMLからCSVへの変換を行います。
	 * @param xslTemplate 変換に使用するXSLTのテンプレートファイル
	 * @param xmlInputstream XML形式の入力データ
	 * @param outputStream 変換結果の出力先
	 * @param outCharSet 出力エンコーディング
	 */
	protected void xml2csv(String xslTemplate, InputStream xmlInputstream, OutputStream outputStream, String outCharSet)
			throws ProcessorException {

		try {
			XslTransformer transer = new XslTransformer();
			transer.setXsltFile(xslTemplate);
			// No XML declaration and no indentation, so the output is only the text the template
			// produces.
			transer.setOmitXmlDeclaration("yes");
			transer.setIndent("no");
			transer.process(xmlInputstream, outputStream);
		} catch (Exception e) {
			// process catches this and wraps it again, replacing this stack trace with its own.
			ProcessorException ex = new CSVFileWriterException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * 一時作業ディレクトリを指定します。
	 * @param workDir 一時作業用ディレクトリ
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	/**
	 * 一時作業ディレクトリを返します。
	 * @return 一時作業用ディレクトリ
	 */
	public File getWorkDir() {
		return workDir;
	}

	/**
	 * @return csvx2csvTempalte
	 */
	public String getCsvx2csvTempalte() {
		return csvx2csvTempalte;
	}

	/**
	 * @return outputEncoding
	 */
	public String getOutputEncoding() {
		return outputEncoding;
	}

	/**
	 * @param csvx2csvTempalte 設定する csvx2csvTempalte
	 */
	public void setCsvx2csvTempalte(String csvx2csvTempalte) {
		this.csvx2csvTempalte = csvx2csvTempalte;
	}

	/**
	 * @param outputEncoding 設定する outputEncoding
	 */
	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
}
