/*
 * Sends a message payload by HTTP POST to a SOAP endpoint and replaces the payload with the reply.
 * process reads the whole payload and, when enabled, wraps its root element in a SOAP 1.1 Envelope
 * and Body. It posts the request to the root path of the host and port, then reads the body from
 * the input or error stream depending on the status. It checks the body for a Fault before
 * checking the status code. The reply is written to a temporary file in the work directory and
 * attached as a new StandardPayload.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ペイロードをSOAP 1.1リクエストとしてMISPサーバへPOSTし、応答をペイロードとするプロセッサ。
 * 動作設定値：Message Properties
 *   mispsoapclient.server.host    接続先ホスト
 *   mispsoapclient.server.port    接続先ポート
 * 接続失敗、HTTPエラー、SOAP FaultはMispSoapExceptionとなる。
 */
public class MispSoapClient implements Processor {

  public static final String PROPS_SERVER_HOST = "mispsoapclient.server.host";
  public static final String PROPS_SERVER_PORT = "mispsoapclient.server.port";

  public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

  private static Log log = LogFactory.getLog(MispSoapClient.class);

  // true: ペイロードのルート要素をEnvelope/Bodyで包む。false: ペイロードはそのままエンベロープ
  private boolean addSoapHeader = true;

  /**
   * Read once when the processor is built; createTempFile fails with an IOException if this
   * directory does not exist.
   */
  private File workDir = new File(SystemProps.get("system.work.path", "./work"));

  public void setAddSoapHeader(boolean addSoapHeader) {
    this.addSoapHeader = addSoapHeader;
  }

  public void process(Message message) throws ProcessorException {
    // Message properties take precedence over system properties, which fall back to localhost and
    // port 5050.
    String host = message.getProperties().getProperty(PROPS_SERVER_HOST, SystemProps.get(PROPS_SERVER_HOST, "localhost"));
    String port = message.getProperties().getProperty(PROPS_SERVER_PORT, SystemProps.get(PROPS_SERVER_PORT, "5050"));
    byte[] reply;
    try {
      byte[] request = readAll(message.getPayload().getInputStream());
      if (addSoapHeader) {
        request = wrapEnvelope(request);
      }
      HttpURLConnection con = (HttpURLConnection) new URL("http://" + host + ":" + port + "/").openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      // The SOAPAction header is sent as an empty quoted string, so the header is present without
      // naming an action.
      con.setRequestProperty("SOAPAction", "\"\"");
      OutputStream out = con.getOutputStream();
      out.write(request);
      out.close();
      int code = con.getResponseCode();
      // Codes of 400 and above are read from the error stream, which can be null when the server
      // sent no body; that case yields an empty reply.
      InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
      reply = in == null ? new byte[0] : readAll(in);
      // The Fault check comes first, so a 500 reply carrying a Fault reports its faultstring
      // rather than the bare HTTP status.
      String fault = getFaultString(reply);
      if (fault != null) {
        throw new MispSoapException("SOAP Fault: " + fault);
      }
      if (code >= 400) {
        throw new MispSoapException("HTTP error " + code + ": " + con.getResponseMessage());
      }
    } catch (MispSoapException e) {
      log.error(e.getMessage());
      throw e;
    } catch (Exception e) {
      log.debug(e.getMessage(), e);
      throw new MispSoapException("http://" + host + ":" + port + "/ " + e);
    }
    try {
      File workFile = File.createTempFile(MispSoapClient.class.getName(), ".xml", workDir);
      OutputStream out = new FileOutputStream(workFile);
      out.write(reply);
      out.close();
      StandardPayload payload = new StandardPayload();
      payload.attach(workFile);
      message.setPayload(payload);
    } catch (Exception e) {
      throw new MispSoapException(e.getMessage());
    }
  }

  private static byte[] readAll(InputStream is) throws java.io.IOException {
    InputStream in = new BufferedInputStream(is);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int len;
    while ((len = in.read(b)) != -1) {
      buf.write(b, 0, len);
    }
    in.close();
    return buf.toByteArray();
  }

  private static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // 外部エンティティは読み込まない
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  /**
   * ペイロードのルート要素をsoap:Envelope/soap:Bodyの中に入れる。
   */
  private static byte[] wrapEnvelope(byte[] payload) throws Exception {
    Document body = parse(payload);
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element envelope = doc.createElementNS(SOAP_ENV_NS, "soap:Envelope");
    Element soapBody = doc.createElementNS(SOAP_ENV_NS, "soap:Body");
    doc.appendChild(envelope);
    envelope.appendChild(soapBody);
    // importNode copies the payload root with all its descendants into the new document, because a
    // node cannot be appended across documents.
    soapBody.appendChild(doc.importNode(body.getDocumentElement(), true));
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // Serialized as UTF-8 to match the charset declared in the request's Content-Type.
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    transformer.transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  /**
   * 応答がSOAP Faultならfaultstringを、そうでなければnullを返す。
   */
  private static String getFaultString(byte[] reply) {
    try {
      NodeList faults = parse(reply).getElementsByTagNameNS(SOAP_ENV_NS, "Fault");
      if (faults.getLength() == 0) {
        return null;
      }
      // faultstring is looked up by plain tag name without a namespace; a Fault without one gives
      // an empty string, which is still non-null and so still counts as a Fault.
      NodeList strings = ((Element) faults.item(0)).getElementsByTagName("faultstring");
      return strings.getLength() > 0 ? strings.item(0).getTextContent() : "";
    } catch (Exception e) {
      return null;
    }
  }
}
