/*
 * Sends a fixed WFS GetCapabilities request to the server named by -host on port 5050. The reply
 * is turned into text by an XSLT and written to the -out file or to standard output. execute
 * builds one message and its properties, writes the request XML into a work file attached to the
 * payload, and runs it through a single chain of SOAP client, XSL transformer and file writer.
 * onStart turns the boolean result of execute into status 0 or 1.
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

/**
 * workDir is built from system property system.work.path when the class loads. That property must
 * be set, because a null path makes the File constructor throw NullPointerException.
 */
public class ShowFeatureTypes extends StandardApplication {

	//	ワークディレクトリ
	protected static File workDir
		= new File(System.getProperty("system.work.path"));
	
	//	XSLテンプレート
	public static final String PROPS_WFS2TEXT_XSLT_TEMPLATE
		= "showfeaturetypes.wfs2text.xslt.template";
	/**
	 * Reads the template property once at class load, giving an empty string when it is unset.
	 * execute reads the property again and uses this value only as the fallback.
	 */
	public static final String DEFAULT_WFS2TEXT_XSLT_TEMPLATE
		= System.getProperty(PROPS_WFS2TEXT_XSLT_TEMPLATE,"");

    @Override
    protected int onStart(String[] parameters) {

        boolean rc = execute(parameters);

        return (rc ? 0 : 1);
    }

    public boolean execute(String[] parameters) {

        boolean rc = false;

        try {
            CommandLineHandler optHandler
                = (CommandLineHandler) SystemContext.getBean("commandLineHelper");
            CommandLine cmd = optHandler.getCommandLineObject(parameters);
            // A null CommandLine means the arguments could not be parsed, so help is printed and
            // execute returns false.
            if ( cmd == null ) {
                optHandler.printHelp();
                return rc;
            }

            // initialize system
            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload(payload);

            // verbose
            message.setProperties(new Properties());
            // -debug turns on verbose mode, which later skips disposing the payload and deleting
            // the request work file.
            message.setVerboseMode(cmd.hasOption("debug"));

            // setup properties
            Properties properties = message.getProperties();

            // ホスト指定
            if ( !cmd.hasOption("host") ) {
                optHandler.printHelp();
                return rc;
            }
            // The port is always 5050 and cannot be changed from the command line.
            properties.setProperty(MispSoapClient.PROPS_SERVER_HOST,cmd.getOptionValue("host"));
            properties.setProperty(MispSoapClient.PROPS_SERVER_PORT,"5050");

            // -output
            if ( cmd.hasOption("out") ) {
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,cmd.getOptionValue("out"));
            }
            else {
                // Without -out, the file writer is given its standard-output marker value instead
                // of a path.
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
            }
            // -encode
            message.getProperties().setProperty
                (FileWriter.PROPS_INPUT_ENCODING,"UTF-8");
            // The input side is always UTF-8, and -encode only changes the encoding of the written
            // output, which defaults to UTF-8.
            message.getProperties().setProperty
                (FileWriter.PROPS_OUTPUT_ENCODING,
                 (cmd.hasOption("encode") ?
                  cmd.getOptionValue("encode") :
                  "UTF-8"));
            // This charset turns the request string into bytes for the work file.
            String internalCharset
                = System.getProperty("system.internal.encoding");

            // MISPへ送信するXMLファイルを作成
            // (GetCapabilitiesリクエストXMLファイル)
            String msg = "<?xml version='1.0' encoding='UTF-8'?>"
                + "<misp:GetCapabilities version='1.0.0' service='WFS'"
                + " xmlns='http://www.opengis.net/wfs'"
                + " xmlns:misp='http://www.infosharp.org/misp'/>";
            // The request is written to a new file under workDir and attached, so the first
            // processor reads it from the payload.
            File requestXmlFile
                = CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharset),workDir);
            payload.attach(requestXmlFile);
            
            // processor
            MispSoapClient soapClient = new MispSoapClient();
            XslTransformer transformer = new XslTransformer();
            FileWriter fileWriter = new FileWriter();

            // リクエストXML->SOAP
            // SOAPに対してリクエスト送信
            // 結果データをFILEへ出力（TEXT形式に変換）
            transformer.setXsltFile(System.getProperty
                                    (PROPS_WFS2TEXT_XSLT_TEMPLATE,
                                     DEFAULT_WFS2TEXT_XSLT_TEMPLATE));
            // With no XML declaration and no indentation, the output holds only what the template
            // emits.
            transformer.setOmitXmlDeclaration("yes");
            transformer.setIndent("no");
            // One send runs the processors in list order: the request goes to the server, the
            // reply is transformed, and then it is written out.
            message.setProcessorList(new ArrayList<>());
            message.getProcessorList().add(soapClient);
            message.getProcessorList().add(transformer);
            message.getProcessorList().add(fileWriter);
            message.send();

            // cleanup
            if ( ! message.isVerboseMode() && message.getPayload() != null )
                message.getPayload().dispose();
            // Outside verbose mode the request work file is deleted; in debug runs it stays in
            // workDir.
            if ( ! message.isVerboseMode() )
                requestXmlFile.delete();

            rc = true;
        }
        catch ( Exception e ) {
            // Any failure, including a failed send, is printed and leaves rc false, which gives
            // status 1.
            e.printStackTrace();
        }

        return rc;
    }

}
