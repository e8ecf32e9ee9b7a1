/*
 * Exception type CSVFileReader throws, carrying the underlying failure as a message string only.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.processor.ProcessorException;

public class CSVFileReaderException extends ProcessorException {
	private static final long serialVersionUID = 3129848152177895984L;

	/**
	 * @param message
	 */
	public CSVFileReaderException(String message) {
		super(message);
	}

}
