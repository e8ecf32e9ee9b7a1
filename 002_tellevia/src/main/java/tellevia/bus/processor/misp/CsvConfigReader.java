/*
 * Runs one of two XSLT templates over a message's payload and replaces the payload with the
 * result. process resolves the output encoding and both template paths from class defaults,
 * instance setters and message properties, picks a template by the type property, and transforms
 * the payload into a temporary XML file in workDir. That file becomes the message's new
 * StandardPayload. Every failure ends as a MispSoapException, after any temporary file has been
 * deleted.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CsvConfigReader
 *
 * プロパティで指定されたXSLTのタイプ（getFeatureまたはinsert）に応じて
 * XSLTテンプレートを実行する。
 *
 */
public class CsvConfigReader implements Processor {
    private static Log log =
    		LogFactory.getLog(CsvConfigReader.class);

    /**
     * XSLTタイプのキー（Message内のプロパティ用）
     * <p>
     * getFeatureまたはinsert オペレーションのどちらが指定されたかを判断する。
     */
    public static final String PROPS_XSLT_TYPE = 
    		"csvxsltgenerator.xslt.type";

    /**
     * XSLTテンプレートのキー（Message内のプロパティ用）getFeature用
     */
    public static final String PROPS_XSLT_GETFEATURE_CSV_TEMPLATE = 
    		"csvxsltgenerator.xslt.getfeature.csv.template";

    /**
     * XSLTテンプレートのキー（Message内のプロパティ用）insert用
     */
    public static final String PROPS_XSLT_INSERT_CSV_TEMPLATE =
    		"csvxsltgenerator.xslt.insert.csv.template";

    /**
     * 出力エンコードのキー（Message内のプロパティ用）
     */
    public static final String PROPS_OUTPUT_ENCODING =
    		"csvxsltgenerator.output.encoding";
    
    /**
     * XSLTタイプの値
     * <p>
     * getFeatureが指定された場合の値
     * </p>
     */
    public static final String VALUE_XSLT_TYPE_GETFEATURE = 
    		"csvxsltgenerator.xslt.type.getfeature";
    
    /**
     * XSLTタイプの値
     * <p>
     * insertが指定された場合の値
     * </p>
     */
    public static final String VALUE_XSLT_TYPE_INSERT = 
    		"csvxsltgenerator.xslt.type.insert";

    /**
     * XSLTテンプレートファイル（GetFeatureオペレーション）のデフォルト
     */
    public static final String DEFAULT_XSLT_GETFEATURE_CSV_TEMPLATE = 
    		SystemProps.get(
    		PROPS_XSLT_GETFEATURE_CSV_TEMPLATE, "");

    /**
     * XSLTテンプレートファイル（Insertオペレーション）のデフォルト
     */
    public static final String DEFAULT_XSLT_INSERT_CSV_TEMPLATE = 
    		SystemProps.get(
    		PROPS_XSLT_INSERT_CSV_TEMPLATE, "");

    /**
     * 出力ファイルエンコードのデフォルト
     */
    public static final String DEFAULT_OUTPUT_ENCODING =
    		SystemProps.get(PROPS_OUTPUT_ENCODING,
    		System.getProperty("system.os.encoding"));

    /**
     * 作業フォルダ
     */
    private File workDir =
            new File(SystemProps.get("system.work.path", "./work"));

    // 出力エンコード
    private String outputEncoding = DEFAULT_OUTPUT_ENCODING;

    // XSLTテンプレート(getfeature)
    private String xsltGetfeatureCsvTemplate = DEFAULT_XSLT_GETFEATURE_CSV_TEMPLATE;

    // XSLTテンプレート(insert)
    private String xsltInsertCsvTemplate = DEFAULT_XSLT_INSERT_CSV_TEMPLATE;


