/*
 * Converts a CSV schema description carried in a bus message into an XML schema file, and replaces
 * the message payload with that file. process picks the CSV separator, quote and comment
 * characters and the two encodings. It starts from instance fields seeded by system properties and
 * lets message properties override them for one call. It then writes to a temporary file under the
 * work directory through csv2xml, which loads the schema with MispSchemaAccess, validates it and
 * saves it as XML, turning each failure into a CSVSchemaReaderException. Building a reader also
 * pushes the built-in type lists into the static MispSchemaBuiltIn state, which every user of that
 * class shares.
 */
package tellevia.bus.processor.csv;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVSchemaReader implements Processor {

	private static Log log = LogFactory.getLog(CSVSchemaReader.class);

	public static final String PROPS_CSVSCHEMA_ENCODING = "csvschemareader.csvschema.encoding";
	public static final String PROPS_INPUT_ENCODING = "csvschemareader.csvfile.encoding";
	public static final String PROPS_CSVFILE_COMMENT = "csvschemareader.csvfile.comment";
	public static final String PROPS_CSVFILE_SEPARATOR = "csvschemareader.csvfile.separator";
	public static final String PROPS_CSVFILE_PARENTHESIS = "csvschemareader.csvfile.parenthesis";

	/**
	 * Each default is read once, when the class loads: the system property if it is set, otherwise
	 * the literal after the comma. Only the first character of the three character defaults is
	 * used by the fields below.
	 */
	public static final String DEFAULT_CSVSCHEMA_ENCODING = SystemProps.get(PROPS_CSVSCHEMA_ENCODING, "UTF-8");
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(PROPS_INPUT_ENCODING, "UTF-8");
	public static final String DEFAULT_CSVFILE_COMMENT = SystemProps.get(PROPS_CSVFILE_COMMENT, String.valueOf('#'));
	public static final String DEFAULT_CSVFILE_SEPARATOR = SystemProps.get(PROPS_CSVFILE_SEPARATOR, String.valueOf(','));
	public static final String DEFAULT_CSVFILE_PARENTHESIS = SystemProps.get(PROPS_CSVFILE_PARENTHESIS, String.valueOf('"'));
	
	public static final String PROPS_BUILTIN_ELEMENT_DATATYPE = "mispschema.element.builtindatatype";
	public static final String PROPS_BUILTIN_ATTRIBUTE_DATATYPE = "mispschema.attribute.builtindatatype";

	/**
	 * Comma separated type names handed to MispSchemaBuiltIn; the element list also holds
	 * geometryPropertyType and TimePositionType, which the attribute list lacks.
	 */
	private String builtinElementDataType = SystemProps.get(PROPS_BUILTIN_ELEMENT_DATATYPE,
			"anySimpleType,anyURI,base64Binary,boolean,byte,date,dateTime,decimal,double,duration,ENTITIES,ENTITY,float,gDay,geometryPropertyType,gMonth,gMonthDay,gYear,gYearMonth,hexBinary,ID,IDREF,IDREFS,int,integer,language,long,Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,positiveInteger,QName,short,string,timedate,TimePositionType,token,unsignedByte,unsignedInt,unsignedLong,unsignedShort");
	private String builtinAttributeDataType = SystemProps.get(PROPS_BUILTIN_ATTRIBUTE_DATATYPE,
			"anySimpleType,anyURI,base64Binary,boolean,byte,date,dateTime,decimal,double,duration,ENTITIES,ENTITY,float,gDay,gMonth,gMonthDay,gYear,gYearMonth,hexBinary,ID,IDREF,IDREFS,int,integer,language,long,Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,positiveInteger,QName,short,string,timedate,token,unsignedByte,unsignedInt,unsignedLong,unsignedShort");

	
	private char comment = DEFAULT_CSVFILE_COMMENT.charAt(0);
	private char separator = DEFAULT_CSVFILE_SEPARATOR.charAt(0);
	private char parenthesis = DEFAULT_CSVFILE_PARENTHESIS.charAt(0);
	private String inputEncoding = DEFAULT_INPUT_ENCODING;
	private String outputEncoding = DEFAULT_CSVSCHEMA_ENCODING;
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));

	/**
	 * Overwrites the static lists in MispSchemaBuiltIn, so the most recently built reader decides
	 * which names count as built-in for all code using that class.
	 */
	public CSVSchemaReader() {
		MispSchemaBuiltIn.setBuiltinElementType(builtinElementDataType);
		MispSchemaBuiltIn.setBuiltinAttributeType(builtinAttributeDataType);
	}

	public void setWorkDir(File directory) {
		this.workDir = directory;
	}

	public File getWorkDir() {
		return this.workDir;
	}

	/**
	 * Runs in the order load, validate, save, so csv2xml itself writes nothing to out when loading
	 * or validation fails.
	 */
	protected void csv2xml(InputStream in, String inputCharSet, OutputStream out, String outputCharSet,
			char separator, char parenthesis, char comment) throws ProcessorException {

		if (in == null || out == null) {
			throw new CSVSchemaReaderException("A source file or a traget file was not found.");
		}

		MispSchemaAccess access = new MispSchemaAccess();

		InputStreamReader isr = null;
		// A null or empty charset falls back to the platform default charset of InputStreamReader.
		if (inputCharSet != null && inputCharSet.length() > 0) {
			try {
				isr = new InputStreamReader(in, inputCharSet);
			} catch (UnsupportedEncodingException e) {
				throw new CSVSchemaReaderException(e.getMessage());
			}
		} else
			isr = new InputStreamReader(in);

		MispSchema schema = access.loadSchemaFromCsv(isr, separator, parenthesis, comment);
		if (schema != null) {
			// validate returns an empty string when the schema passes; any other text is the
			// problem report and becomes the exception message.
			String msg = schema.validate(true);
			if (msg.length() <= 0) {
				if (!access.saveSchemaToXml(schema, out, outputCharSet, outputCharSet)) {
					throw new CSVSchemaReaderException(access.getLastError());
				}
			} else {
				throw new CSVSchemaReaderException(msg);
			}
		} else {
			// A null schema means loading failed, and the reason is taken from the access object's
			// last error.
			throw new CSVSchemaReaderException(access.getLastError());
		}
	}

	public void process(Message message) throws ProcessorException {
		try {
			// Working copies, so message overrides apply to this call only and never change the
			// configured fields.
			char separator = this.separator;
			char parenthesis = this.parenthesis;
			char comment = this.comment;
			String inputEncoding = this.inputEncoding;
			String outputEncoding = this.outputEncoding;
	
			// Message properties override the configured CSV settings
			if (message.getProperties().containsKey(PROPS_CSVFILE_SEPARATOR)) {
				// Only the first character of the property value counts: ";" gives ';'. An empty
				// value makes charAt throw, and the catch below turns that into a
				// CSVSchemaReaderException.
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
	
			if (message.getProperties().containsKey(PROPS_CSVSCHEMA_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_CSVSCHEMA_ENCODING);
			}

			// Output goes to a uniquely named .xml temp file in workDir, which must exist and be
			// writable or createTempFile throws.
			File csvschemaFile = File.createTempFile(CSVFileReader.class.getName(), ".xml",
					workDir);
			OutputStream out = new FileOutputStream(csvschemaFile);
	
			try {
				csv2xml(message.getPayload().getInputStream(), inputEncoding, out, outputEncoding, separator, parenthesis,
						comment);
			} finally {
				// Closing here, before the payload is replaced, means the attached file is fully
				// written; the stream is also closed when conversion fails.
				out.close();
			}
	
			// The payload is replaced only after a successful conversion; on failure the message
			// keeps its input payload.
			StandardPayload payload = new StandardPayload();
			payload.attach(csvschemaFile);
			message.setPayload(payload);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			ProcessorException ex = new CSVSchemaReaderException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	public String getInputEncoding() {
		return inputEncoding;
	}

	public void setInputEncoding(String fileEncoding) {
		this.inputEncoding = fileEncoding;
	}

	public char getParenthesis() {
		return parenthesis;
	}

	public void setParenthesis(char parenthesis) {
		this.parenthesis = parenthesis;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String xmlEncoding) {
		this.outputEncoding = xmlEncoding;
	}

	public char getComment() {
		return comment;
	}

	public void setComment(char comment) {
		this.comment = comment;
	}
	
}
