/*
 * Exception thrown by the feature-type filter; its protected constructor limits creation to this
 * package and subclasses.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * FeatureType抽出フィルタ例外
 *  WFSのGetFeature要求のレスポンスとして取得したXML形式のFeatureTypeから
 *  独自形式のCSVに変換するフィルタの例外です。
 */
public class FeatureTypeFilterException extends ProcessorException {

	private static final long serialVersionUID = 7933948397582459637L;

	protected FeatureTypeFilterException(String message) {
		super(message);
	}
}
