// A stand-in for Unity's player, the host that loads this plug-in: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	// Unity sets it to its activity.
	public static Activity currentActivity;
}
