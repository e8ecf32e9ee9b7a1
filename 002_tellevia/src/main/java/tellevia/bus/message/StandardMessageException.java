/*
 * A concrete MessageException that the standard message and payload classes throw, carrying only a
 * text message.
 */
package tellevia.bus.message;

/**
 * TELLEVIA.BUS用メッセージ例外
 * 
 */
public class StandardMessageException extends MessageException {

	private static final long serialVersionUID = 3957944061543775454L;

	protected StandardMessageException(String message) {
		super(message);
	}

}
