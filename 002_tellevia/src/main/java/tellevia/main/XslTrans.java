/*
 * Runs an XSLT transformation from the command line. It parses the options and builds a message
 * whose payload is either the file named by "in" or standard input saved to a file in the work
 * directory. It then sends the message through an XslTransformer followed by a FileWriter, which
 * writes to the "out" path or to standard output. onStart turns the boolean from execute into exit
 * code 0 on success or 1 on failure.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * Performs the Xsl transformation of documents contained in a given directory or input stream
 */
public class XslTrans extends StandardApplication{
	/**
	 * Directory where standard input content is stored as a file; it is read once from the system
	 * property "system.work.path" when the class loads.
	 */
	protected static File workDir = new File(System.getProperty("system.work.path"));
	
	public XslTrans(){};
	
	/**
	 * @param parameters - standard main parameter (array of strings)
	 */
	protected int onStart(String[]  parameters){
		boolean rc = execute(parameters);
		return rc?0:1; 
	}
	
	/**
	 * @param parameters - standard main parameter (array of strings)
	 */
	public boolean execute(String[]  parameters){
		boolean rc = false;
		try{
			// A null CommandLine means the options could not be parsed, so help is printed and
			// false is returned.
			CommandLineHandler optHandler = (CommandLineHandler) SystemContext.getBean("commandLineHelper");
			CommandLine cmd = optHandler.getCommandLineObject(parameters);
			if (cmd == null){
				optHandler.printHelp();
				return rc;
			}

	        StandardMessage message = new StandardMessage();
	        StandardPayload payload = new StandardPayload();
	        message.setPayload(payload);
	        message.setProperties(new Properties());
            message.setVerboseMode(cmd.hasOption("debug"));
	        Properties properties = message.getProperties();

	        XslTransformer transformer = new XslTransformer();
	        FileWriter fileWriter = new FileWriter();
	        
	        if (cmd.hasOption("xslt")){
	        	File file = new File(cmd.getOptionValue("xslt"));
	        	// The canonical path resolves a relative stylesheet path against the current
	        	// directory.
	        	transformer.setXsltFile(file.getCanonicalPath());
	        }
	        if (cmd.hasOption("in")){
	        	File file = new File(cmd.getOptionValue("in"));
	            payload.load(file);
	        }else{
	    	    // if no payload and no input stream exits with error and help
	            if (System.in.available() <=0){
	    			optHandler.printHelp();
	    			return rc;
	            }
	        	File file = CommonUtil.loadFileFromStdin(workDir);
	            payload.attach(file);
	        }
	        if (cmd.hasOption("out")){
	        	properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, cmd.getOptionValue("out"));
	        }else{
       			properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
	        }
	        // The transformer is added ahead of the file writer in the processor list.
	        message.setProcessorList(new ArrayList<>());
	        message.getProcessorList().add(transformer);
	        message.getProcessorList().add(fileWriter);
			message.send();
			// In debug mode the payload is not disposed, so it stays available for inspection.
			if (!message.isVerboseMode() && message.getPayload() != null)
				message.getPayload().dispose();
			rc = true;
		}catch(Exception e){
			// Any failure leaves rc false, so onStart returns exit code 1.
			e.printStackTrace();
		}
		return rc;
	}	
}
