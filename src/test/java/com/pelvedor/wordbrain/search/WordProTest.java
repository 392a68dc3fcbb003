/*
 * Tests WordPro, the package's launcher activity as found by WordProLaunch: window and audio
 * set-up, forwarding of lifecycle steps to SDKBox and Cocos2dxHelper, back press, the split of
 * activity results between purchases and multiplayer, the two exit paths, URL opening and
 * vibration. launch() empties the SDKBox and Cocos2dxHelper call lists first, so each list holds
 * only what this launch and the test's own steps produce.
 */
package com.pelvedor.wordbrain.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;

import com.elnetix.core.multiplayer.CoreMultiplayerActivity;
import com.elnetix.core.multiplayer.ShadowCoreMultiplayerActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.sdkbox.plugin.SDKBox;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.elnetix.core.multiplayer.ShadowCoreMultiplayerActivity.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordProTest {

    @Test
    public void launchSetsUpAndLifecycleReachesSdkBoxAndEngine() {
        ActivityController<WordPro> controller = WordProLaunch.launch();
        WordPro activity = controller.get();
        // Masked test of one bit, since the window carries other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // launch() clears deviceAccount and nothing calls signInGGS, so launching alone does not
        // sign in.
        assertFalse(CoreMultiplayerActivity.isSignedIn());
        // SDKBox sees init and both start steps, while the engine sees only onResume.
        assertEquals(Arrays.asList("init", "onStart", "onResume"), SDKBox.calls);
        assertEquals(Arrays.asList("onResume"), Cocos2dxHelper.calls);

        // Pausing and stopping reach SDKBox as both steps but reach the engine only as onPause.
        controller.pause().stop();
        assertEquals(Arrays.asList("init", "onStart", "onResume", "onPause", "onStop"), SDKBox.calls);
        assertEquals(Arrays.asList("onResume", "onPause"), Cocos2dxHelper.calls);
    }

    @Test
    public void backPressFinishes() {
        WordPro activity = WordProLaunch.launch().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseResultStopsAtWordProOthersReachCore() {
        WordPro activity = WordProLaunch.launch().get();
        // Registers, signs in and starts a quick match so that a waiting room request is pending
        // and its result can be fed back.
        ShadowCoreMultiplayerActivity.registerCallbacks();
        GoogleApiClient.deviceAccount = new Player("g1", "Ada");
        CoreMultiplayerActivity.signInGGS();
        CoreMultiplayerActivity.startQuickMatch(0);
        ShadowActivity shadow = shadowOf(activity);
        Intent waitingRoom = shadow.getNextStartedActivityForResult().intent;

        // A result whose data carries INAPP_PURCHASE_DATA is kept by WordPro as a purchase, even
        // under the waiting room's request, so multiplayer reports no leaving.
        shadow.receiveResult(waitingRoom, Activity.RESULT_CANCELED, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}"));
        assertNull(last("onLeftMatch"));
        // The same cancel without that extra reaches CoreMultiplayerActivity, where a cancelled
        // waiting room reports onLeftMatch.
        shadow.receiveResult(waitingRoom, Activity.RESULT_CANCELED, new Intent());
        assertNotNull(last("onLeftMatch"));
    }

    @Test
    public void confirmExitAsksFirst() {
        WordPro activity = WordProLaunch.launch().get();
        WordPro.confirmExit();
        // confirmExit posts the dialog to the main looper, so idling is needed before it exists.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog without ending the engine, finishing or killing
        // the process.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Cocos2dxHelper.calls.contains("end"));
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        WordPro.confirmExit();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEndedFinishedAndKilled(activity);
    }

    @Test
    public void exitEndsAtOnce() {
        WordPro activity = WordProLaunch.launch().get();
        // exit() acts synchronously: no looper idle is needed before the checks.
        WordPro.exit();
        assertEndedFinishedAndKilled(activity);
    }

    /**
     * Exiting means the engine got end, the activity is finishing and the process was killed.
     */
    private static void assertEndedFinishedAndKilled(WordPro activity) {
        assertTrue(Cocos2dxHelper.calls.contains("end"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void openUrlStartsView() {
        WordPro activity = WordProLaunch.launch().get();
        // openURL starts an ACTION_VIEW intent whose data is the parsed URL.
        WordPro.openURL("https://example.com/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
    }

    @Test
    public void vibrateBuzzesHalfASecond() {
        WordPro activity = WordProLaunch.launch().get();
        WordPro.vibrate();
        Vibrator vibrator = (Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate buzzes for 500 milliseconds.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }
}
