/*
 * Checks the SIP library's rules through the project's own classes, without the app's test base.
 * The tests cover device names built from door numbers, and MessageManager waiters matched by type
 * with timeouts and concurrent use. They also cover how registration states become broadcasts and
 * login results, QR codes that bind doors, and the per-user door and status tables. Tests that
 * need a service build a fresh one and clear recorded broadcasts between steps.
 */
package com.welvorix.dpsiplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sdk.dpcloudtalk.util.ManageUtil;
import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.service.MessageManager;
import com.welvorix.dpsiplib.utils.DBEdit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's rules, each through the project's own code. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceNamesByKind() {
		ManageUtil util = new ManageUtil(app);
		String unknown = app.getString(R.string.unknown_device);
		// In these cases the first digit picks the kind and the remaining digits, read as a
		// number, the index: 2005 gives unit 5, 312 villa 12 and 701 community 1.
		assertEquals("Unit 5 door machine", util.changeDeviceName("2005"));
		assertEquals(app.getString(R.string.villa) + 12 + app.getString(R.string.door_machine),
				util.changeDeviceName("312"));
		assertEquals(app.getString(R.string.community) + 1 + app.getString(R.string.big_door_machine),
				util.changeDeviceName("701"));
		// A number of an unknown kind, or one with five digits, gives the unknown text followed by
		// the raw number.
		assertEquals(unknown + "9001", util.changeDeviceName("9001"));
		assertEquals(unknown + "20051", util.changeDeviceName("20051"));
		assertNull(util.changeDeviceName(null));
		assertNull(util.changeDeviceName(""));
		// Lists follow the same rules element by element, and a null list gives null.
		assertNull(util.changeDeviceList(null));
		assertEquals(Arrays.asList(app.getString(R.string.unit) + 5 + app.getString(R.string.door_machine),
				unknown + "9"), util.changeDeviceList(Arrays.asList("2005", "9")));
	}

	@Test
	public void messagesReachTheFirstWaiterOfTheirTypeOrTimeOut() throws Exception {
		// The waiter exists before anything is sent; the 200 ms delay makes recv block before the
		// reply arrives.
		MessageManager ola = MessageManager.CreateMessage("ola");
		Thread sender = new Thread(() -> {
			try {
				Thread.sleep(200);
				MessageManager.dispatchMsg("ola", "unlock ok");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		sender.start();
		// The 3000 ms limit is far beyond the sender's 200 ms delay, so only a lost message fails
		// here.
		assertEquals("unlock ok", recv(ola, 3000));
		sender.join();

		MessageManager first = MessageManager.CreateMessage("login");
		MessageManager second = MessageManager.CreateMessage("login");
		// the JSON's "c" names the type, whatever type the caller passes
		MessageManager.dispatchMsg("msg", "{\"c\":\"login\",\"r\":\"success\"}");
		assertEquals("success", recv(first, 100));
		long start = System.currentTimeMillis();
		// Only the first of the two login waiters gets the reply; the second returns null, and the
		// timing check shows it waited the full 300 ms.
		assertNull(recv(second, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// the timed-out waiter left the list: the next login goes to a new waiter
		MessageManager third = MessageManager.CreateMessage("login");
		MessageManager.dispatchMsg("login", "{\"c\":\"login\",\"r\":\"again\"}");
		assertEquals("again", recv(third, 100));

		// waiters come and go on another thread while replies are distributed here
		CompletableFuture<Void> waiters = CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 20000; i++) {
				try {
					// Each pass adds an "other" waiter and distributes to that type, so the waiter
					// list keeps changing while the main thread distributes "ola".
					MessageManager.CreateMessage("other");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				MessageManager.distributeMsg("other", null);
			}
		});
		// The main loop stops early once the other thread finishes, which bounds how long it runs.
		for (int i = 0; i < 20000 && !waiters.isDone(); i++) {
			MessageManager.distributeMsg("ola", null);
		}
		// get() rethrows any exception from the other thread, wrapped, so a failure there fails
		// the test.
		waiters.get();
	}

	@Test
	public void registrationStateBroadcastsAndLoginResult() throws Exception {
		DPSipService service = Robolectric.buildService(DPSipService.class).create().get();
		// A registration state that arrives before the 1 s start-up has run sends no broadcast.
		service.notifyRegState(pjsip_status_code.PJSIP_SC_OK, "OK", 120);
		assertEquals(Collections.emptyList(), actions());

		// After the start-up delay, startService is the only broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("com.action.welvorix.startService"), actions());
		clear();

		// a challenge on the first login only waits for the next code
		assertNull(login(service, pjsip_status_code.PJSIP_SC_UNAUTHORIZED, "Unauthorized", 300));
		assertEquals(Collections.emptyList(), actions());

		// Other failures answer the waiter with " failed: " plus the reason, leading space
		// included, and broadcast noInternet carrying that reason.
		assertEquals(" failed: Request Timeout",
				login(service, pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT, "Request Timeout", 100));
		assertOffline("Request Timeout");

		assertEquals("success", login(service, pjsip_status_code.PJSIP_SC_OK, "OK", 100));
		assertEquals(Arrays.asList("com.welvorix.online.sipserver"), actions());
		clear();

		// After a success, a 401 is no longer a challenge but a failure, reported like the
		// timeout.
		assertEquals(" failed: Unauthorized",
				login(service, pjsip_status_code.PJSIP_SC_UNAUTHORIZED, "Unauthorized", 100));
		assertOffline("Unauthorized");
	}

	@Test
	public void qrCodeBindsItsDoorsOrIsRefused() {
		DPSipService service = Robolectric.buildService(DPSipService.class).create().get();
		// Each door has a SIP user "s" and a room "n". The returned list holds the rooms, and each
		// stored account is the prefix plus s; for example, 1002 gives welvorix1002.
		String doors = "[{\"s\":\"1001\",\"n\":\"101\"},{\"s\":\"1002\",\"n\":\"102\"}]";
		assertEquals(Arrays.asList("101", "102"), service.getDoorList(qr("welvorix", doors), "alice"));
		assertEquals(Arrays.asList("101", "102"), DBEdit.getDoorList(app, "alice"));
		assertEquals("welvorix1002", DBEdit.getDoorSipAccount(app, "102", "alice"));

		String other = "[{\"s\":\"2001\",\"n\":\"201\"}]";
		// Refused with null: a code with another prefix, one with an empty door array, and one
		// with no door part at all.
		assertNull(service.getDoorList(qr("welvoria", other), "alice"));
		assertNull(service.getDoorList(qr("welvorix", "[]"), "alice"));
		assertNull(service.getDoorList(encode("welvorix0"), "alice"));
		// Refused codes leave the stored doors as they were.
		assertEquals(Arrays.asList("101", "102"), DBEdit.getDoorList(app, "alice"));
		assertNull(DBEdit.getDoorSipAccount(app, "201", "alice"));

		// a new good code replaces the user's doors
		assertEquals(Arrays.asList("201"), service.getDoorList(qr("welvorix", other), "alice"));
		assertEquals(Arrays.asList("201"), DBEdit.getDoorList(app, "alice"));
	}

	@Test
	public void doorsAndStatusAreKeptPerUser() {
		// No service start-up runs in this test, so the tables are created directly.
		DBEdit.CreateTable(app);
		DBEdit.setDoorName(app, "welvorix1", "101", "alice");
		DBEdit.setDoorName(app, "welvorix2", "102", "alice");
		// Rooms are kept per user, so bob's 101 does not clash with alice's.
		DBEdit.setDoorName(app, "welvorix3", "101", "bob");
		assertEquals(Arrays.asList("101", "102"), DBEdit.getDoorList(app, "alice"));
		assertEquals("welvorix1", DBEdit.getDoorSipAccount(app, "101", "alice"));
		assertEquals("welvorix3", DBEdit.getDoorSipAccount(app, "101", "bob"));
		assertNull(DBEdit.getDoorSipAccount(app, "102", "bob"));
		assertEquals("102", DBEdit.getDoorRoomNum(app, "welvorix2", "alice"));
		assertNull(DBEdit.getDoorRoomNum(app, "welvorix2", "bob"));

		// removeAllDoorName clears one user only, while removeAllDoorList below clears every user.
		DBEdit.removeAllDoorName(app, "alice");
		assertEquals(Collections.emptyList(), DBEdit.getDoorList(app, "alice"));
		assertEquals(Arrays.asList("101"), DBEdit.getDoorList(app, "bob"));
		DBEdit.setDoorName(app, "welvorix1", "101", "alice");
		DBEdit.removeAllDoorList(app);
		assertEquals(Collections.emptyList(), DBEdit.getDoorList(app, "alice"));
		assertEquals(Collections.emptyList(), DBEdit.getDoorList(app, "bob"));

		DBEdit.setStringStatus(app, "username", "alice");
		// A second set overwrites the key, and a key never set reads as null.
		DBEdit.setStringStatus(app, "username", "bob");
		assertEquals("bob", DBEdit.getStringStatus(app, "username"));
		assertNull(DBEdit.getStringStatus(app, "password"));
	}

	/** What a "login" waiter gets from this registration state, or null after the wait. */
	private static Object login(DPSipService service, pjsip_status_code code, String reason, long wait)
			throws Exception {
		// The waiter must exist before notifyRegState, so that the login reply has a waiter to
		// reach.
		MessageManager waiter = MessageManager.CreateMessage("login");
		service.notifyRegState(code, reason, 0);
		return recv(waiter, wait);
	}

	/** The waiter's recv, failing if it never returns. */
	private static Object recv(MessageManager waiter, long wait) throws Exception {
		// recv runs on another thread, and get bounds it at wait plus 5 s, so a recv that never
		// returns fails the test with a TimeoutException instead of hanging it.
		return CompletableFuture.supplyAsync(() -> waiter.recv(wait)).get(wait + 5000, TimeUnit.MILLISECONDS);
	}

	private void assertOffline(String reason) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Expects exactly one broadcast, the offline one, with the failure reason as its extra;
		// the list is then cleared for the next step.
		assertEquals(1, sent.size());
		assertEquals("com.welvorix.offline.sipserver.noInternet", sent.get(0).getAction());
		assertEquals(reason, sent.get(0).getStringExtra("reason"));
		clear();
	}

	private List<String> actions() {
		List<String> list = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			list.add(intent.getAction());
		}
		return list;
	}

	private void clear() {
		shadowOf(app).clearBroadcastIntents();
	}

	/** A door QR code: prefix and 2 chars, then the encoded door array, the whole encoded again. */
	public static String qr(String prefix, String doors) {
		// "00" fills the two characters between the prefix and the encoded door array.
		return encode(prefix + "00" + encode(doors));
	}

	private static String encode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Shifts each char up by 2, so "ab" becomes "cd"; qr applies this twice, first to the
			// door JSON and then to the whole code.
			chars[i] += 2;
		}
		return new String(chars);
	}
}