    public void process(Message message) throws ProcessorException {
        File temp = null;
        try {
            // プロパティの情報全体
            Properties props = message.getProperties();
            // デフォルトの適用
            String encoding = this.outputEncoding;
            // Settings resolve in three steps: class defaults read once from SystemProps at class
            // load, then per-instance setters, then any key present in the message properties for
            // this call only. The encoding default falls back to the JVM property
            // system.os.encoding, which is null when unset.
            String getfeatureTempFile = this.xsltGetfeatureCsvTemplate;
            String insertTempFile = this.xsltInsertCsvTemplate;

            // プロパティで上書きする場合に行う
            if (props.containsKey(PROPS_OUTPUT_ENCODING)) {
                // containsKey is used instead of a null check, so a key present with an empty
                // value still overrides the default.
                encoding = props.getProperty(PROPS_OUTPUT_ENCODING);
            }
            // プロパティで上書きする場合に行う
            if (props.containsKey(PROPS_XSLT_GETFEATURE_CSV_TEMPLATE)) {
            	getfeatureTempFile =
            		props.getProperty(PROPS_XSLT_GETFEATURE_CSV_TEMPLATE);
            }
            // プロパティで上書きする場合に行う
            if (props.containsKey(PROPS_XSLT_INSERT_CSV_TEMPLATE)) {
            	insertTempFile = props.getProperty(PROPS_XSLT_INSERT_CSV_TEMPLATE);
            }

            // 実際に使うのはgetFeatureのパターン、insertのパターンの
            // どちらかを選択する必要がある
            // 直接渡されてきたプロパティからXSLTテンプレートを選択する。
            String tempFile = null;
            // The type property is required: without it a MispSoapException is thrown, and the
            // catch below wraps it in a new one with the same message. A value matching neither
            // constant leaves tempFile null.
            if (props.containsKey(PROPS_XSLT_TYPE)) {
            	if (props.getProperty(PROPS_XSLT_TYPE).equals(VALUE_XSLT_TYPE_GETFEATURE)) {
            		tempFile = getfeatureTempFile;
            	} else if (props.getProperty(PROPS_XSLT_TYPE).equals(VALUE_XSLT_TYPE_INSERT)) {
            		tempFile = insertTempFile;
            	}
            } else {
            	ProcessorException ex = 
            			new MispSoapException("a XSLT type is unknown.");
            	ex.fillInStackTrace();
            	throw ex;
            }

            // 作業ファイル作成
            temp = File.createTempFile(
                    CsvConfigReader.class.getName(), ".xml", workDir);
            // 入出力ストリーム作成
            BufferedInputStream in =
                    new BufferedInputStream(
                            message.getPayload().getInputStream());
            // Output goes to a temporary file in workDir, named from the class name with an .xml
            // suffix; createTempFile fails if workDir does not exist.
            BufferedOutputStream out =
                    new BufferedOutputStream(new FileOutputStream(temp));

            // 変換して出力
            XslTransformer trans = new XslTransformer();
            trans.setXmlEncoding(encoding);
            trans.setXsltFile(tempFile);
            // Both streams are closed even when the transformation throws, so the file is flushed
            // and released before it is attached or deleted.
            try {
                trans.process(in, out);
            } finally {
                in.close();
                out.close();
            }

            // ペイロード設定
            StandardPayload payload = new StandardPayload();
            // On success the temporary file is not deleted; it becomes the message's payload and
            // stays on disk with it.
            payload.attach(temp);
            message.setPayload(payload);

            return;

        } catch (Exception e) {
            // Any failure deletes the partial file, logs the cause at debug level and rethrows as
            // MispSoapException with only the original message, so the cause's type and stack
            // trace survive only in the log.
            if (temp != null) {
                temp.delete();
            }
            log.debug(e.getMessage(), e);
            ProcessorException te = new MispSoapException(e.getMessage());
            te.fillInStackTrace();
            throw te;
        }
    }

    public File getWorkDir() {
        return workDir;
    }

    /**
     * Setters change this instance's defaults; message properties still take precedence on every
     * call to process.
     */
    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    public String getOutputEncoding() {
        return outputEncoding;
    }

    public void setOutputEncoding(String outputEncoding) {
        this.outputEncoding = outputEncoding;
    }

    public String getXsltGetfeatureCsvTemplate() {
		return xsltGetfeatureCsvTemplate;
	}

	public void setXsltGetfeatureCsvTemplate(String xsltGetfeatureCsvTemplate) {
		this.xsltGetfeatureCsvTemplate = xsltGetfeatureCsvTemplate;
	}

	public String getXsltInsertCsvTemplate() {
		return xsltInsertCsvTemplate;
	}

	public void setXsltInsertCsvTemplate(String xsltInsertCsvTemplate) {
		this.xsltInsertCsvTemplate = xsltInsertCsvTemplate;
	}
}
