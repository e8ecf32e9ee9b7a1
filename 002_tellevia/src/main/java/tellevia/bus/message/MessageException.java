package tellevia.bus.message;

/**
 * TELLEVIA.BUS用メッセージ例外
 * 
 */
public class MessageException extends Exception {

	/**
	 * シリアル番号
	 */
	private static final long serialVersionUID = -7522949433136563759L;

	/**
	 * 例外を作成する
	 * @param message エラーメッセージ
	 */
	protected MessageException(String message) {
		// The constructor is protected, so code outside this package throws a subclass.
		super(message);

	}

}
