package com.sdk.dpcloudtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sdk.dpcloudtalk.activity.CallinActivity;
import com.sdk.dpcloudtalk.activity.ChoiceView;
import com.sdk.dpcloudtalk.activity.DeviceBindActivity;
import com.sdk.dpcloudtalk.activity.LoginActivity;
import com.sdk.dpcloudtalk.activity.SettingActivity;
import com.sdk.dpcloudtalk.util.ManageUtil;
import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.utils.DBEdit;
import com.welvorix.standin.DoorStation;
import com.welvorix.standin.SipServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class CallScreenTest extends AppTestBase {

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Lets the call screen's 1 s button lock pass. */
	static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void bindDoorsFromQrCode() throws Exception {
		String user = register("pw");
		login(user, "pw");
		// Binding uses the user name that LoginActivity saves when this broadcast arrives, so the
		// bind screen must not open before it.
		waitForBroadcast("com.welvorix.online.msgserver");
		DeviceBindActivity bind = Robolectric.buildActivity(DeviceBindActivity.class).setup().get();
		((EditText) bind.findViewById(R.id.bind_et_code)).setText("not a door code");
		// Text that is not a door code yields no doors, which shows bind_fail.
		click(bind, R.id.bind_btn_bind);
		assertEquals(app.getString(R.string.bind_fail), ShadowToast.getTextOfLatestToast());
		// A failed bind writes no door rows.
		assertEquals(0, DBEdit.getDoorList(app, user).size());
		((EditText) bind.findViewById(R.id.bind_et_code)).setText(qrCode());
		click(bind, R.id.bind_btn_bind);
		// Rooms are stored in the order the QR code lists them.
		assertEquals(Arrays.asList("2005", "3007"), DBEdit.getDoorList(app, user));
		assertEquals(CallinActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void seeAndPickDoors() throws Exception {
		CallinActivity screen = callScreen();
		// The first bound door, room 2005, is selected when the screen opens.
		assertEquals("Unit 5 door machine", text(screen, R.id.callin_device_list));
		assertEquals("No call", text(screen, R.id.callstatus));
		click(screen, R.id.callin_device_list);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
		// The shadow list creates no rows until it is populated, so getChildAt would return null
		// before this.
		shadowOf(list).populateItems();
		assertTrue(((ChoiceView) list.getChildAt(0)).isChecked());
		shadowOf(list).performItemClick(1);
		assertEquals("Villa 7 door machine", text(screen, R.id.callin_device_list));
		assertTrue(((ChoiceView) list.getChildAt(1)).isChecked());

		// A user with no door rows gets a screen that shows no device and no door in its status.
		new ManageUtil(app).init();
		DBEdit.removeAllDoorList(app);
		new ManageUtil(app).setUserName("nobody");
		CallinActivity empty = Robolectric.buildActivity(CallinActivity.class).setup().get();
		assertEquals("No device bound", text(empty, R.id.callin_device_list));
		assertEquals("No door bound", text(empty, R.id.callstatus));
	}

	@Test
	public void unlockDoor() throws Exception {
		CallinActivity screen = callScreen();
		click(screen, R.id.layout_unlock);
		// A reachable door receives exactly one unlock message.
		waitFor(() -> "Door unlocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("unlock"), door.getMessages());
		pause();
		// The door now refuses the unlock, and the screen reports this in its toast.
		door.setLockFails(true);
		click(screen, R.id.layout_unlock);
		waitFor(() -> "Unlock failed".equals(ShadowToast.getTextOfLatestToast()));
		pause();
		// With the door gone no reply comes. The status shows the request until the timeout
		// broadcast, and the idle lets the screen receive that broadcast.
		door.unregister();
		click(screen, R.id.layout_unlock);
		assertEquals("Sent to Unit 5 door machine an unlock request", text(screen, R.id.callstatus));
		waitForBroadcast("com.action.welvorix.opendoor.timeout");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No call", text(screen, R.id.callstatus));
	}

	@Test
	public void monitorDoorThenHangUp() throws Exception {
		CallinActivity screen = callScreen();
		click(screen, R.id.layout_monitor);
		// Monitoring is a call that the door answers with 200. The video view appears once the
		// media is up.
		waitFor(() -> door.getLastCode() == 200);
		waitFor(() -> screen.findViewById(R.id.ViewForDec).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.callin).getVisibility());
		pause();
		click(screen, R.id.layout_dropped);
		waitFor(() -> !door.isInCall());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_callin).getVisibility());
	}

	@Test
	public void takeDoorCall() throws Exception {
		CallinActivity screen = callScreen();
		String user = new ManageUtil(app).getUserName();
		assertTrue(door.call("welvorix" + user));
		waitFor(() -> "Unit 5 door machine is calling".equals(text(screen, R.id.callstatus)));
		// Only these two flags are checked; any other flags the screen adds are masked out.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
		assertEquals(flags, shadowOf(screen).getNextStartedActivity().getFlags() & flags);
		// A 180 means the app is ringing but has not yet answered.
		assertEquals(180, door.getLastCode());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		click(screen, R.id.layout_answer);
		waitFor(() -> door.getLastCode() == 200);
		// Answer is disabled while the call is up.
		assertFalse(screen.findViewById(R.id.layout_answer).isEnabled());
		DoorStation other = new DoorStation("welvorix1002");
		other.register();
		other.call("welvorix" + user);
		// A second door that calls during a call is turned away with 486, busy.
		waitFor(() -> other.getLastCode() == 486);
		pause();
		click(screen, R.id.layout_dropped);
		waitFor(() -> !door.isInCall());
	}

	@Test
	public void speakerToggles() throws Exception {
		CallinActivity screen = callScreen();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The speaker starts on, and the button's selected state is the opposite of the
		// speakerphone state.
		assertTrue(audio.isSpeakerphoneOn());
		click(screen, R.id.layout_speaker);
		assertFalse(audio.isSpeakerphoneOn());
		assertTrue(screen.findViewById(R.id.imgbtn_speaker).isSelected());
		click(screen, R.id.layout_speaker);
		assertTrue(audio.isSpeakerphoneOn());
		assertFalse(screen.findViewById(R.id.imgbtn_speaker).isSelected());
	}

	@Test
	public void settingsAndSwitchAccount() throws Exception {
		CallinActivity screen = callScreen();
		String user = new ManageUtil(app).getUserName();
		click(screen, R.id.callin_imgbtn_setting);
		Intent open = shadowOf(screen).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		assertEquals(user, text(settings, R.id.setting_tv_username));
		click(settings, R.id.title_back);
		// Back only finishes the settings screen, so a fresh one is built for the exit check.
		assertTrue(settings.isFinishing());
		settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		click(settings, R.id.exit_current_account);
		// Leaving the account finishes the call screen and opens login. After that the SIP
		// registration ends and the message server goes offline.
		assertTrue(screen.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> !SipServer.get().isRegistered("welvorix" + user));
		waitForBroadcast("com.welvorix.offline.msgserver.noInternet");
		// the next user logs in on the login screen and is offered none of the last user's doors
		String next = register("pw");
		LoginActivity login = login(next, "pw");
		waitFor(() -> SipServer.get().isRegistered("welvorix" + next));
		Intent callin = shadowOf(login).getNextStartedActivity();
		assertEquals(CallinActivity.class.getName(), callin.getComponent().getClassName());
		CallinActivity nextScreen = Robolectric.buildActivity(CallinActivity.class, callin).setup().get();
		assertEquals("No device bound", text(nextScreen, R.id.callin_device_list));
		click(nextScreen, R.id.callin_device_list);
		// With no bound doors, tapping the device name opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backLeavesApp() throws Exception {
		CallinActivity screen = callScreen();
		String user = new ManageUtil(app).getUserName();
		// Back on the call screen finishes it and stops DPSipService, after which SIP registration
		// ends.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(screen.isFinishing());
		assertEquals("com.welvorix.dpsiplib.service.DPSipService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
		waitFor(() -> !SipServer.get().isRegistered("welvorix" + user));
	}

	@Test
	public void reactsToDevice() throws Exception {
		CallinActivity screen = callScreen();
		String user = new ManageUtil(app).getUserName();
		app.sendBroadcast(new Intent("com.welvorix.offline.sipserver.noInternet"));
		shadowOf(Looper.getMainLooper()).idle();
		// The SIP online and offline broadcasts set the screen's static online flag.
		assertFalse(CallinActivity.mIsOnLine);
		app.sendBroadcast(new Intent("com.welvorix.online.sipserver"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CallinActivity.mIsOnLine);

		door.call("welvorix" + user);
		waitFor(() -> door.getLastCode() == 180);
		// Turning the screen off ends a ringing call.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(() -> !door.isInCall());
		door.call("welvorix" + user);
		waitFor(() -> door.getLastCode() == 180);
		// The telephony state going off-hook does the same.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		waitFor(() -> !door.isInCall());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is reported as a lost network.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Network lost", ShadowToast.getTextOfLatestToast());
		// The reset clears registrations, so the final wait proves the user registered again after
		// WiFi returned.
		SipServer.get().reset();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Network connected", ShadowToast.getTextOfLatestToast());
		waitFor(() -> SipServer.get().isRegistered("welvorix" + user));
	}
}
