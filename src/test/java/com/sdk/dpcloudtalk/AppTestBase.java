package com.sdk.dpcloudtalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sdk.dpcloudtalk.activity.CallinActivity;
import com.sdk.dpcloudtalk.activity.LoginActivity;
import com.sdk.dpcloudtalk.util.ManageUtil;
import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.LibraryRulesTest;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.standin.DoorStation;
import com.welvorix.standin.SipServer;
import com.welvorix.standin.UserMsgServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as its host does: the stand-in servers with door 1001, then DPSipService after
 * its 1 s start-up. Codes of the user server stay valid for 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static UserMsgServer servers;
	static int users;
	Application app;
	DPSipService service;
	DoorStation door;

	@Before
	public void startApp() {
		if (servers == null) {
			servers = new UserMsgServer("127.0.0.1", 15002, 15003, 2000);
			servers.start();
		}
		SipServer.get().reset();
		door = new DoorStation("welvorix1001");
		door.register();
		app = RuntimeEnvironment.getApplication();
		new ManageUtil(app).init();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
				+ "/" + R.raw.ringin), new ShadowMediaPlayer.MediaInfo(300, 0));
		service = Robolectric.buildService(DPSipService.class).create().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main looper until cond holds, for 8 s at most. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 160 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	Intent broadcast(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	Intent waitForBroadcast(String action) throws InterruptedException {
		waitFor(() -> broadcast(action) != null);
		return broadcast(action);
	}

	/** A new phone number, registered on the user server through the service. */
	String register(String password) throws InterruptedException {
		String user = "1380000" + (users++);
		service.getCodeFromUserServer(user);
		waitForBroadcast("com.welvorix.userserver.getRegisterCode.success");
		service.registerToUserServer(user, password, servers.lastCode(user));
		waitForBroadcast("com.welvorix.userserver.register.success");
		shadowOf(app).clearBroadcastIntents();
		return user;
	}

	/** Logs user in on the login screen; returns the screen. */
	LoginActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_et_username)).setText(user);
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		return login;
	}

	/** A door QR code binding door account 1001 as room 2005 and 1002 as 3007. */
	static String qrCode() {
		return LibraryRulesTest.qr("welvorix", "[{\"s\":\"1001\",\"n\":\"2005\"},{\"s\":\"1002\",\"n\":\"3007\"}]");
	}

	/** A logged-in user with doors 2005 (door 1001) and 3007 (door 1002) bound, on the call screen. */
	CallinActivity callScreen() throws InterruptedException {
		String user = register("pw");
		LoginActivity login = login(user, "pw");
		waitFor(() -> SipServer.get().isRegistered("welvorix" + user));
		service.getDoorList(qrCode(), user);
		return Robolectric.buildActivity(CallinActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}
}
