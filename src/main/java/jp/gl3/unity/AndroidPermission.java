/*
 * Checks and requests Android runtime permissions against UnityPlayer's current activity, using a
 * headless fragment to receive the system's result callback. Request filters out granted
 * permissions via Check, reserves a RequestStatus slot and asks the fragment for the rest.
 * onRequestPermissionsResult later fills that slot, so callers poll IsComplete and IsTrueAll with
 * the returned ID. Slot state is static and shared by every request.
 */
package jp.gl3.unity;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidPermission extends Fragment
{
	static final int CHECK_RETRY_MAX = 3;
	static final int REQUEST_MAX = 100;
	/**
	 * Ring of result slots: slot 0 means nothing was requested and starts complete and true, while
	 * IDs 1 to REQUEST_MAX are handed out in turn.
	 */
	static class RequestStatus
	{
		static int count = 0;
		static boolean[] isComplete = new boolean[REQUEST_MAX+1];
		static boolean[] isTrueAll = new boolean[REQUEST_MAX+1];

		static
		{
			// 0は初期値として
			isComplete[0] = true;
			isTrueAll[0] = true;
		}

		public static int Setup()
		{
			// Cycles through 1 to REQUEST_MAX: count 0 gives 1, count 99 gives 100, and count 100
			// wraps back to 1, so the 101st request reuses the first slot.
			int request = count++ % REQUEST_MAX + 1;
			isComplete[request] = false;
			isTrueAll[request] = false;
			return request;
		}

		public static void Complete( int request, boolean result )
		{
			// Slot 0 is never overwritten, so it keeps answering complete and true.
			if ( request != 0 )
			{
				isComplete[request] = true;
				isTrueAll[request] = result;
			}
		}

		public static boolean IsComplete( int request )
		{
			return isComplete[request];
		}

		public static boolean IsTrueAll( int request )
		{
			return isTrueAll[request];
		}
	}

	static AndroidPermission THIS = null;

	/**
	 * Adds the fragment to the current activity on first use; the short sleep gives the
	 * asynchronous commit time to run.
	 */
	static AndroidPermission GetInstance()
	{
		if ( THIS == null )
		{
			AndroidPermission af = new AndroidPermission();
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add( af, "gl3_android_permission_fragment" ).commit();
			try
			{
				Thread.sleep(50);
			}
			catch ( InterruptedException ignored )
			{
			}
			THIS = af;
		}
		return THIS;
	}

	public static boolean[] Check( final String[] permissions )
	{
		boolean[] results = new boolean[permissions.length];
		for ( int i=0; i<permissions.length; i++ )
		{
			int count;
			// If every try throws, the result stays false and the permission is logged.
			for ( count=0; count<CHECK_RETRY_MAX; count++ )
			{
				try
				{
					results[i] = ( UnityPlayer.currentActivity.checkSelfPermission( permissions[i] ) == PackageManager.PERMISSION_GRANTED );
					break;
				}
				catch ( Exception e )
				{
					try
					{
						Thread.sleep(100);
					}
					catch ( InterruptedException ignored )
					{
					}
				}
			}
			if ( count == CHECK_RETRY_MAX ) Log.e( "checkSelfPermissionError", permissions[i] );
		}
		return results;
	}

	// 0: nothing to request, otherwise the request ID to poll with IsComplete / IsTrueAll
	public static int Request( final String[] permissions )
	{
		// Below API 23 permissions are granted at install time.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return 0;

		boolean[] checks = Check( permissions );
		int count = 0;
		for ( int i=0; i<permissions.length; i++ ) if ( checks[i] == false ) count++;
		if ( count == 0 ) return 0;

		String[] requests = new String[count];
		int index = 0;
		for ( int i=0; i<permissions.length; i++ ) if ( checks[i] == false ) requests[index++] = permissions[i];

		// The slot is reserved before asking, so polling reports it incomplete until the callback
		// arrives; -1 is returned if every try throws.
		int request = RequestStatus.Setup();
		for ( int retry = 0; retry<CHECK_RETRY_MAX; retry++ )
		{
			try
			{
				GetInstance().requestPermissions( requests, request );
				break;
			}
			catch ( Exception e )
			{
				Log.d( "requestPermissionError", "" + retry );
				try
				{
					Thread.sleep(100);
				}
				catch ( InterruptedException ignored )
				{
				}
				if ( retry == CHECK_RETRY_MAX-1 )
				{
					Log.e( "requestPermissionError", "CHECK_RETRY_MAX" );
					return -1;
				}
			}
		}
		return request;
	}

	public static boolean IsComplete( int request )
	{
		return RequestStatus.IsComplete( request );
	}

	public static boolean IsTrueAll( int request )
	{
		return RequestStatus.IsTrueAll( request );
	}

	/**
	 * リクエスト完了のコールバック
	 * @param request 発行したリクエストのID
	 */
	@Override
	public void onRequestPermissionsResult( int request, String[] permissions, int[] grantResults )
	{
		boolean result = grantResults.length > 0;

		for ( int i=0; i<permissions.length; i++ )
		{
			// Any non-granted result makes the whole request false, as does an empty (cancelled) one.
			if ( result && grantResults[i] != PackageManager.PERMISSION_GRANTED ) result = false;
		}

		// The request code is the slot ID passed to requestPermissions.
		RequestStatus.Complete( request, result );
	}

	/**
	 * Opens the system's app details settings page, where the user can grant permissions by hand.
	 */
	public static void OpenManageActivity()
	{
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:jp.norvirio.gudetamaS"));
		UnityPlayer.currentActivity.startActivity(intent);
	}

}
