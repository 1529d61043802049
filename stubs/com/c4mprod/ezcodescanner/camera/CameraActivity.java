/*
 * Stand-in for the code scanner plug-in's camera screen (outside code that is not rebuilt here): a
 * plain activity that AndroidPlugin.launchScannerImpl starts.
 */
package com.c4mprod.ezcodescanner.camera;

import android.app.Activity;

public class CameraActivity extends Activity {
}
