/*
 * Copies a message payload byte for byte into a temporary .xml file in the work directory and
 * attaches that file as the new payload. This happens only when the property
 * mispsoapclient.filter.type equals mispsoapclient.filter.xml. When the property is absent or
 * holds any other value, including FILTERTYPE_S_EXPRESSION, the message is left as it is. Every
 * failure is logged at debug level and rethrown as MispSoapException.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFeatureFilterReader implements Processor {
   //Log instance
   private static Log log = LogFactory.getLog(GetFeatureFilterReader.class);

   /** フィルタタイプ */
   public static final String PROPS_FILTER_TYPE =
      "mispsoapclient.filter.type";

   /** フィルタタイプ定数:XMLフィルタ */
   public static final String FILTERTYPE_XML =
      "mispsoapclient.filter.xml";

   /** フィルタタイプ定数:S式フィルタ */
   public static final String FILTERTYPE_S_EXPRESSION =
      "mispsoapclient.filter.s.expression";

   //work directory
   private File workDir = 
      new File(SystemProps.get("system.work.path","./work"));

   /* (非 Javadoc)
    * @see tellevia.bus.processor.Processor#process(tellevia.bus.message.Message)
    */
   public void process(Message message) throws ProcessorException {
      try {
         Properties properties = message.getProperties();
          // フィルタタイプがXMLの場合
      	  if (properties.containsKey(PROPS_FILTER_TYPE) &&
      	   	  properties.getProperty(PROPS_FILTER_TYPE).
              equals(FILTERTYPE_XML)) {
            // The file name starts with this class name; workDir can be replaced with setWorkDir
            // and must exist.
            File file =
               File.createTempFile(GetFeatureFilterReader.class.getName(),".xml",workDir);

            // ストリームをメッセージから取得
            InputStream in
               = new BufferedInputStream(message.getPayload().getInputStream());

            //ファイルに出力
            OutputStream out = new BufferedOutputStream(
               new FileOutputStream(file));
            // Bytes are copied in chunks of up to 8192 without decoding, so the file keeps the
            // payload's encoding exactly.
            byte[] b = new byte[8192];
            int len;
            try {
               while ((len = in.read(b)) != -1) {
                  out.write(b, 0, len);
               }
            } finally {
               // Closing the buffered output flushes its last chunk; both streams are closed even
               // if the copy fails.
               out.close();
               in.close();
            }
            // メッセージにXMLデータを設定
            StandardPayload payload = new StandardPayload();
            payload.attach(file);
            message.setPayload(payload);
         }
      } catch (Exception e) {
         // A null message also lands here, because getProperties then throws inside the try.
         log.debug(e.getMessage(), e);
         ProcessorException e1 = new MispSoapException(e.getMessage());
         e1.fillInStackTrace();
         throw e1;
      }
          
   }

   /**
    * @return Returns the workDir.
    */
   public File getWorkDir() {
      return workDir;
   }
   /**
    * @param workDir The workDir to set.
    */
   public void setWorkDir(File workDir) {
      this.workDir = workDir;
   }

}
