/*
 * Converts a CSV payload into CSVX XML. process merges the instance settings with per-message
 * property overrides, creates an output temp file in workDir and calls csv2xml. csv2xml streams
 * the rows into a second temp file, then either copies that file into the output or re-indents it
 * through an XSLT. process then replaces the message payload with the output file. Defaults are
 * read from SystemProps when the class loads, and element names are fixed from the prefix when an
 * instance is built. A message's XSLT template override is stored on the instance, so it carries
 * over to later calls.
 */
package tellevia.bus.processor.csv;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serializer.OutputPropertiesFactory;

/**
 * CSV形式のファイルをXML形式（CSVX形式）に変換するプロセッサです。 パラメータとして渡された
 * 区切り文字、カッコ文字、コメント文字をもとにＣＳＶＸ形式のＸＭＬファイルとして保存します。
 * コメント文字で始まる１行目は列名として扱います。
 */
public class CSVFileReader implements Processor {

	private static Log log = LogFactory.getLog(CSVFileReader.class);

	/** プロパティキー：CSVX名前空間宣言 */
	public static final String PROPS_CSVX_NAMESPACE = "csvfilereader.csvx.namespace";

	/**
	 * Key for the element prefix; the element names below are built from this value once for each
	 * instance.
	 */
	public static final String PROPS_CSVX_NAMESPACE_PREFIX = "csvfilereader.csvx.namespace.prefix";

	/** プロパティキー：入力ファイルエンコーディング */
	public static final String PROPS_INPUT_ENCODING = "csvfilereader.input.encoding";

	/** プロパティキー：出力ＣＳＶＸファイルエンコーディング */
	public static final String PROPS_CSVX_ENCODING = "csvfilereader.output.encoding";

	/**
	 * Key for pretty printing; the value is read with Boolean.valueOf, so only "true" in any
	 * letter case turns it on.
	 */
	public static final String PROPS_CSVX_PRETTYPRINT = "csvfilereader.csvx.prettyprint";

	/** default csv file comment property key name */
	public static final String PROPS_CSVFILE_COMMENT = "csvfilereader.csvfile.comment";

	/** default csv file separator property key name */
	public static final String PROPS_CSVFILE_SEPARATOR = "csvfilereader.csvfile.separator";

	/** default csv file parenthesis property key name */
	public static final String PROPS_CSVFILE_PARENTHESIS = "csvfilereader.csvfile.parenthesis";

	/** 整形出力に使用するXSLTのコピーテンプレートのプロパティキー */
	public static final String PROPS_XSLT_COPY_TEMPLATE = "csvfilereader.xslt.copy.template";

	/** デフォルト設定値：CSVX名前空間宣言 */
	public static final String DEFAULT_CSVX_NAMESPACE = SystemProps.get(PROPS_CSVX_NAMESPACE,
			"xmlns:csvx=\"http://www.vendor.example/tellevia/csvx\"");

	public static final String DEFAULT_CSVX_NAMESPACE_PREFIX = SystemProps.get(PROPS_CSVX_NAMESPACE_PREFIX, "csvx");

	/** default csv input encoding */
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(PROPS_INPUT_ENCODING, "UTF-8");

	/** default csvx output encoding */
	public static final String DEFAULT_CSVX_ENCODING = SystemProps.get(PROPS_CSVX_ENCODING, "UTF-8");

	public static final String DEFAULT_CSVX_PRETTYPRINT = SystemProps.get(PROPS_CSVX_PRETTYPRINT, "false");

	/** default csv file comment */
	public static final String DEFAULT_CSVFILE_COMMENT = SystemProps.get(PROPS_CSVFILE_COMMENT, "#");

	/** default csv file separator */
	public static final String DEFAULT_CSVFILE_SEPARATOR = SystemProps.get(PROPS_CSVFILE_SEPARATOR, ",");

	/** default csv file parenthesis */
	public static final String DEFAULT_CSVFILE_PARENTHESIS = SystemProps.get(PROPS_CSVFILE_PARENTHESIS, "\"");

	public static final String DEFAULT_XSLT_COPY_TEMPLATE = SystemProps.get(PROPS_XSLT_COPY_TEMPLATE, "");

	/**
	 * Whole attribute text, written verbatim after the root element name, so it must be a complete
	 * xmlns declaration, not just a namespace URI.
	 */
	private String CSVX_NAMESPACE = DEFAULT_CSVX_NAMESPACE;

