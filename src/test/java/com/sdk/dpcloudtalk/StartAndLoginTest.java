/*
 * Checks the app's entry flow from the outside. The launcher starts the SIP service and opens the
 * login screen. A correct login brings both the message server and the SIP server online and leads
 * to the call screen with the bound doors. A wrong password shows the authority-fail toast and
 * opens nothing.
 */
package com.sdk.dpcloudtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.sdk.dpcloudtalk.activity.CallinActivity;
import com.sdk.dpcloudtalk.activity.LaunchActivity;
import com.sdk.dpcloudtalk.activity.LoginActivity;
import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.service.MyApp;
import com.welvorix.dpsiplib.utils.DBEdit;
import com.welvorix.standin.SipServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends AppTestBase {

	@Test
	public void launcherStartsServiceAndOpensLogin() {
		// setup() takes the activity through create, start and resume, where it starts the service
		// and the next activity.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(DPSipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// the service's start-up: tables, ticker, then after 1 s the SIP endpoint and the broadcast
		DBEdit.setStringStatus(app, "username", "x");
		// A status value that reads back shows that the service's start-up created its tables.
		assertEquals("x", DBEdit.getStringStatus(app, "username"));
		// An alarm must be scheduled, and the ticker action must resolve to the service in the
		// manifest.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertEquals(DPSipService.class.getName(),
				app.getPackageManager().resolveService(new Intent("com.action.ticker"), 0).serviceInfo.name);
		assertNotNull(MyApp.ep);
		assertNotNull(broadcast("com.action.welvorix.startService"));
	}

	@Test
	public void loginOpensCallScreenWithDoors() throws Exception {
		// register returns the new user name; the app's SIP account is this name after the
		// "welvorix" prefix.
		String user = register("secret");
		LoginActivity login = login(user, "secret");
		waitForBroadcast("com.welvorix.online.msgserver");
		waitForBroadcast("com.welvorix.online.sipserver");
		assertEquals(true, SipServer.get().isRegistered("welvorix" + user));
		assertEquals(user, DBEdit.getStringStatus(app, "username"));
		// Binds the doors of the base class's QR code to this user before the call screen reads
		// them.
		service.getDoorList(qrCode(), user);
		// The call screen is built from the intent the login screen started, so it gets that
		// intent's extras.
		CallinActivity screen = Robolectric.buildActivity(CallinActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		assertEquals("Unit 5 door machine", ((Button) screen.findViewById(R.id.callin_device_list)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsAuthorityFail() throws Exception {
		String user = register("secret");
		LoginActivity login = login(user, "wrong");
		waitForBroadcast("com.welvorix.closing.msgserver");
		assertEquals(app.getString(com.welvorix.doorphonelib.R.string.loginuser_authority_fail), ShadowToast.getTextOfLatestToast());
		// A failed login stays on the login screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
