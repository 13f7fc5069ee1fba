/*
 * Shows the settings screen with the user name from the shared ManageUtil state, a link to device
 * binding and back buttons. It also switches accounts by closing the call screen and the
 * message-server session before reopening login.
 */
package com.sdk.dpcloudtalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.service.DPSipService;
import com.sdk.dpcloudtalk.util.ManageUtil;

public class SettingActivity extends BaseActivity implements OnClickListener {
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws because
		// content has already been added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
        init_userName();
	}
	private void init_userName(){
        	TextView mTvUserName = (TextView) findViewById(R.id.setting_tv_username);
        	ManageUtil mManageUtil = new ManageUtil(SettingActivity.this);
        	String userName = mManageUtil.getUserName();
        	// A null or empty stored name both leave the label blank, as after ManageUtil.init has
        	// cleared the login data.
        	if (userName != null && !userName.equals("")) {
        		mTvUserName.setText(userName);
		} else {
			mTvUserName.setText("");
		}
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		//跳转到设备绑定界面
		case R.id.layout_device_bind:
			Intent intent = new Intent(SettingActivity.this,DeviceBindActivity.class);
			startActivity(intent);
			break;
		//返回
		case R.id.title_back:
		case R.id.title_textback:
			onBackPressed();
			break;
		//切换帐号
		case R.id.exit_current_account:
			// Closes the call screen, the message-server connection and the SIP session before
			// opening login, then finishes this screen so Back cannot return to it.
			CallinActivity.instance.finish();
			DPSipService.getInstance().LogoutFromMsgServer();
			Intent login_intent = new Intent(SettingActivity.this,LoginActivity.class);
			startActivity(login_intent);
			SettingActivity.this.finish();
			break;
		default:
			break;
		}
	}

}
