package tellevia.bus.message;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * メッセージのペイロードインターフェース
 * 
 */
public interface Payload {
	/**
	 * 入力ストリームを取得する
	 * @return 入力ストリーム
	 * @throws MessageException 入力ストリームの取得に失敗した
	 */
	public InputStream getInputStream() throws MessageException;

	/**
	 * ペイロード設定用の出力ストリームを取得する
	 * @return ペイロード設定用の出力ストリーム
	 * @throws MessageException 出力ストリームの取得に失敗した
	 */
	public OutputStream getOutputStream() throws MessageException;

	/**
	 * ペイロードの内容をクリアする
	 */
	public void dispose();
}
