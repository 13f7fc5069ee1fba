/*
 * Keeps login data (user name, device list, selected device id) in process-wide static fields and
 * turns short device codes into localized display names. changeDeviceList applies changeDeviceName
 * to each list entry, and init resets every field to null or -1.
 */
package com.sdk.dpcloudtalk.util;

import android.content.Context;

import com.welvorix.doorphone.noregisteredversion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are static, so every instance shares one state and each constructor call replaces the
 * shared Context with its application's, which outlives every screen.
 */
public class ManageUtil {

	private static Context mContext;
	private static String userName = null;
	private static List<String> deviceList = null;
	/**
	 * -1 marks that no device is selected, and init restores it.
	 */
	private static int deviceId = -1;
	public ManageUtil(Context context){
		mContext = context.getApplicationContext();
	}
	
	public void setUserName(String userName){
		ManageUtil.userName = userName;
	}
	public void setDeviceList(List<String> deviceList){
		ManageUtil.deviceList = deviceList;
	}
	public void setDeviceId(int deviceId){
		ManageUtil.deviceId = deviceId;
	}
	
	public String getUserName(){
		return userName;	
	}
	//获得设备列表
	public List<String> getDeviceList(){
		return deviceList;
	}
	public int getDeviceId(){
		return deviceId;
	}
	//转化设备列表
	public List<String> changeDeviceList(List<String> deviceList){
		List<String> list = new ArrayList<String>();
		// A null input gives null rather than an empty list, while an empty input gives an empty
		// list; entries keep their order and null entries map to null.
		if (deviceList == null) {
			list = null;
		}else{
			for (int i = 0; i < deviceList.size(); i++) {
				String str = changeDeviceName(deviceList.get(i));
				list.add(str);
			}
		}
		return list;
	}
	public String changeDeviceName(String deviceName){
		String str = null;
		if (deviceName == null || deviceName.length() == 0) {
			return null;
		}else{
			// Only codes of at most four characters are parsed; longer ones, such as 12345, become
			// unknown_device followed by the raw code.
			if (deviceName.length() <= 4) {
				if (deviceName.substring(0, 1).equals("2")) {
					str = mContext.getString(R.string.unit);
				} else if (deviceName.substring(0, 1).equals("3")) {
					str = mContext.getString(R.string.villa);
				} else if (deviceName.substring(0, 1).equals("7")) {
					str = mContext.getString(R.string.community);
				}else{
						str = mContext.getString(R.string.unknown_device) + deviceName;
						return str;
				}
				// The characters after the first are read as an integer, which drops leading
				// zeros: 2012 gives 12, so the name is unit + 12 + door_machine, and 7003 gives
				// community + 3 + big_door_machine.
				String number = deviceName.substring(1, deviceName.length());
				int num = Integer.valueOf(number);
				
				//首位决定设备类型后缀
				if (deviceName.substring(0, 1).equals("2")) {
					str = str + num + mContext.getString(R.string.door_machine);
				} else if (deviceName.substring(0, 1).equals("3")) {
					str = str + num + mContext.getString(R.string.door_machine);
				} else if (deviceName.substring(0, 1).equals("7")) {
					str = str + num + mContext.getString(R.string.big_door_machine);
				}
				return str;
			}else{
                                str = mContext.getString(R.string.unknown_device) + deviceName;
                                return str;
			}
		}
	}
	
	//清除所有用户信息
	public void init(){
		userName = null;
		deviceList = null;
		deviceId = -1;
	}

}
