package tellevia.bus.message;

import java.io.File;

/**
 * メッセージのペイロードをファイルとして取り扱う
 * 
 * @see tellevia.bus.message.Payload
 */
public interface FileBasedPayload extends Payload {
	/**
	 * ペイロードの内容を読み込む
	 * @param file 読込元
	 * @throws MessageException ロードに失敗した
	 */
	public void load(File file) throws MessageException;

	/**
	 * ペイロードの内容を保存する
	 * @param result 保存先
	 * @throws MessageException 保存に失敗した
	 * @see java.io.FileOutputStream
	 */
	public void save(File result) throws MessageException;
}
