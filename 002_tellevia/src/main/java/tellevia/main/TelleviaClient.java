package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * クエリ要求/レスポンス
 * GetFeature/GetFeatureByID/GetFeatureById/GetFeatureById2/GetFeatureByKey/GetAttribute/GetBinary要求を送信して。
 * レスポンスを受信する.
 * データ処理を行わない.
 * 
 * 
 */
public class TelleviaClient extends StandardApplication {

	/**
	 * 作業ディレクトリ
	 */
	protected static File workDir =
		new File(System.getProperty("system.work.path"));

	/**
	 * プロパティ:TelleviaClient SOAPボディ抽出用XSLTテンプレート.
	 */
	public static final String PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE =
		"darumaclient.retrieve.soap.body.xslt.template";

	/**
	 * デフォルト:TelleviaClient SOAPボディ抽出用XSLTテンプレート/
	 */
	public static final String DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE =
		System.getProperty(PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE, "");

	/**
	 * 処理の開始
	 * 
	 * @param parameters パラメータ
	 */
	protected int onStart(String[] parameters) {
		// A true result from execute becomes exit code 0; any failure becomes 1.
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

		try {
			CommandLineHandler optHandler =
				(CommandLineHandler) SystemContext.getBean("commandLineHelper");
			cmd = optHandler.getCommandLineObject(parameters);

			// ヘルプ指定の場合、または、コマンドライン解析エラーの場合
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}

			//--------------------------------------------------
			// メッセージの準備
			//--------------------------------------------------
			StandardMessage message = new StandardMessage();
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);
			// A fresh property set is attached before the required host is checked. A missing host
			// still ends the run with help and false.
			message.setProperties(new Properties());

			Properties properties = message.getProperties();

			// デバッグモード設定
			message.setVerboseMode(cmd.hasOption("debug"));

			// 接続先
			// hostオプションキーは必須
			if (cmd.hasOption("host")) {
				properties.setProperty(MispSoapClient.PROPS_SERVER_HOST,cmd.getOptionValue("host"));
				// Only the host comes from the command line. The port is fixed at 5050.
				properties.setProperty(MispSoapClient.PROPS_SERVER_PORT,"5050");
			}
			else {
				optHandler.printHelp();
				return rc;
			}

			// inオプションが無い場合は、スタンダードインの内容を処理する
			if( cmd.hasOption("in")){
				File file = new File(cmd.getOptionValue("in"));
				payload.load(file);
			}else{
	            if(System.in.available() > 0) {
					File file = CommonUtil.loadFileFromStdin(workDir);
					payload.attach(file);
	            }
	            else{
	    			optHandler.printHelp();
	    			return rc;
	            }
			}
			
			// ファイル、標準出力
			if( cmd.hasOption("out") ){
				properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,cmd.getOptionValue("out"));
			}
			else{
				properties.setProperty(FileWriter.PROPS_OUTPUT_PATH,FileWriter.VALUE_OUTPUT_PATH_STDOUT);
			}

			// 文字コード
			message.getProperties().setProperty(FileWriter.PROPS_INPUT_ENCODING,"UTF-8");
			message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_ENCODING,cmd.hasOption("encode") ? cmd.getOptionValue("encode") : "UTF-8");

			//--------------------------------------------------
			// メッセージフローを構成して、送信
			//--------------------------------------------------
			// メッセージフローの構成
			MispSoapClient soapClient = new MispSoapClient();	// MiSPSOAPクライアント
			FileWriter fileWriter = new FileWriter();			// ファイル出力
			XpathFilter xpathFilter = new XpathFilter();		// XPathフィルター
			XslTransformer transformer = new XslTransformer();

			// SOAPヘッダなし(-notaddheader)
			if(cmd.hasOption("notaddheader")){
				// Header adding is turned off only when -notaddheader is present. Otherwise the
				// SOAP client keeps its own default.
				soapClient.setAddSoapHeader(false);
			}

			// メッセージフローの構成
			message.setProcessorList(new ArrayList());
			// The first send runs only the SOAP client. The second send works on the payload it
			// leaves behind.
			message.getProcessorList().add(soapClient);

			message.send();

			//--------------------------------------------------
			// SOAPボディのみ抽出
			//--------------------------------------------------
			message.setProcessorList(new ArrayList());
			if( cmd.hasOption("onlybody")){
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

			message.send();

			//--------------------------------------------------
			// リソース開放
			//--------------------------------------------------
			if (!message.isVerboseMode()) {
				// In debug mode the payload is kept on disk for inspection.
				if (message.getPayload() != null) {
					message.getPayload().dispose();
				}
			}

			// Reached only when both sends finished without an exception.
			rc = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}

