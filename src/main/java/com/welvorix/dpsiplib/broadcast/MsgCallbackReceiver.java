/*
 * Turns Android broadcasts into Msgcallback calls. The constructor that takes a callback builds an
 * IntentFilter of server-state, call, service and door-open actions. The caller registers the
 * receiver with getFilter, and each matching broadcast is passed on unchanged.
 */
package com.welvorix.dpsiplib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MsgCallbackReceiver extends BroadcastReceiver
{
    private IntentFilter filter = null;
    private Msgcallback mMsgCallback = null;

    /**
     * Leaves the filter and callback null, so getFilter returns null and received intents are
     * ignored.
     */
    public MsgCallbackReceiver ()
    {
    }

    public MsgCallbackReceiver (Msgcallback msgcallback)
    {

        this.mMsgCallback = msgcallback;

        filter = new IntentFilter();
        filter.addAction("com.welvorix.offline.sipserver.noInternet");
        filter.addAction("com.welvorix.online.sipserver");
        filter.addAction("com.action.welvorix.newCallin");
        filter.addAction("com.action.welvorix.callEnd");
        filter.addAction("com.action.welvorix.startService");
        filter.addAction("com.action.welvorix.stopService");
        filter.addAction("com.action.welvorix.opendoor.success");
        filter.addAction("com.action.welvorix.opendoor.fail");
        filter.addAction("com.action.welvorix.opendoor.timeout");
    }

    public IntentFilter getFilter()
    {
        return filter;
    }

    public void addFilter (String action)
    {
        filter.addAction(action);
    }


    @Override
    public void onReceive (Context context, Intent intent)
    {
        // Broadcasts are dropped when no callback was given.
        if (mMsgCallback != null) {
            mMsgCallback.onReceive(intent);
        }
    }
}
