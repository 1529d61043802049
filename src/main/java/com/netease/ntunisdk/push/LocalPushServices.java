/*
 * Static entry points built on UnityPlayer.currentActivity, each posting its work to that
 * activity's UI thread. StartPushServices initialises PushManager, and on success starts the
 * service and turns on sound, vibration and repeat protection. StartLocalPush builds a
 * LocalPushData from JSON and schedules its alarms, and StopAllLocalPush removes every native
 * alarm.
 */
package com.netease.ntunisdk.push;

import android.app.Activity;
import android.util.Log;

import com.netease.pushclient.NativePushManager;
import com.netease.pushclient.PushManager;
import com.netease.pushclient.PushManager.PushManagerCallback;
import com.unity3d.player.UnityPlayer;

//本地推送服务
public class LocalPushServices
{

	//初始化本地推送服务
	public static void StartPushServices(){

		// Kept in a final local so that the runnable and the init call use the activity read at
		// call time.
		final Activity currentActivity = UnityPlayer.currentActivity;
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PushManager.setEnableDebug(false);
		        PushManager.init(currentActivity, new PushManagerCallback() {
		            @Override
		            public void onInitSuccess() {
		            	PushManager.startService();
		            	PushManager.enableSound(true);
		            	PushManager.enableVibrate(true);
		            	PushManager.enableRepeatProtect(true);            	
		            	
		            }
		
		            @Override
		            public void onInitFailed(String message)
		            {
		            	 // Only a failed init is logged; the success callback logs nothing.
		            	 Log.e("NgPush-L10", "onInitFailed:" + message);
		            }
		        });
			}
		});

	}
	
	//开始本地推送
	public static void StartLocalPush(final String jsonStr)
	{
		//切换到ui thread然后执行
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // Parse errors are logged inside LocalPushData, not thrown, so StartPush still
		        // runs with whatever fields were set.
		        LocalPushData pushData = new LocalPushData(jsonStr);
		        pushData.StartPush();
			}
		});
	}
	
	public static void StopAllLocalPush()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				   NativePushManager.removeAllAlarms();
			}
		});
	}
}
