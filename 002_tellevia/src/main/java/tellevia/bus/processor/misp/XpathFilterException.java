/*
 * Exception for XpathFilter errors that adds only a protected message constructor to
 * ProcessorException.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * XpathFilter専用例外
 * 
 */
public class XpathFilterException extends ProcessorException {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = -4387403908091230653L;

  /**
   * コンストラクタ
   * 
   * @param message String
   */
  protected XpathFilterException(String message) {
    super(message);
  }
}
