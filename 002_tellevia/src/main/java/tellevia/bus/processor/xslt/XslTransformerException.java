/*
 * Signals a failed XSLT transformation; its protected constructor limits creation to this package
 * and subclasses.
 */
package tellevia.bus.processor.xslt;

import tellevia.bus.processor.ProcessorException;

public class XslTransformerException extends ProcessorException {
	
	private static final long serialVersionUID = -3367579938323788478L;

	/*
	 **Constructor
	 */
	protected XslTransformerException(String message) {
		super(message);
	}
}
