package com.sdk.dpcloudtalk.activity;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvorix.doorphone.noregisteredversion.R;

/**
 * One row of the device list: the door's name and a mark for the chosen door, checked by the
 * list in its single-choice mode.
 */
public class ChoiceView extends FrameLayout implements Checkable {
	private TextView mTvName;
	private RadioButton mRbCheck;

	public ChoiceView(Context context) {
		super(context);
		inflate(context, R.layout.item_device_choice, this);
		mTvName = (TextView) findViewById(R.id.item_device_name);
		mRbCheck = (RadioButton) findViewById(R.id.item_device_check);
	}

	public void setText(String text) {
		mTvName.setText(text);
	}

	@Override
	public void setChecked(boolean checked) {
		mRbCheck.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return mRbCheck.isChecked();
	}

	@Override
	public void toggle() {
		mRbCheck.toggle();
	}
}
