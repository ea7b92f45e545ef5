/*
 * Drives the bridge as Unity would and prints each result instead of asserting. It reads the names
 * to ask for from the permissions property and the names to refuse from deny. It then checks and
 * requests them on a fresh activity and, if a dialog was started, answers it. Finally it repeats
 * the queries and opens the settings screen to show the state after the answer.
 */
package jp.gl3.unity;

import static android.content.pm.PackageManager.*;
import static jp.gl3.unity.AndroidPermissionTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.unity3d.player.UnityPlayer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Plays Unity's part, see the README; no test. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	static Object call( String name, Callable<?> call ) throws Exception
	{
		Object result = onUnityThread( call );
		System.out.println( name + ": " + result );
		return result;
	}

	@Test
	public void run() throws Exception
	{
		// The permissions property must be set, as a comma-separated list of permission names.
		String[] permissions = System.getProperty( "permissions" ).split( "," );
		// With no deny property the empty default splits to one empty name, which matches nothing,
		// so every name is allowed.
		String[] deny = System.getProperty( "deny", "" ).split( "," );
		Activity activity = UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();

		call( "Check", () -> Arrays.toString( AndroidPermission.Check( permissions ) ) );
		int request = (int) call( "Request", () -> AndroidPermission.Request( permissions ) );
		call( "IsComplete", () -> AndroidPermission.IsComplete( request ) );
		// Only a positive id means a dialog was started; 0 means all were granted and -1 means the
		// request could not ask.
		if ( request > 0 )
		{
			// The person at the dialog allows all but those denied.
			IntentForResult asked = shadowOf( activity ).getNextStartedActivityForResult();
			String[] names = asked.intent.getStringArrayExtra( EXTRA_REQUEST_PERMISSIONS_NAMES );
			int[] results = new int[names.length];
			for ( int i=0; i<names.length; i++ )
			{
				// Allowed names keep the array's default 0, which is PERMISSION_GRANTED, and are
				// also granted in the app so the later Check sees them.
				if ( Arrays.asList( deny ).contains( names[i] ) ) results[i] = PERMISSION_DENIED;
				else shadowOf( activity.getApplication() ).grantPermissions( names[i] );
			}
			answer( activity, asked, results );
		}
		call( "IsComplete", () -> AndroidPermission.IsComplete( request ) );
		call( "IsTrueAll", () -> AndroidPermission.IsTrueAll( request ) );
		call( "Check", () -> Arrays.toString( AndroidPermission.Check( permissions ) ) );
		// A second Request shows what is still left to ask after the answer.
		call( "Request", () -> AndroidPermission.Request( permissions ) );
		onUnityThread( () -> { AndroidPermission.OpenManageActivity(); return null; } );
		// This is the intent that OpenManageActivity started.
		Intent settings = shadowOf( activity ).getNextStartedActivity();
		System.out.println( "OpenManageActivity: " + settings.getAction() + " " + settings.getDataString() );
	}
}
