/*
 * Drives the service's user-server calls and reads each outcome from its success or fail
 * broadcast. Both helpers clear recorded broadcasts after waiting, so a later wait cannot match an
 * earlier broadcast. Each code() call issues a fresh verification code; the expiry cases sleep 2.1
 * s so that code lapses.
 */
package com.sdk.dpcloudtalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.welvorix.doorphonelib.R;

import org.junit.Test;

/**
 * Verification codes, registration and password reset against the user server, with its reasons
 * turned into the app's texts.
 */
public class UserServerTest extends AppTestBase {

	/** The reason of the fail broadcast for action, which is then cleared. */
	String reason(String action) throws InterruptedException {
		String reason = waitForBroadcast(action + ".fail").getStringExtra("reason");
		shadowOf(app).clearBroadcastIntents();
		return reason;
	}

	/**
	 * Requests a code for phone, waits for the success broadcast and returns the code that servers
	 * recorded for that phone.
	 */
	String code(String phone) throws InterruptedException {
		service.getCodeFromUserServer(phone);
		waitForBroadcast("com.welvorix.userserver.getRegisterCode.success");
		shadowOf(app).clearBroadcastIntents();
		return servers.lastCode(phone);
	}

	@Test
	public void verificationCode() throws Exception {
		code("13900000001");
		// An empty phone number fails with the tel_is_required text.
		service.getCodeFromUserServer("");
		assertEquals(app.getString(R.string.tel_is_required), reason("com.welvorix.userserver.getRegisterCode"));
	}

	@Test
	public void registerUser() throws Exception {
		String user = register("pw");
		// register() already created this user, so a second registration fails even with a valid
		// code.
		service.registerToUserServer(user, "pw", code(user));
		assertEquals(app.getString(R.string.username_exists), reason("com.welvorix.userserver.register"));
		code("13900000002");
		service.registerToUserServer("13900000002", "pw", "wrong");
		assertEquals(app.getString(R.string.wrong_verification_code), reason("com.welvorix.userserver.register"));
		// late is a valid code that the 2.1 s sleep lets expire; the test relies on codes lasting
		// less than that.
		String late = code("13900000002");
		Thread.sleep(2100);
		service.registerToUserServer("13900000002", "pw", late);
		assertEquals(app.getString(R.string.expired_verification_code), reason("com.welvorix.userserver.register"));
	}

	@Test
	public void resetPassword() throws Exception {
		String user = register("old");
		service.mofityToUserServer(user, "new", code(user));
		waitForBroadcast("com.welvorix.userserver.motify.success");
		// 13900000003 was never registered, so the reset fails even with a valid code.
		service.mofityToUserServer("13900000003", "new", code("13900000003"));
		assertEquals(app.getString(R.string.username_not_exists), reason("com.welvorix.userserver.motify"));
		code(user);
		service.mofityToUserServer(user, "new", "wrong");
		assertEquals(app.getString(R.string.wrong_verification_code), reason("com.welvorix.userserver.motify"));
		String late = code(user);
		Thread.sleep(2100);
		service.mofityToUserServer(user, "new", late);
		assertEquals(app.getString(R.string.expired_verification_code), reason("com.welvorix.userserver.motify"));
		// Logging in with the new password shows that the reset took effect.
		login(user, "new");
		waitForBroadcast("com.welvorix.online.msgserver");
	}
}
