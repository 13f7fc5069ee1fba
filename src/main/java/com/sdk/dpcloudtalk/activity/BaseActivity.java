package com.sdk.dpcloudtalk.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * The screens' base: an Activity that can show a short toast.
 */
public class BaseActivity extends Activity {

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
