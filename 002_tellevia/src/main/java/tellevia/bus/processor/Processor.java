package tellevia.bus.processor;

import tellevia.bus.message.Message;

/**
 * データを各処理プロセスに送るためのものである．<br/>
 * TELLEVIA.BUSフレームワークはProcessorオブジェクトの配列として処理内容を受けとる．<br/>
 * チャネル設定では抽象化されたが処理を実装クラスとして配列にしてもよい
 */
public interface Processor {
	/**
	 * メッセージ送信
	 * @param message 送信するメッセージオブジェクト
	 * @throws ProcessorException メッセージ送信処理に失敗した
	 */
	public void process(Message message) throws ProcessorException;
}
