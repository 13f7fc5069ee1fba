// Stands in for the door-phone's user server (port 15002: verification codes, registration, password reset,
// login) and its message server (port 15003: the message login), which can't be had here. It also stands in
// for the SMS that carries the verification code: the code is printed and kept for lastCode.
package com.welvorix.standin;

import com.welvorix.dpsiplib.utils.MyFunction;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A working stand-in for the user server and the message server: AES-encoded binary JSON frames, the users,
 * verification codes and logins kept in memory.
 */
public class UserMsgServer {
	private final String mHost;
	private final int mUserPort;
	private final int mMsgPort;
	private final long mCodeValidityMs;
	private final SecureRandom mRandom = new SecureRandom();

	private final Map<String, Code> mCodes = new HashMap<>();
	private final Map<String, String> mUsers = new HashMap<>();
	private final Set<String> mLoggedIn = new HashSet<>();

	private Port mUserServer;
	private Port mMsgServer;

	public UserMsgServer(String host, int userPort, int msgPort, long codeValidityMs) {
		mHost = host;
		mUserPort = userPort;
		mMsgPort = msgPort;
		mCodeValidityMs = codeValidityMs;
	}

	public static void main(String[] args) {
		new UserMsgServer("127.0.0.1", 15002, 15003, 5 * 60 * 1000).start();
	}

	/**
	 * Starts both servers and returns once both listen.
	 *
	 * @throws IllegalStateException when a port cannot be listened on
	 */
	public synchronized void start() {
		mUserServer = new Port(mUserPort, true);
		mMsgServer = new Port(mMsgPort, false);
		try {
			mUserServer.listen();
			mMsgServer.listen();
		} catch (RuntimeException e) {
			stop();
			throw e;
		}
	}

	public synchronized void stop() {
		for (Port port : new Port[] {mUserServer, mMsgServer}) {
			if (port != null) {
				try {
					port.stop(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		mUserServer = null;
		mMsgServer = null;
	}

	/**
	 * Returns the verification code last sent to phone, or null if none was.
	 */
	public synchronized String lastCode(String phone) {
		Code code = mCodes.get(phone);
		return code == null ? null : code.value;
	}

	private synchronized JSONObject answer(String cmd, JSONObject request, boolean userPort) throws JSONException {
		String user = request.optString("user", "");
		String reason;
		if (userPort && "getVerificationCode".equals(cmd)) {
			reason = sendCode(user);
		} else if (userPort && "regUser".equals(cmd)) {
			reason = mUsers.containsKey(user) ? "username exists" : useCode(user, request.optString("code", ""));
			if (reason == null) {
				mUsers.put(user, request.optString("pwd", ""));
			}
		} else if (userPort && "resetPassword".equals(cmd)) {
			reason = !mUsers.containsKey(user) ? "username not exists" : useCode(user, request.optString("code", ""));
			if (reason == null) {
				mUsers.put(user, request.optString("pwd", ""));
			}
		} else if (userPort && "loginUser".equals(cmd)) {
			String pwd = mUsers.get(user);
			reason = pwd != null && pwd.equals(request.optString("pwd", null)) ? null : "authority fail";
			if (reason == null) {
				mLoggedIn.add(user);
			}
		} else if (!userPort && "loginMsg".equals(cmd)) {
			reason = mLoggedIn.contains(user) ? null : "user not logged in";
		} else {
			reason = "unknown command";
		}
		JSONObject ack = new JSONObject();
		ack.put("cmd", cmd + "Ack");
		ack.put("result", reason == null ? "success" : "fail");
		ack.put("reason", reason == null ? "" : reason);
		return ack;
	}

	/** Makes a fresh code for phone and "texts" it; returns the failure reason, or null. */
	private String sendCode(String phone) {
		if (phone.isEmpty()) {
			return "tel is required";
		}
		String value = String.format("%06d", mRandom.nextInt(1000000));
		mCodes.put(phone, new Code(value, System.currentTimeMillis() + mCodeValidityMs));
		System.out.println("UserMsgServer: verification code for " + phone + " is " + value);
		return null;
	}

	/** Checks value against the code last sent to phone and uses it up; returns the failure reason, or null. */
	private String useCode(String phone, String value) {
		Code code = mCodes.get(phone);
		if (code == null || code.used || !code.value.equals(value)) {
			return "wrong verification code";
		}
		if (System.currentTimeMillis() > code.expiresAt) {
			return "expired verification code";
		}
		code.used = true;
		return null;
	}

	/** A verification code sent to one phone number. */
	private static class Code {
		final String value;
		final long expiresAt;
		boolean used;

		Code(String value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	/** One of the two servers; the user server's frames use the user key, the message server's the message key. */
	private class Port extends WebSocketServer {
		private final boolean mUser;
		private final CountDownLatch mStarted = new CountDownLatch(1);
		private volatile Exception mFailure;

		Port(int port, boolean user) {
			super(new InetSocketAddress(mHost, port));
			mUser = user;
			setReuseAddr(true);
		}

		void listen() {
			start();
			try {
				mStarted.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted while starting", e);
			}
			if (mFailure != null) {
				throw new IllegalStateException("cannot listen on " + getAddress(), mFailure);
			}
		}

		@Override
		public void onStart() {
			mStarted.countDown();
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				mFailure = ex;
				mStarted.countDown();
			}
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
		}

		@Override
		public void onMessage(WebSocket conn, ByteBuffer message) {
			byte[] frame = new byte[message.remaining()];
			message.get(frame);
			try {
				String text = new String(mUser ? MyFunction.AesDecodeUserToByte(frame) : MyFunction.AesDecodeMsgToByte(frame), StandardCharsets.UTF_8);
				JSONObject request = new JSONObject(text);
				byte[] ack = answer(request.optString("cmd", ""), request, mUser).toString().getBytes(StandardCharsets.UTF_8);
				conn.send(mUser ? MyFunction.AesEncodeUserToByte(ack) : MyFunction.AesEncodeMsgToByte(ack));
				// The library's selector thread can drop the write interest that a send from this thread has just
				// set, leaving the reply queued; ask for the write again until it has gone.
				while (conn.isOpen() && conn.hasBufferedData()) {
					Thread.sleep(10);
					onWriteDemand(conn);
				}
			} catch (Exception e) {
				System.err.println("UserMsgServer: bad frame on " + getAddress() + ": " + e);
			}
		}
	}
}
