package com.welvorix.dpsiplib.websocket;

/**
 * Thrown when a connection cannot be started.
 */
public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
