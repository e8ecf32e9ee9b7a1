/*
 * Exception for SortTagFilter errors that adds only a protected message constructor to
 * ProcessorException.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * SortTagFilter専用例外
 */
public class SortTagFilterException extends ProcessorException {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = -7120303601059854892L;

  /**
   * コンストラクタ
   * 
   * @param message String
   */
  protected SortTagFilterException(String message) {
    super(message);
  }
}
