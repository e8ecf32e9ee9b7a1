/*
 * Exception type for built-in filter errors, carrying only a message; the protected constructor
 * keeps creation within this package and subclasses.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * BuiltinFilterに関する例外クラス
 */
public class BuiltinFilterException extends ProcessorException {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3774678169370642669L;

	/**
	 * コンストラクタ
	 * @param message
	 */
	protected BuiltinFilterException(String message) {
		super(message);
	}
}
