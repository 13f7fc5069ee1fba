package com.welvorix.dpsiplib.websocket;

/**
 * A client WebSocket connection whose events go to a {@link ConnectionHandler}.
 */
public interface WebSocket {

	/**
	 * Receives the events of one connection, on the main thread.
	 */
	interface ConnectionHandler {
		void onOpen();

		void onClose(int code, String reason);

		void onTextMessage(String payload);

		void onRawTextMessage(byte[] payload);

		void onBinaryMessage(byte[] payload);
	}

	void connect(String uri, ConnectionHandler handler) throws WebSocketException;

	boolean isConnected();

	void disconnect();

	void sendBinaryMessage(byte[] payload);
}
