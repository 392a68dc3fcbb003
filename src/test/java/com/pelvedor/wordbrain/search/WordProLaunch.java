package com.pelvedor.wordbrain.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elnetix.core.multiplayer.CoreMultiplayerActivity;
import com.elnetix.core.multiplayer.ShadowCoreMultiplayerActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.sdkbox.plugin.SDKBox;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android launches the package's launcher activity, and the native side registers its
 * callbacks and signs in with the device's account. Each native call prints as a "native" line.
 * Run with: mvn -B -q test -Dtest=WordProLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class WordProLaunch {

    /** Launches the activity that the package's launch intent names, the stand-ins' state cleared. */
    @SuppressWarnings("unchecked")
    public static ActivityController<WordPro> launch() {
        // Static state survives between tests; cleared here so each launch starts empty and signed
        // out.
        SDKBox.calls.clear();
        Cocos2dxHelper.calls.clear();
        Games.Leaderboards.scores.clear();
        Games.Achievements.unlocked.clear();
        Games.Achievements.steps.clear();
        Games.RealTimeMultiplayer.configs.clear();
        Games.RealTimeMultiplayer.sent.clear();
        GoogleApiClient.deviceAccount = null;
        Context context = RuntimeEnvironment.getApplication();
        // Names the launcher activity from the manifest; with none the intent is null and this
        // fails.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs create, start, resume and visible; the cast is unchecked, so a launcher
            // that is not a WordPro fails only where it is used as one.
            return (ActivityController<WordPro>) Robolectric.buildActivity(launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void start() {
        launch();
        ShadowCoreMultiplayerActivity.registerCallbacks();
        GoogleApiClient.deviceAccount = new Player("g1001", "Ada");
        CoreMultiplayerActivity.signInGGS();
        // Runs tasks posted to the main looper so their native lines print too.
        shadowOf(getMainLooper()).idle();
    }
}
