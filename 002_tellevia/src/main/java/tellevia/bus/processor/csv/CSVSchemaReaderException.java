/*
 * Processor exception that carries only a message, thrown when CSV schema conversion fails.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.processor.ProcessorException;

public class CSVSchemaReaderException extends ProcessorException {

	private static final long serialVersionUID = 9113153368859349439L;

	public CSVSchemaReaderException(String s) {
		super(s);
	}

}
