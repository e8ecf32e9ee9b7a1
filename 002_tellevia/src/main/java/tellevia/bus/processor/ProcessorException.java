/*
 * Checked exception that a processor throws to stop send() from running the remaining steps.
 */
package tellevia.bus.processor;

/**
 * TELLEVIA.BUS用プロセッサ例外
 * 
 */
public class ProcessorException extends Exception {

	private static final long serialVersionUID = 4940983770835178705L;

	public ProcessorException(String message) {
		super(message);
	}
}
