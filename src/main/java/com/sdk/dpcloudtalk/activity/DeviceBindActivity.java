package com.sdk.dpcloudtalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.service.DPSipService;
import com.sdk.dpcloudtalk.util.ManageUtil;

import java.util.List;

/**
 * Binds the doors that a door QR code names to the user. The field takes the text that a
 * scanner reads from the code.
 */
public class DeviceBindActivity extends BaseActivity {
	private EditText mEtCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_bind);
		mEtCode = (EditText) findViewById(R.id.bind_et_code);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.bind_btn_bind) {
			List<String> doors = DPSipService.getInstance().getDoorList(mEtCode.getText().toString(),
					new ManageUtil(this).getUserName());
			if (doors != null && doors.size() != 0) {
				showToast(getString(R.string.bind_success));
				// The call screen lists the new doors when it resumes.
				startActivity(new Intent(this, CallinActivity.class));
				finish();
			} else {
				showToast(getString(R.string.bind_fail));
			}
		}
	}
}
