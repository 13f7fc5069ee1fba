package com.sdk.dpcloudtalk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.welvorix.dpsiplib.service.DPSipService;

/**
 * The launcher: starts the SIP service and opens the login screen.
 */
public class LaunchActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, DPSipService.class));
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
