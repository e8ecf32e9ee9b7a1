/*
 * Static helpers for work files, feature names and GetFeature request documents.
 * loadFileFromBuffer and loadFileFromStdin copy bytes into a new temporary file under a given
 * directory. createGetFeatureRequestXml builds a request string from a FeatureName and stores it
 * through loadFileFromBuffer. The save overloads copy one stream to another, raw or re-encoded,
 * and close both.
 */
package tellevia.common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  CommonUtil {

	/**
	 * Namespace URI and local type name, as split out by getFeatureName.
	 */
	public static class FeatureName {
		private String targetNS;
		private String typeName;

		public String getTargetNS(){
			return targetNS;
		}
		public void setTargetNS(String nsUri) {
			this.targetNS = nsUri;
		}
		public String getTypeName(){
			return typeName;
		}
		public void setTypeName(String ttypeName) {
			this.typeName = ttypeName;
		}
	}


	/*
	 ** バッファの内容から
	 ** ワークファイルを生成する。
	 ** (ワークファイルはworkDirに格納される）
	 */
	public static File loadFileFromBuffer(byte[] buffer, File workDir) throws IOException {
		// The file gets this class name as prefix and .in as suffix; it is not deleted here, so
		// the caller owns it.
		File workFile = File.createTempFile(CommonUtil.class.getName(), ".in", workDir);

		OutputStream os = new BufferedOutputStream(new FileOutputStream(workFile));
		InputStream in = new ByteArrayInputStream(buffer);
		
		byte buf[] = new byte[8 * 1024];
		int len;
		
		// Copies in 8 KiB chunks until the array stream reports end with -1.
		while ((len = in.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
		
		os.flush();
		os.close();

		return workFile;
	}

	/*
	 ** 標準入力の内容から
	 ** ワークファイルを生成する。
	 ** (ワークファイルはworkDirに格納される）
	 */
	public static File loadFileFromStdin(File workDir) throws IOException {
		File workFile = File.createTempFile(CommonUtil.class.getName(), ".in", workDir);

		OutputStream os = new BufferedOutputStream(new FileOutputStream(workFile));
		
		byte buf[] = new byte[8 * 1024];
		int len;
		
		// Reads until standard input reaches end of stream, so this blocks until stdin is closed.
		while ((len = System.in.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
		
		os.flush();
		os.close();

		return workFile;
	}
	
	/*
	 ** フィーチャー名の任意文字列表記から
	 ** 名前空間URIとフィーチャー名を切り分ける。
	 ** 該当するフィーチャー名が無いとnullを返す。
	 */	
	public static FeatureName getFeatureName(String featureNameStr, String targetNS) {
	
		FeatureName featureName = new FeatureName();

		if((featureNameStr == null ) || (featureNameStr.length() <= 0)) {
			return null;
		}
		else {
			// Matches the "{namespace}name" form, e.g. "{urn:t}Road" gives namespace urn:t and
			// type Road; the first group is greedy, so "{a}{b}c" gives namespace "a}{b" and type
			// c.
			Pattern p = Pattern.compile("^\\{(.+)\\}(.+)$");
			Matcher m = p.matcher(featureNameStr);
			if (m.find()) {
				featureName.setTargetNS(m.group(1));
				featureName.setTypeName(m.group(2));
				return featureName;
			}
			else if(targetNS != null && targetNS.length() > 0) {
				featureName.setTargetNS(targetNS);
				featureName.setTypeName(featureNameStr);
				return featureName;
			}
		}
		// Reached when the text is not in brace form and no non-empty targetNS was given.
		return null;
	}
	
	/*
	 ** GetFeatureリクエストを作成し、
	 ** ワークファイルを生成する。
	 ** (ワークファイルはworkDirに格納される)
	 */
	public static File	createGetFeatureRequestXml(
								File					workDir,
								FeatureName 			featureName,
								String					currTransactionID,
								boolean					blCount,
								String					condStr) throws IOException {
		// The encoding is used for both the XML declaration and getBytes, so
		// system.internal.encoding must be set.
		String internalCharCode= System.getProperty( "system.internal.encoding" ) ;							
		// A null condition becomes <misp:True/>, so the Filter element always has content.
		if (condStr == null){
			condStr = "<misp:True/>";
		}		
		// Values are inserted as given; mode becomes count when blCount is true, otherwise
		// features.
		String msg = "<?xml version='1.0' encoding='" + internalCharCode + "'?>"
				 + "<misp:GetFeature xmlns:misp='http://www.infosharp.org/misp' xmlns='" + featureName.getTargetNS() + "'>"
				 + "<misp:Query typeName='" + featureName.getTypeName() + "' mode='" + (blCount ? "count" : "features") + "'>"
				 + "<misp:Filter>";
				 
		// With a transaction ID, the filter becomes an And of "@_transaction_id_ greater than the
		// ID" and the condition, e.g. ID 42 yields <misp:Literal>42</misp:Literal>.
		if(currTransactionID != null){
			msg += "<misp:And><misp:PropertyIsGreaterThan>";
				 
			msg += "<misp:PropertyName>@_transaction_id_</misp:PropertyName>";
			msg += "<misp:Literal>" + currTransactionID + "</misp:Literal>";
				 
			msg += "</misp:PropertyIsGreaterThan>";
			msg += condStr;
				 
			msg += "</misp:And>";
		}
		else{
			msg += condStr;
		}
		msg += "</misp:Filter></misp:Query></misp:GetFeature>";
				 
		//GetFeatureリクエストをワークファイルに保存する。
		File workFile = CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharCode),workDir);
		
		return workFile;
	}
	
	public static File createGetFeatureRequestXml(File workDir, FeatureName featureName,
			String currTransactionID, boolean blCount) throws IOException {
		// Passing null makes the filter <misp:True/>, or the transaction-ID comparison alone
		// wrapped in And.
		return createGetFeatureRequestXml(workDir, featureName, currTransactionID, blCount, null);
	}

	/**
	 * Copies bytes in 8 KiB chunks; closing the buffered wrapper also closes os, so both streams
	 * are closed on return.
	 */
	public static void save(InputStream is, OutputStream os) throws IOException {
		OutputStream out = new BufferedOutputStream(os);
		
		byte buf[] = new byte[8 * 1024];
		int len;
		
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		is.close();

		out.flush();
		out.close();
	}

	/**
	 * Decodes with inputEncoding and re-encodes with outputEncoding, e.g. Shift_JIS input to UTF-8
	 * output; both streams are closed on return.
	 */
	public static void save(InputStream is, OutputStream os, String inputEncoding, String outputEncoding) throws IOException {
		InputStreamReader in = new InputStreamReader(is, inputEncoding);
		OutputStreamWriter out = new OutputStreamWriter(os, outputEncoding);
		
		char buf[] = new char[8 * 1024];
		int len;
		
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		
		in.close();
		out.flush();
		out.close();
	}
}
