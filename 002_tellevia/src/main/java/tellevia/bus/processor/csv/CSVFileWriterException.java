/*
 * Exception type CSVFileWriter throws; it carries a message only, with no cause attached.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.processor.ProcessorException;

public class CSVFileWriterException extends ProcessorException {
	private static final long serialVersionUID = 3219918057383262070L;

	public CSVFileWriterException(String message) {
		super(message);
	}
}
