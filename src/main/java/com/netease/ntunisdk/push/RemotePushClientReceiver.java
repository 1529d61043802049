/*
 * Receives push client callbacks. It logs each new device id. For an incoming notification it logs
 * the message, turns on force-show-on-front, then hands the message to the base class.
 */
package com.netease.ntunisdk.push;

import android.content.Context;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

public class RemotePushClientReceiver extends PushClientReceiver {
	
	public static final String TAG = "NGPush_" + RemotePushClientReceiver.class.getSimpleName();
	
	@Override
	public void onGetNewDevId(Context ctx, String devId)
	{
		Log.d(TAG, "onGetNewDevId");
		Log.d(TAG, "regId:" + devId);	
	}
	
	@Override
	public void onReceiveNotifyMessage(Context ctx, NotifyMessage msg)
	{
		Log.d(TAG, "onReceiveNotifyMessage");
		Log.d(TAG, "notifyMessage:" + msg);
		// Set before delegating, so the base handling of this message already sees the flag.
		this.setForceShowMsgOnFront(true);
		super.onReceiveNotifyMessage(ctx, msg);
	}
}
