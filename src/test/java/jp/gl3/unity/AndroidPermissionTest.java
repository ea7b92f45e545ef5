/*
 * Tests the static permission bridge under Robolectric. setUp clears the bridge's shared static
 * state and gives it a fresh activity in which only the camera is granted. Calls that must show a
 * dialog run through onUnityThread, which keeps the main looper running while the call waits.
 * answer then hands the result back through the activity that started the request.
 */
package jp.gl3.unity;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.unity3d.player.UnityPlayer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionTest
{
	/**
	 * setUp grants the camera and never grants audio, so the tests use these as one granted and
	 * one ungranted permission.
	 */
	static final String CAMERA = "android.permission.CAMERA", AUDIO = "android.permission.RECORD_AUDIO";

	Activity activity;

	@Before
	public void setUp()
	{
		// Resetting the singleton and the id counter makes each test's first request id 1,
		// whatever earlier tests did.
		AndroidPermission.THIS = null;
		AndroidPermission.RequestStatus.count = 0;
		// The bridge finds its activity through UnityPlayer.currentActivity, and the test keeps
		// the same one to inspect the intents it starts.
		activity = UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		shadowOf( activity.getApplication() ).grantPermissions( CAMERA );
	}

	/** Runs the call on a thread of its own, as Unity does, while Android's main looper runs. */
	static <T> T onUnityThread( Callable<T> call ) throws Exception
	{
		FutureTask<T> task = new FutureTask<>( call );
		new Thread( task ).start();
		while ( !task.isDone() ) shadowOf( Looper.getMainLooper() ).idle();
		// If the call threw, get rethrows it wrapped in an ExecutionException.
		return task.get();
	}

	/** Hands the answer back through the activity, as Android does. */
	static void answer( Activity activity, IntentForResult asked, int... results )
	{
		// Results pair by index with the names in the asked intent, so they must follow its order.
		Intent answer = new Intent( asked.intent ).putExtra( EXTRA_REQUEST_PERMISSIONS_RESULTS, results );
		shadowOf( activity ).receiveResult( asked.intent, Activity.RESULT_OK, answer );
	}

	@Test
	public void checkTellsGrantedInOrder()
	{
		// Check gives one flag per name, in the input order.
		assertArrayEquals( new boolean[]{ true, false }, AndroidPermission.Check( new String[]{ CAMERA, AUDIO } ) );
	}

	@Test
	public void requestAsksUngrantedAndCompletesOnAnswer() throws Exception
	{
		// The id is 1 because setUp set the counter to 0.
		int request = onUnityThread( () -> AndroidPermission.Request( new String[]{ CAMERA, AUDIO } ) );
		assertEquals( 1, request );
		IntentForResult asked = shadowOf( activity ).getNextStartedActivityForResult();
		// Camera is already granted, so only audio reaches the dialog.
		assertArrayEquals( new String[]{ AUDIO }, asked.intent.getStringArrayExtra( EXTRA_REQUEST_PERMISSIONS_NAMES ) );
		assertFalse( AndroidPermission.IsComplete( request ) );
		answer( activity, asked, PERMISSION_GRANTED );
		assertTrue( AndroidPermission.IsComplete( request ) );
		assertTrue( AndroidPermission.IsTrueAll( request ) );
	}

	@Test
	public void requestOfGrantedGivesZero()
	{
		// When every name is already granted, Request asks nothing and returns 0, and id 0 reads
		// as complete and all true.
		assertEquals( 0, AndroidPermission.Request( new String[]{ CAMERA } ) );
		assertTrue( AndroidPermission.IsComplete( 0 ) );
		assertTrue( AndroidPermission.IsTrueAll( 0 ) );
	}

	@Test
	public void requestThatCannotAskGivesMinusOne()
	{
		// On Android's main thread the fragment can't attach before it asks.
		assertEquals( -1, AndroidPermission.Request( new String[]{ AUDIO } ) );
	}

	@Test
	public void openManageActivityShowsAppSettings()
	{
		AndroidPermission.OpenManageActivity();
		Intent started = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction() );
		// The data URI uses the package: scheme with the app's package name.
		assertEquals( "package:jp.norvirio.gudetamaS", started.getDataString() );
	}

	@Test
	public void requestIdsWrapAndOneDeniedIsNotTrueAll()
	{
		// Starting one below REQUEST_MAX, Setup returns REQUEST_MAX and then wraps to 1 instead of
		// going past the maximum.
		AndroidPermission.RequestStatus.count = AndroidPermission.REQUEST_MAX - 1;
		assertEquals( AndroidPermission.REQUEST_MAX, AndroidPermission.RequestStatus.Setup() );
		assertEquals( 1, AndroidPermission.RequestStatus.Setup() );
		// One denial out of two leaves the request complete but not all true.
		new AndroidPermission().onRequestPermissionsResult( 1, new String[]{ CAMERA, AUDIO }, new int[]{ PERMISSION_GRANTED, PERMISSION_DENIED } );
		assertTrue( AndroidPermission.IsComplete( 1 ) );
		assertFalse( AndroidPermission.IsTrueAll( 1 ) );
		// An answer with no names still does not count as all true.
		new AndroidPermission().onRequestPermissionsResult( 2, new String[0], new int[0] );
		assertFalse( AndroidPermission.IsTrueAll( 2 ) );
	}
}
