/*
 * Exception for the sub-XML extraction filter; its protected constructor limits creation to this
 * package and subclasses.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 *  サブXMLを取り出すフィルタの例外クラス<br>
 * 指定した名前空間、要素名に一致する非結合要素を取り出し、
 * 出力するフィルタです。
 */
public class GetSubXmlFilterException extends ProcessorException {

	private static final long serialVersionUID = -7120303601059854892L;

	protected GetSubXmlFilterException(String message) {
		super(message);
	}
}
