package com.sdk.dpcloudtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sdk.dpcloudtalk.activity.LaunchActivity;
import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.standin.DoorStation;
import com.welvorix.standin.UserMsgServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: runs it under Robolectric as Android would. It starts the stand-in user and
 * message servers on this machine with one door station, launches LaunchActivity, creates the
 * DPSipService that the launcher starts, lets its 1 s start-up pass, opens the screen the launcher
 * opened and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		UserMsgServer servers = new UserMsgServer("127.0.0.1", 15002, 15003, 10 * 60 * 1000);
		servers.start();
		new DoorStation("welvorix1001").register();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's MediaPlayer plays only media it has been told of: the ring tone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
				+ "/" + R.raw.ringin), new ShadowMediaPlayer.MediaInfo(300, 0));

		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Robolectric.buildService(DPSipService.class, shadowOf(app).getNextStartedService()).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(launch).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();

		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
		servers.stop();
	}

	/** Prints each shown text, and each empty field's hint. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
