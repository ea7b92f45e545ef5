// A stand-in for Unity's player, the host that loads this plug-in: only what the plug-in calls.
// In a game, Unity's own class stands here and sets currentActivity to its activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
