/*
 * Command-line tool that registers a feature type by passing an input document through a processor
 * chain. An XSLT transform builds the request, a SOAP client sends it to the required host on port
 * 5050, an optional XPath filter follows, and a file writer emits the result. Input comes from the
 * in option or from data already waiting on standard input, which is copied to a temporary file in
 * the work directory. Output goes to the out option or standard output. Every setting the
 * processors need is placed in the message's Properties before send is called.
 */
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
 * FeatureTypeの登録を行う.
 */
public class RegisterFeatureType extends StandardApplication{
	/** 作業ディレクトリ */
	protected static File workDir = new File(System.getProperty("system.work.path"));
	//FeatureTypeの登録時に送信するSOAPメッセージを生成するためのXSLTテンプレートを指定するプロパティのキー
	public static final String PROPS_CREATE_REQUEST_XSLT_TEMPLATE   = "registerfeaturetype.create.register.request.xslt.template";
	//FeatureTypeの登録時に送信するSOAPメッセージを生成するためのXSLTテンプレートのデフォルト値
	public static final String DEFAULT_PROPS_CREATE_REQUEST_XSLT_TEMPLATE  = System.getProperty(PROPS_CREATE_REQUEST_XSLT_TEMPLATE ,"");

	/**
	 * StandardApplicationから呼び出される.
	 */
	protected int onStart(String[] parameters) {
		// Exit code 0 on success, 1 on any failure.
		boolean rc = execute(parameters);
		return rc?0:1;
	}

	/**
	 * 登録モジュールの本体
	 * @param parameters 入力引数
	 * @return true:成功 false:失敗
	 */
	public boolean execute(String[] parameters){
		// Becomes true only after send returns and cleanup finishes; any exception is printed and
		// leaves it false.
		boolean rc = false;
    	try{
    		//コマンドラインオプションをパースするヘルパを呼び出す.
			CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean("commandLineHelper");
    		CommandLine cmd = optHandler.getCommandLineObject(parameters);
    		if(cmd == null){
    			optHandler.printHelp();
    			return rc;
    		}
    		//StandardMessageを生成する
    		StandardMessage message = new StandardMessage();
    		StandardPayload payload = new StandardPayload();
    		message.setPayload(payload);
    		message.setProperties(new Properties());
    		message.setVerboseMode(cmd.hasOption("debug"));

    		//StandardMessageのpropertyに値をセットする.
    		//処理中に各モジュールで参照する可能性のある値はここでセットする.
    		Properties properties = message.getProperties();
    		//MISPサーバの接続先をpropertyにセットする
    		if(cmd.hasOption("host")){
    			// The host option is mandatory and the port is always 5050; without a host, only
    			// the help text is printed.
    			properties.setProperty(MispSoapClient.PROPS_SERVER_HOST, cmd.getOptionValue("host"));
    			properties.setProperty(MispSoapClient.PROPS_SERVER_PORT, "5050");
    		}else{
    			optHandler.printHelp();
    			return rc;
    		}
    		//入力を処理
    		if(cmd.hasOption("in")){
    			//入力ファイル指定の場合はFileObjectを作って読み込み、payloadにセットする.
    			File file = new File(cmd.getOptionValue("in"));
    			payload.load(file);
    		}else if(System.in.available() > 0){
    			//標準入力指定の場合は、テンポラリに落として処理する.
    			File file = CommonUtil.loadFileFromStdin(workDir);
    			payload.attach(file);
    		}else{
    			optHandler.printHelp();
    			return rc;
    		}
    		//出力を処理
    		if(cmd.hasOption("out")){
    			//出力ファイル指定の場合はファイル出力
    			properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, cmd.getOptionValue("out"));
    		}else{
    			//出力ファイル指定がない場合は標準出力
    			properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
    		}
    		//文字コードを指定
			message.getProperties().setProperty(FileWriter.PROPS_INPUT_ENCODING,"UTF-8");
    		// Both the input and the output encodings are set to UTF-8.
    		message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_ENCODING,"UTF-8");
    		
    		//処理を定義
    		MispSoapClient soapClient = new MispSoapClient();
    		FileWriter fileWriter = new FileWriter();
    		XpathFilter xpathFilter = new XpathFilter();
    		XslTransformer transformer = new XslTransformer();
    		message.setProcessorList(new ArrayList());
    		//XSLTテンプレートを指定
    		transformer.setXsltFile(System.getProperty(PROPS_CREATE_REQUEST_XSLT_TEMPLATE, DEFAULT_PROPS_CREATE_REQUEST_XSLT_TEMPLATE));
    		message.getProcessorList().add(transformer);
    		//mispclientを通るようにする.
    		message.getProcessorList().add(soapClient);
    		//XPathでフィルタリングするようにする.
    		if(cmd.hasOption("xpath")){
        		// The XPath filter joins the chain only when the xpath option is given, between
        		// the SOAP client and the file writer.
        		message.getProcessorList().add(xpathFilter);
    		}
    		message.getProcessorList().add(fileWriter);
    		
    		//処理を実行する.
    		message.send();

    		//後始末
    		if(!message.isVerboseMode() && message.getPayload() != null)
    			message.getPayload().dispose();
    		rc = true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return rc;
	}
}
