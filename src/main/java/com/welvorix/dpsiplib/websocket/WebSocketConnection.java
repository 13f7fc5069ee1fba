package com.welvorix.dpsiplib.websocket;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A {@link WebSocket} on Java-WebSocket: a new client for each connect, its events posted in order to the
 * main thread. Every connect ends in one onClose, also when it fails or is ended by {@link #disconnect()}.
 */
public class WebSocketConnection implements WebSocket {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The client from connect until disconnect or the delivery of its onClose; null when there is none. */
	private Client mClient;

	@Override
	public synchronized void connect(String uri, ConnectionHandler handler) throws WebSocketException {
		if (mClient != null) {
			throw new WebSocketException("already connected");
		}
		mClient = new Client(parse(uri), handler);
		mClient.connect();
	}

	/**
	 * True from connect (while it is still opening, too) until disconnect is called or the connection closes.
	 */
	@Override
	public synchronized boolean isConnected() {
		return mClient != null;
	}

	@Override
	public synchronized void disconnect() {
		if (mClient != null) {
			mClient.close();
			mClient = null;
		}
	}

	/**
	 * Sends one binary frame; dropped unless the connection is open.
	 */
	@Override
	public synchronized void sendBinaryMessage(byte[] payload) {
		if (mClient != null && mClient.isOpen()) {
			mClient.send(payload);
		}
	}

	private synchronized boolean isCurrent(Client client) {
		return mClient == client;
	}

	private static URI parse(String uri) throws WebSocketException {
		if (uri == null) {
			throw new WebSocketException("no uri");
		}
		URI parsed;
		try {
			parsed = new URI(uri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("bad uri " + uri + ": " + e.getMessage());
		}
		if (!("ws".equals(parsed.getScheme()) || "wss".equals(parsed.getScheme())) || parsed.getHost() == null) {
			throw new WebSocketException("bad uri " + uri);
		}
		return parsed;
	}

	/**
	 * One connection attempt; only the current client's open and messages reach its handler.
	 */
	private class Client extends WebSocketClient {
		private final ConnectionHandler mConnectionHandler;

		Client(URI uri, ConnectionHandler handler) {
			super(uri);
			mConnectionHandler = handler;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (!isCurrent(this)) {
				// disconnect came before the socket could take a close
				close();
				return;
			}
			post(() -> mConnectionHandler.onOpen());
		}

		@Override
		public void onMessage(String message) {
			post(() -> mConnectionHandler.onTextMessage(message));
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			byte[] payload = new byte[bytes.remaining()];
			bytes.get(payload);
			post(() -> mConnectionHandler.onBinaryMessage(payload));
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			mHandler.post(() -> {
				synchronized (WebSocketConnection.this) {
					if (mClient == this) {
						mClient = null;
					}
				}
				mConnectionHandler.onClose(code, reason);
			});
		}

		@Override
		public void onError(Exception ex) {
			// onClose follows
		}

		private void post(Runnable event) {
			mHandler.post(() -> {
				if (isCurrent(this)) {
					event.run();
				}
			});
		}
	}
}
