/*
 * Receives each broadcast intent that MsgCallbackReceiver passes on.
 */
package com.welvorix.dpsiplib.broadcast;

import android.content.Intent;

public interface Msgcallback
{

    void onReceive (Intent intent);
}