/*
GetFeatureリクエスト
 例)
 <?xml version="1.0" encoding="UTF-8"?>
 <misp:GetFeature xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/" fileInfo="false">
 	<misp:Query typeName="example:MapID1168" mode="features">
 		<mc:Filter>
 			<mc:True/>
 		</mc:Filter>
 	</misp:Query>
 </misp:GetFeature>

GetFeatureByIDリクエスト
 例)
 <?xml version="1.0" encoding="UTF-8"?>
 <misp:GetFeatureByID xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/" fileInfo="false">
 	<misp:Query typeName="example:MapID1168" mode="features"/>
 	<misp:ObjectIDList>
 		<mc:ObjectIDList>
 			<mc:ObjectID value="4605"/>
 			<mc:ObjectID value="4613"/>
 		</mc:ObjectIDList>
 	</misp:ObjectIDList>
 </misp:GetFeatureByID>

GetFeatureByIdリクエスト
 	例)
 	<?xml version="1.0" encoding="UTF-8"?>
 	<misp:GetFeatureById xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/" fileInfo="false">
 		<misp:Query typeName="example:MapID1168" mode="features"/>
 		<misp:ObjectIDList>
 			<mc:ObjectID value="4605"/>
 			<mc:ObjectID value="4613"/>
 		</misp:ObjectIDList>
 	</misp:GetFeatureById>

GetFeatureById2リクエスト
 	例)
 	<?xml version="1.0" encoding="UTF-8"?>
 	<misp:GetFeatureById2 xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/" fileInfo="true">
 		<misp:Query typeName="example:MapID1168" mode="features"/>
 		<misp:ObjectIDList>
 			<mc:ObjectID value="5091"/>
 			<mc:ObjectID value="5536"/>
 		</misp:ObjectIDList>
 	</misp:GetFeatureById2>

GetFeatureByKeyリクエスト
 	例)
 	<?xml version="1.0" encoding="UTF-8"?>
 	<misp:GetFeatureByKey xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/">
 		<misp:Query typeName="example:MapID1168" mode="features"/>
 		<misp:KeyValuesList>
 			<misp:KEY id="normId" name="normId">
 				<misp:Value>AAAA</misp:Value>
 				<misp:Value>BBBB</misp:Value>
 			</misp:KEY>
 		</misp:KeyValuesList>
 	</misp:GetFeatureByKey>

GetAttributeリクエスト
 	例)
 	<?xml version="1.0" encoding="UTF-8"?>
 	<misp:GetAttribute xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/">
 		<misp:Query typeName="example:MapID1168" mode="features"/>
 		<misp:FeatureIDList>
 			<mc:FeatureID value="4605"/>
 			<mc:FeatureID value="4613"/>
 		</misp:FeatureIDList>
 	</misp:GetAttribute>

GetBinaryリクエスト
 	例)
 	<?xml version="1.0" encoding="UTF-8"?>
 	<misp:GetBinary xmlns:misp="http://www.infosharp.org/misp/" xmlns="http://www.infosharp.org/miq/">
 		<misp:Query typeName="example:MapID1168" mode="bins"/>
 	</misp:GetBinary>
 */

}
