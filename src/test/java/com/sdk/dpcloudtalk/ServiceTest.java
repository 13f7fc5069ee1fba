/*
 * Drives the SIP service under Robolectric against the in-process SIP server and door station
 * reached through the base class's fields. The first test covers the screen-off wake lock, the
 * port kept in the saved pjsua2 JSON across a new instance, and an instance destroyed before its 1
 * s start-up. The second places a call to door 2005, then checks muting, clearing doors, the Wi-Fi
 * address, and logout followed by relogin.
 */
package com.sdk.dpcloudtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sdk.dpcloudtalk.util.ManageUtil;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.service.MyCall;
import com.welvorix.dpsiplib.utils.DBEdit;
import com.welvorix.standin.SipServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class ServiceTest extends AppTestBase {

	@Test
	public void sipSettingsKeptAcrossRestart() throws Exception {
		// the wake lock taken while the screen is off goes with the service
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Runs the queued screen-off broadcast so the receiver has taken the wake lock before it
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		service.onDestroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		File config = new File(app.getFilesDir(), "pjsua2.json");
		String saved = new String(Files.readAllBytes(config.toPath()));
		// (?s) lets . match newlines, so the port entry may sit on any line of the multi-line
		// JSON.
		assertTrue(saved, saved.matches("(?s).*\"port\": *5060.*"));
		// Once 5060 is rewritten to 5070, the next instance can only log 5070 if it reads this
		// file at start-up.
		Files.write(config.toPath(), saved.replace("5060", "5070").getBytes());
		ServiceController<DPSipService> next = Robolectric.buildService(DPSipService.class).create();
		// Advances past the 1 s start-up delay so the endpoint is created and its port logged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> ShadowLog.getLogsForTag("DPSipLib").stream().anyMatch(log -> log.msg.endsWith("on port 5070")));

		// a service stopped before its 1 s start-up starts nothing
		shadowOf(app).clearBroadcastIntents();
		// The instance is destroyed before the looper advances, so its start-up is due only after
		// destroy. Broadcasts were cleared just before, so null below means this instance sent
		// none.
		Robolectric.buildService(DPSipService.class).create().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(broadcast("com.action.welvorix.startService"));
	}

	@Test
	public void serviceCalls() throws Exception {
		callScreen();
		String user = new ManageUtil(app).getUserName();
		service.callout("2005", null);
		// Waits until the door side reports 200, which means it answered the call.
		waitFor(() -> door.getLastCode() == 200);
		// currentCall is private, so it is read by reflection to reach the call's media objects.
		Field current = DPSipService.class.getDeclaredField("currentCall");
		current.setAccessible(true);
		waitFor(() -> {
			try {
				MyCall call = (MyCall) current.get(service);
				// Muting is tested only once the video window exists, that is, on a fully set up
				// call.
				return call.vidWin != null && call.vidWin.getWindowHandle() != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		service.setMute(0);
		assertEquals(0f, ((MyCall) current.get(service)).audmedia.getTxLevel(), 0f);

		service.removeAllDoorList();
		assertEquals(0, DBEdit.getDoorList(app, user).size());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"));
		shadowOf(wifi).setConnectionInfo(info);
		assertEquals("127.0.0.9", service.getLocalIP());
		// With Wi-Fi off, getLocalIP gives null rather than the address set above.
		wifi.setWifiEnabled(false);
		assertNull(service.getLocalIP());

		service.LogoutFromMsgServer();
		waitForBroadcast("com.welvorix.offline.msgserver.noInternet");
		// The app's SIP account is registered as "welvorix" plus the user name; logout must remove
		// it and relogin restore it.
		waitFor(() -> !SipServer.get().isRegistered("welvorix" + user));
		service.relogin();
		waitFor(() -> SipServer.get().isRegistered("welvorix" + user));
	}
}
