/*
 * Signals failures of the SOAP exchange; the protected constructor limits creation to this package
 * and subclasses.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * MispSoapClient専用例外
 * 
 */
public class MispSoapException extends ProcessorException {

  private static final long serialVersionUID = 2843365194107613372L;

  /**
   * コンストラクタ
   * 
   * @param message String
   */
  protected MispSoapException(String message) {
    super(message);
  }
}