	private String CSVX_PREFIX = DEFAULT_CSVX_NAMESPACE_PREFIX;

	/**
	 * Built from CSVX_PREFIX at construction; since that field is never reassigned here, the
	 * element names always use the default prefix.
	 */
	private String EL_DATA = CSVX_PREFIX + ":data";

	private String EL_ROW = CSVX_PREFIX + ":row";

	private String EL_COLUMN = CSVX_PREFIX + ":column";

	/**
	 * XSLT used only for pretty printing; process may overwrite it from a message property, and
	 * the new value stays for later messages.
	 */
	private String xsltCopyTemplate = DEFAULT_XSLT_COPY_TEMPLATE;

	/** default comment character */
	private char comment = DEFAULT_CSVFILE_COMMENT.charAt(0);

	/** default separator character */
	private char separator = DEFAULT_CSVFILE_SEPARATOR.charAt(0);

	/** default parenthesis character */
	private char parenthesis = DEFAULT_CSVFILE_PARENTHESIS.charAt(0);

	/** default input encoding */
	private String inputEncoding = DEFAULT_INPUT_ENCODING;

	/** default output encoding */
	private String outputEncoding = DEFAULT_CSVX_ENCODING;

	/** pretty print mode */
	private boolean prettyPrintMode = Boolean.valueOf(DEFAULT_CSVX_PRETTYPRINT);

