package tellevia.bus.message;

import tellevia.bus.processor.ProcessorException;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * TELLEVIA.BUS各処理モジュール間のデータを伝達するためのインターフェース
 * 
 */
public interface Message {
	/**
	 * メッセージ内容のオブジェクトを取得する
	 * @return メッセージ内容
	 */
	public Payload getPayload();

	/**
	 * メッセージ内容のオブジェクトをセットする
	 * @param payload メッセージ内容
	 */
	public void setPayload(Payload payload);

	/**
	 * <p>メッセージを送信する</p>
	 * <p>正常に送信処理が行なわれた場合はsend()メソッドは終了する。</p>
	 * <p>処理に失敗した場合はProcessorクラスのprocess()で例外が発生し、</p>
	 * <p>send()メソッドの呼び出しは終了する。</p>
	 * 
	 * @throws ProcessorException 残りのプロセス処理をキャンセルし処理を終了する
	 */
	public void send() throws ProcessorException;

	/**
	 * <p>送信プロセス群を設定する</p>
	 * <p>送信プロセス群はList形式でセットする</p>
	 * 
	 * @param processorList 設定する送信プロセス群
	 */
	public void setProcessorList(List processorList);

	/**
	 * <p>送信プロセス群を取得する</p>
	 * 
	 * @return 送信プロセス群
	 */ 
	public List getProcessorList();

	/**
	 * <p>ファイル(Inputstream)からバイト列を取得する</p>
	 * 
	 * @return バイト列
	 */ 
	public byte[] getValueFromStream(InputStream filein) throws MessageException;

	/**
	 * <p>指定したファイルからバイト列を読み出す</p>
	 * 
	 * @return バイト列
	 */ 
	public byte[] getValueFromFile(File file) throws MessageException;

	/**
	 * <p>プロファイル(各プロセスへのコマンド群)を設定する</p>
	 * <p>プロファイルはjava.util.Propertiesオブジェクト形式でセットする</p>
	 * 
	 * @param prop Propertiesクラスのオブジェクト
	 */ 
	public void setProperties(Properties prop);

	/**
	 * Propertiesクラスのオブジェクトを返す
	 * @return ファイルからの変換情報
	 */
	public Properties getProperties();

	/**
	 * <p>プロセス処理終了後に処理前のペイロードを維持するか否かを確認する</p>
	 * 
	 * @return true プロセス処理終了後もペイロードを維持する<br/>
	 * false プロセス処理終了後に置き換えられたペイロードを破棄する
	 */
	public boolean isVerboseMode();
}
