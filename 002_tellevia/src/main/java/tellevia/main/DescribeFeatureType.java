package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.MessageException;
import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.misp.FeatureTypeFilter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DescribeFeatureType for commmand line interface
 */
public class DescribeFeatureType extends StandardApplication {

	private static Log log = LogFactory.getLog(DescribeFeatureType.class);

    /** working directory */
	protected static File workDir =  new File(System.getProperty("system.work.path"));
    public static final String PROPS_RETRIEVE_SCHEMA_XSLT_TEMPLATE = "describefeaturetype.retrieve.schema.xslt.template";
    /**
     * This is read once at class load and is empty when the property is unset.
     */
    public static final String DEFAULT_RETRIEVE_SCHEMA_XSLT_TEMPLATE = System.getProperty(PROPS_RETRIEVE_SCHEMA_XSLT_TEMPLATE, "");

	 /**
     * System start
     *
     * @param parameters command line parameters
     * @return application return code
     */
    protected int onStart(String[] parameters) {

    	boolean rc = execute(parameters);

    	// Success maps to exit code 0 and any failure maps to 1.
    	return rc == true? 0: 1;
    }

    /**
	 * command line driver
	 *
	 * @param parameters command line parameters
     * @return true on success
	 */
	public boolean execute(String[] parameters) {

		// This stays false on every early return and on any exception; it only becomes true after
		// the chain has been sent.
		boolean rc = false;

		try {

	    	/** command line option handler */
            CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean("commandLineHelper");

            /** get options */
	    	CommandLine cmd = optHandler.getCommandLineObject(parameters);

	    	/** check parameters */
	    	if(cmd == null) {
	    		// A null result means the options could not be parsed; help is printed and the run
	    		// returns false.
	    		optHandler.printHelp();
	    		return rc;
	    	}

	    	/** create standard bus message */
	    	StandardMessage message = new StandardMessage();

	    	/** create standard payload */
	    	StandardPayload payload = new StandardPayload();
	    	message.setPayload(payload);

	    	/** create properties */
	    	message.setProperties(new Properties());

	    	/** set debug flag */
	    	message.setVerboseMode(cmd.hasOption("debug"));

	    	/** get properties */
	    	Properties properties = message.getProperties();

	        /** set remote host */
	    	if(cmd.hasOption("host")) {
	    		// The host is mandatory; without it help is printed and the run fails.
	    		properties.setProperty(MispSoapClient.PROPS_SERVER_HOST, cmd.getOptionValue("host"));
	    	} else {
	    		optHandler.printHelp();
	    		return rc;
	    	}

	    	/** set remote port */
	    	properties.setProperty(MispSoapClient.PROPS_SERVER_PORT, "5050");

	    	/** set output file */
	    	if(cmd.hasOption("out")) {
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, cmd.getOptionValue("out"));
	    	} else {
                // When -out is absent, this fixed value is given as the output path instead of a
                // file name.
                properties.setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);
	    	}

	    	/** set internal character encoding */
            message.getProperties().setProperty(FileWriter.PROPS_INPUT_ENCODING, "UTF-8");

            /** set default output character encoding to UTF-8, due to this code is optional */
            message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_ENCODING, cmd.hasOption("encode")?cmd.getOptionValue("encode"):"UTF-8");

            /** request xml file */
            File requestXmlFile;

	    	/** check arguments */
	    	if(cmd.getArgs().length < 1) {
	    		optHandler.printHelp();
	    		return rc;
	    	} else {

		        /** feature name */
		        String name = cmd.getArgs()[0];

	            /** target namespace */
		        String targetNS = null;
	            // The namespace argument is optional; when it is absent, null is passed on to
	            // getFeatureName.
	            if(cmd.getArgs().length > 1) {
	               targetNS = cmd.getArgs()[1];
	            }

	            /** check namespace and typename */
	        	CommonUtil.FeatureName featureName = CommonUtil.getFeatureName(name, targetNS);
	        	// A null result means the name and namespace were not accepted; this fails before
	        	// any request file is created.
	        	if(featureName == null) {
	            	log.error("feature名形式不正");
	        		return rc;
	        	}

	            /** create xml request file */
	    	    requestXmlFile = createDescribeFeatureRequestXml(featureName);

		    	// The request file is attached to the payload so the SOAP client, the first
		    	// processor, has the request to send.
		    	payload.attach(requestXmlFile);
	    	}

	        /** create processor */
	    	MispSoapClient soapClient = new MispSoapClient();
            XslTransformer transformer = new XslTransformer();
            FileWriter fileWriter = new FileWriter();
			FeatureTypeFilter featureTypeFilter = new FeatureTypeFilter();

            /** set properties for message */
            transformer.setXsltFile(System.getProperty(PROPS_RETRIEVE_SCHEMA_XSLT_TEMPLATE, DEFAULT_RETRIEVE_SCHEMA_XSLT_TEMPLATE));

            /** create processor list */
            message.setProcessorList(new ArrayList());

            /** link processor to chain */
	    	message.getProcessorList().add(soapClient);

			// The chain order is fixed: the SOAP client first, then either the filter (when -xpath
			// is given) or the XSLT transformer, and the file writer last. The transformer is
			// configured even when the filter is chosen.
			if(cmd.hasOption("xpath"))
				message.getProcessorList().add(featureTypeFilter);
			else
				message.getProcessorList().add(transformer);
			message.getProcessorList().add(fileWriter);

            /** fire processor chain */
            message.send();

            /** payload: dispose if needed */
	        if(!message.isVerboseMode() && message.getPayload() != null) {
	        	// In verbose mode the payload and the request file are kept for inspection.
	        	message.getPayload().dispose();
	        }

            /** delete request file */
	        if(!message.isVerboseMode()) {
		        requestXmlFile.delete();
	        }

	        rc = true;

		} catch(Exception e) {

			// Any failure, including one from the processor chain, is only printed; the caller
			// gets false.
			e.printStackTrace();
		}

    	return rc;
	}

    /**
     * create xml file for the request
     *
     * @param featureName full feature name
     * @return file of request xml
     * @throws MessageException
     * @throws ProcessorException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    protected File createDescribeFeatureRequestXml(CommonUtil.FeatureName featureName) throws
	  	MessageException, ProcessorException, UnsupportedEncodingException, IOException {

    	/** system internal charactor encoding */
    	String internalCharset = System.getProperty("system.internal.encoding");

    	/** create message*/
		String msg = "<?xml version='1.0' encoding='" + internalCharset + "'?>"
			+ "<misp:DescribeFeatureType xmlns:misp='http://www.infosharp.org/misp'>"
			+ "<misp:TypeName xmlns:ns=\"" + featureName.getTargetNS() + "\">ns:" + featureName.getTypeName() + "</misp:TypeName>"
			+ "</misp:DescribeFeatureType>";

    	/** create file from buffer */
	    File requestFile = CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharset), workDir);

	    // The XML declaration and the byte conversion both use system.internal.encoding, so the
	    // file's bytes match the encoding it declares; the type name is written with the ns prefix
	    // bound to the target namespace.
	    return requestFile;
    }

}
