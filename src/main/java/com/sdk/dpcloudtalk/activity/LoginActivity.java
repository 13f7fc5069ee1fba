/*
 * Logs a user in through DPSipService and learns the outcome from a broadcast, not from a return
 * value. onCreate builds the form and registers a receiver for the message server's online and
 * offline actions. A click on the login button sends the typed name and password. onReceive then
 * either stores the user name and moves on to the call screen, or shows the server's reason. The
 * receiver lives from onCreate until onDestroy.
 */
package com.sdk.dpcloudtalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.broadcast.MsgCallbackReceiver;
import com.welvorix.dpsiplib.broadcast.Msgcallback;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.utils.DBEdit;
import com.sdk.dpcloudtalk.util.ManageUtil;

/**
 * Logs the user in to the user and message servers. Once the message server accepts the login
 * the user name is kept and the call screen opens; a failure shows the server's reason.
 */
public class LoginActivity extends BaseActivity implements Msgcallback {
	private EditText mEtUserName;
	private EditText mEtPassword;
	private MsgCallbackReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		mEtUserName = (EditText) findViewById(R.id.login_et_username);
		mEtPassword = (EditText) findViewById(R.id.login_et_password);
		// Both actions are added to the receiver's filter before it is registered, since that
		// filter decides which broadcasts reach onReceive below.
		mReceiver = new MsgCallbackReceiver(this);
		mReceiver.addFilter("com.welvorix.online.msgserver");
		mReceiver.addFilter("com.welvorix.offline.msgserver.noInternet");
		registerReceiver(mReceiver, mReceiver.getFilter());
	}

	public void onClick(View v) {
		if (v.getId() == R.id.login_btn_login) {
			DPSipService.getInstance().startLoginToMsgServer(mEtUserName.getText().toString(),
					mEtPassword.getText().toString());
		}
	}

	@Override
	public void onReceive(Intent intent) {
		if ("com.welvorix.online.msgserver".equals(intent.getAction())) {
			// The name is read from the field when the online broadcast arrives, not at the click,
			// so an edit made in between changes which name is stored.
			String userName = mEtUserName.getText().toString();
			ManageUtil manageUtil = new ManageUtil(this);
			manageUtil.init();
			manageUtil.setUserName(userName);
			DBEdit.setStringStatus(this, "username", userName);
			startActivity(new Intent(this, CallinActivity.class));
			finish();
		} else if ("com.welvorix.offline.msgserver.noInternet".equals(intent.getAction())
				&& intent.getStringExtra("reason") != null) {
			showToast(intent.getStringExtra("reason"));
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
