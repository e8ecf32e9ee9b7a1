/*
 * Carries a payload, a list of processors and a Properties profile from one processing step to the
 * next. send() walks the processor list in order and hands this same message to each step, so each
 * step reads, and may replace, the payload the previous step left behind. Between steps, unless
 * verbose mode is on, a payload that a step swapped out is disposed. Two helpers read a whole
 * stream or file into a byte array and wrap any failure in StandardMessageException.
 */
package tellevia.bus.message;

import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * 各処理モジュール間のデータを伝達するためのデフォルトインプリメント
 *
 */
public class StandardMessage implements Message {
	/**
	 * 伝達時に必要なメッセージオブジェクトを保持する
	 */
	private Payload messageData;

	/**
	 * プロセス群を保持
	 */
	private List processorList = new ArrayList();

	/**
	 * プロファイルを保持
	 */
	private Properties properties = new Properties();

	/**
	 * <p>プロセス処理終了後に処理前のペイロードを維持するか否かを保持する</p>
	 */
	private boolean verboseMode = false;

	/**
	 * 送信プロセス群を取得する
	 * @see tellevia.bus.message.Message#getProcessorList()
	 */
	public List getProcessorList() {
		// Returns the list held by this message itself, so a caller that changes it changes the
		// steps send() runs.
		return processorList;
	}

	/**
	 * 送信プロセス群を設定する
	 * @see tellevia.bus.message.Message#setProcessorList(List)
	 */
	public void setProcessorList(List processorList) {
		// A null list is accepted; send() then runs no steps at all.
		this.processorList = processorList;
	}

	/**
	 * メッセージを取得する
	 * @see tellevia.bus.message.Message#getPayload()
	 */
	public Payload getPayload() {
		return messageData;
	}

	/**
	 * メッセージを設定する
	 * @see tellevia.bus.message.Message#setPayload(Payload)
	 */
	public void setPayload(Payload messageData) {

		this.messageData = messageData;
	}

	/**
	 * バイト列を取得する
	 * @see tellevia.bus.message.Message#getValueFromStream(InputStream)
	 */
	public byte[] getValueFromStream(InputStream filein) throws MessageException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(); //メッセージクラスへ書き出しの準備
			byte[] buf = new byte[8192];
			int size; //BYTE[]サイズ
			// Reads at most 8192 bytes per call until read returns -1; if each read fills the
			// buffer, a 20000-byte stream is copied as 8192, 8192 and 3616 bytes.
			while ((size = filein.read(buf)) != -1) {//BYTE[]サイズの取得
				out.write(buf, 0, size);//BYTE[]サイズに変換
			}
			out.flush();
			// The stream is left open; closing it is up to the caller.
			return out.toByteArray();
		} catch (Exception ex) {
			// Any failure, including a null stream, becomes a StandardMessageException that
			// carries only the original message text, not the original exception.
			MessageException e = new StandardMessageException(ex.getMessage());
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * 指定されたファイルのバイト列を取得する
	 * @see tellevia.bus.message.Message#getValueFromFile(File)
	 */
	public byte[] getValueFromFile(File file) throws MessageException {
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteBuffer buff;
			try {
				FileChannel fc = fis.getChannel();// ファイルチャネルを生成
				// The buffer is sized to the file length that the channel reports and is filled by
				// one read call.
				buff = ByteBuffer.allocate((int) fc.size());
				fc.read(buff);
			} finally {
				// Closing in finally releases the file handle even when the read throws.
				fis.close();// ストリームを閉じる
			}
			buff.flip();
			// array() returns the whole backing array, whose length is the file size, whatever the
			// buffer position is after flip().
			return buff.array();
		} catch (Exception ex) {
			MessageException e = new StandardMessageException(ex.getMessage());
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * 送信プロセス群を順に実行する<br/>
	 * @see tellevia.bus.message.Message#send()
	 */
	public void send() throws ProcessorException {
		if (processorList != null) {
			/*
			 * Messageオブジェクトからプロセス群を取得する
			 */
			for (Iterator iter = processorList.iterator(); iter.hasNext();) {
				Processor processor = (Processor) iter.next();
				// The payload is captured before the step so it can be compared with whatever the
				// step leaves on the message.
				Payload previousPayload = getPayload();
				/*
				 * プロセス群を個別に実行する
				 */
				processor.process(this);
				// Disposal needs verbose mode off, a payload before the step, and a new payload
				// not equal to it; if step A swaps P1 for P2, P1 is disposed as soon as A returns,
				// while a step that keeps P1 leaves it untouched.
				if (!verboseMode && previousPayload != null && !previousPayload.equals(getPayload())) {
					previousPayload.dispose();
				}
			}
		}
	}

	/**
	 * プロファイルを取得する
	 * @see tellevia.bus.message.Message#getProperties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * プロファイルを設定する
	 * @see tellevia.bus.message.Message#setProperties
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * <p>プロセス処理終了後のオブジェクトの取扱いを返す</p>
	 * <p>verboseModeがtrue→維持
	 * verboseModeがfalse→置き換えられたペイロードを破棄する</p>
	 * @see tellevia.bus.message.Message#isVerboseMode()
	 */
	public boolean isVerboseMode() {
		return verboseMode;
	}
	/**
	 * Message のVerboseModeを設定する
	 * 
	 * @param mode Verboseモード
	 */
	public void setVerboseMode(boolean mode) {
		// true keeps every replaced payload alive after send(); false lets send() dispose each one
		// as it is replaced.
		this.verboseMode = mode;
	}

}