	/** work directory */
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));

	/**
	 * 一時作業ディレクトリを設定します
	 *
	 * @param directory 一時作業ディレクトリ
	 */
	public void setWorkDir(File directory) {
		workDir = directory;
	}

	/**
	 * 一時作業ディレクトリを返します
	 *
	 * @return 一時作業ディレクトリ
	 */
	public File getWorkDir() {
		return workDir;
	}

	/**
	 * CSVデータをCSVX形式のXMLデータに変換します。 コメント文字で始まる一行目を列名としてXMLのタグ属性情報に設定します
	 *
	 * @param in 入力CSVデータ
	 * @param inputCharSet 入力エンコーディング
	 * @param out 出力先
	 * @param outputCharSet 出力エンコーディング
	 * @param separator 区切り文字
	 * @param parenthesis カッコ文字
	 * @param comment コメント文字
	 * @param prettyPrint 整形出力するかどうか
	 */
	protected void csv2xml(InputStream in, String inputCharSet, OutputStream out, String outputCharSet, char separator,
			char parenthesis, char comment, boolean prettyPrint) throws ProcessorException {

		// Checked before the try and before any temp file exists, so this exception leaves no
		// files behind and is thrown unwrapped.
		if(in == null || out == null) {
			throw new CSVFileReaderException("A source file or a traget file was not found.");
		}

		BufferedReader r = null;

		try{
			// A null input charset falls back to the platform default; the output charset has no
			// such fallback and is also written into the XML declaration.
			if (inputCharSet != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(in, inputCharSet);
				r = new BufferedReader(inputStreamReader);
			} else {
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				r = new BufferedReader(inputStreamReader);
			}

			// Rows are written to a temp file first so the finished document can be either copied
			// or run through the XSLT; the file is deleted at the end.
			File tmp = File.createTempFile(CSVFileReader.class.getName(), ".xml", workDir);
			OutputStream os = new FileOutputStream(tmp);
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, outputCharSet));

			if (r == null && w == null) {
				throw new CSVFileReaderException("StreamReader or StreamWrtier was not initialized.");
			}

			// XML情報書き込み
			w.write("<?xml version=\"1.0\" encoding=\"");
			w.write(outputCharSet);
			w.write("\"?>");

			// XMLデータ書き込み(CSVX形式データ)
			w.write("<");
			w.write(EL_DATA);
			w.write(" ");
			w.write(CSVX_NAMESPACE);
			w.write(">");

			// If encoding is UTF-8, then delete BOM.
			String buffer = null;
			String[] keys = null;
			buffer = r.readLine();
			// 65279 is U+FEFF, a byte order mark that the reader keeps when decoding; stripping it
			// lets the comment check below see the real first character.
			if (buffer != null && buffer.length() > 0 && buffer.charAt(0) == 65279) {
				buffer = buffer.substring(1);
			}
			// A first line that starts with the comment char holds the column names; any other
			// first line is data.
			if (buffer != null && buffer.length() > 0 && buffer.charAt(0) == comment) {
				buffer = buffer.substring(1);
				// The header with the comment char removed gives the column names, e.g. "#id,name"
				// gives keys id and name; the header itself produces no row.
				keys = MispSchemaUtil.getColumns(buffer, separator, parenthesis);
				buffer = r.readLine();
			}

			// seq advances for every line read, skipped ones included, so count follows line
			// position: data "a,b", a blank line, then "c,d" gives rows 1 and 3.
			int seq = 1;
			while (buffer != null) {

				// Blank lines and later lines starting with the comment char are skipped; trim
				// only tests for emptiness, and the line is parsed untrimmed.
				if (buffer.trim().length() > 0 && buffer.charAt(0) != comment) {

					// フォーマット行(コメントで始まる先頭行)以外の行を処理
					// 対象の１行を取得し、読み込み
					String[] val = MispSchemaUtil.getColumns(buffer, separator, parenthesis);

					// 取得したレコードを １行ごとにXML変換する
					w.write("<");
					w.write(EL_ROW);
					w.write(" count=\"");
					w.write(String.valueOf(seq));
					w.write("\">");
					for (int i = 0; i < val.length; i++) {
						// Columns beyond the header, columns with a null name, and all columns
						// when there is no header get only the 1-based pos attribute.
						if (keys != null && i < keys.length && keys[i] != null) {
							w.write("<");
							w.write(EL_COLUMN);
							w.write(" name=\"");
							// Both names and values are escaped, so CSV text containing markup
							// characters cannot break the XML.
							w.write(MispSchemaCxAccess.escapeXmlString(keys[i]));
							w.write("\" pos=\"");
							w.write(String.valueOf(i + 1));
							w.write("\">");
						} else {
							w.write("<");
							w.write(EL_COLUMN);
							w.write(" pos=\"");
							w.write(String.valueOf(i + 1));
							w.write("\">");
						}
						w.write(MispSchemaCxAccess.escapeXmlString(val[i]));
						w.write("</");
						w.write(EL_COLUMN);
						w.write(">");
					}
					w.write("</");
					w.write(EL_ROW);
					w.write(">");
				}

				// 読み込み行循環
				buffer = r.readLine();
				seq++;
			}

			w.write("</");
			w.write(EL_DATA);
			w.write(">");
			// The writer must be closed before the temp file is reopened for reading, or
			// still-buffered text would be missing from the output.
			w.flush();
			w.close();
			r.close();

			BufferedInputStream bufIs = new BufferedInputStream(new FileInputStream(tmp));
			BufferedOutputStream bufOs = new BufferedOutputStream(out);

			// Pretty printing reparses the temp file through the copy template with indentation on
			// and the same encoding; otherwise the bytes are copied unchanged.
			if (prettyPrint) {
				XslTransformer trans = new XslTransformer();
				Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
				props.setProperty("indent", "yes");
				props.setProperty("encoding", outputCharSet);
				props.setProperty("omit-xml-declaration", "no");
				props.setProperty("method", "xml");
				trans.setOutputProperties(props);
				trans.setXsltFile(xsltCopyTemplate);
				trans.process(bufIs, bufOs);
			} else {
				byte[] buf = new byte[8192];
				int len = (-1);
				while ((len = bufIs.read(buf)) != (-1)) {
					bufOs.write(buf, 0, len);
				}
			}

			bufOs.flush();
			bufIs.close();
			// Closing bufOs also closes the caller's out stream; r.close() above has already
			// closed in.
			bufOs.close();

			tmp.delete();
		}catch (Exception e) {
			// Any failure is logged at debug level and rethrown as CSVFileReaderException with
			// only the message; the original stack trace is copied over, but the cause is not
			// attached.
			log.debug(e.getMessage(), e);
			ProcessorException ex = new CSVFileReaderException(e.getMessage());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

	/**
	 * @return the prettyPrintMode
	 */
	public boolean isPrettyPrintMode() {
		return prettyPrintMode;
	}

	/**
	 * @param prettyPrintMode the prettyPrintMode to set
	 */
	public void setPrettyPrintMode(boolean prettyPrintMode) {
		this.prettyPrintMode = prettyPrintMode;
	}

	/**
	 * Works on local copies of the settings, so message overrides leave the instance unchanged,
	 * except the XSLT template, which is assigned to the field.
	 */
	public void process(Message message) throws ProcessorException {

		try {

			char separator = this.separator;
			char parenthesis = this.parenthesis;
			char comment = this.comment;
			String inputEncoding = this.inputEncoding;
			String outputEncoding = this.outputEncoding;
			boolean prettyPrintMode = this.prettyPrintMode;

			if (message.getProperties().containsKey(PROPS_CSVFILE_SEPARATOR)) {
				// Only the first character of the property is used; an empty value throws
				// StringIndexOutOfBoundsException, which the catch turns into
				// CSVFileReaderException.
				separator = message.getProperties().getProperty(PROPS_CSVFILE_SEPARATOR).charAt(0);
			}

			if (message.getProperties().containsKey(PROPS_CSVFILE_PARENTHESIS)) {
				parenthesis = message.getProperties().getProperty(PROPS_CSVFILE_PARENTHESIS).charAt(0);
			}

			if (message.getProperties().containsKey(PROPS_CSVFILE_COMMENT)) {
				comment = message.getProperties().getProperty(PROPS_CSVFILE_COMMENT).charAt(0);
			}

			if (message.getProperties().containsKey(PROPS_INPUT_ENCODING)) {
				inputEncoding = message.getProperties().getProperty(PROPS_INPUT_ENCODING);
			}

			if (message.getProperties().containsKey(PROPS_CSVX_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_CSVX_ENCODING);
			}

			if (message.getProperties().containsKey(PROPS_CSVX_PRETTYPRINT)) {
				prettyPrintMode = Boolean.valueOf(message.getProperties().getProperty(PROPS_CSVX_PRETTYPRINT));
			}

			if (message.getProperties().containsKey(PROPS_XSLT_COPY_TEMPLATE)) {
				xsltCopyTemplate = message.getProperties().getProperty(PROPS_XSLT_COPY_TEMPLATE);
			}

			// This temp file is not deleted here because it becomes the new payload.
			File csvxFile = File.createTempFile(CSVFileReader.class.getName(), ".xml", workDir);
			OutputStream out = new FileOutputStream(csvxFile);

			csv2xml(message.getPayload().getInputStream(), inputEncoding, out, outputEncoding, separator, parenthesis,
					comment, prettyPrintMode);

			StandardPayload p = new StandardPayload();
			p.attach(csvxFile);
			message.setPayload(p);

		} catch (Exception e) {
			// Unlike csv2xml, this fills in a fresh stack trace pointing here, and errors from
			// csv2xml are wrapped a second time.
			log.debug(e.getMessage(), e);
			ProcessorException ex = new CSVFileReaderException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * @return inputEncoding
	 */
	public String getInputEncoding() {
		return inputEncoding;
	}

	/**
	 * @param fileEncoding 設定する inputEncoding
	 */
	public void setInputEncoding(String fileEncoding) {
		this.inputEncoding = fileEncoding;
	}

	/**
	 * @return parenthesis
	 */
	public char getParenthesis() {
		return parenthesis;
	}

	/**
	 * @param parenthesis 設定する parenthesis
	 */
	public void setParenthesis(char parenthesis) {
		this.parenthesis = parenthesis;
	}

	/**
	 * @return separator
	 */
	public char getSeparator() {
		return separator;
	}

	/**
	 * @param separator 設定する separator
	 */
	public void setSeparator(char separator) {
		this.separator = separator;
	}

	/**
	 * @return outputEncoding
	 */
	public String getOutputEncoding() {
		return outputEncoding;
	}

	/**
	 * @param xmlEncoding 設定する outputEncoding
	 */
	public void setOutputEncoding(String xmlEncoding) {
		this.outputEncoding = xmlEncoding;
	}

	/**
	 * @return xsltCopyTemplate
	 */
	public String getXsltCopyTemplate() {
		return xsltCopyTemplate;
	}

	/**
	 * @param xsltCopyTemplate 設定する xsltCopyTemplate
	 */
	public void setXsltCopyTemplate(String xsltCopyTemplate) {
		this.xsltCopyTemplate = xsltCopyTemplate;
	}

	/**
	 * @return comment
	 */
	public char getComment() {
		return comment;
	}

	/**
	 * @param comment 設定する comment
	 */
	public void setComment(char comment) {
		this.comment = comment;
	}
}
