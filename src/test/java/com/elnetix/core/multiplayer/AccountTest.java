/*
 * Tests sign-in, sign-out, leaderboards and achievements by calling CoreMultiplayerActivity's
 * static entry points on a freshly launched WordPro. Each test then checks three things: the
 * native callbacks recorded through last, the screens started for result, and the static records
 * kept in Games and GoogleApiClient. launch() clears those records and leaves deviceAccount null.
 * A test must therefore set deviceAccount before signInGGS for the connection to succeed at once,
 * and call registerCallbacks after launch so every recorded handle matches the one last expects.
 */
package com.elnetix.core.multiplayer;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.pelvedor.wordbrain.search.WordPro;
import com.pelvedor.wordbrain.search.WordProLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static com.elnetix.core.multiplayer.ShadowCoreMultiplayerActivity.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games account jobs, as the native side calls them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Shared signed-in player; MultiplayerTest builds its own joined participant from this same
     * Player.
     */
    static final Player ADA = new Player("g1", "Ada");

    WordPro activity;
    ShadowActivity shadow;

    @Before
    public void launch() {
        // launch() resets deviceAccount to null, so until a test sets it, connecting fails and the
        // sign-in screen is the resolution.
        activity = WordProLaunch.launch().get();
        shadow = shadowOf(activity);
        // Must follow launch and come before any native call: last asserts each recorded handle
        // equals the name's position plus one, as handed in here.
        ShadowCoreMultiplayerActivity.registerCallbacks();
    }

    @Test
    public void signInGivesUserJsonAndJoinsHintedInvitation() {
        // With an account present, connect() calls onConnected synchronously, so signInGGS reports
        // success before it returns.
        GoogleApiClient.deviceAccount = ADA;
        CoreMultiplayerActivity.signInGGS();
        // The email key is present with an empty string; Gson leaves out null fields by default,
        // so the activity must set email to "" rather than leave it unset.
        assertEquals(Arrays.asList("{\"user_id\":\"g1\",\"user_name\":\"Ada\",\"email\":\"\"}"), last("onSignInSuccessed"));
        assertTrue(CoreMultiplayerActivity.isSignedIn());

        // A connection hint carrying EXTRA_INVITATION is joined straight away, giving a room
        // config whose invitation id is inv1.
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_INVITATION,
                new Invitation("inv1", new Participant("p_g2", new Player("g2", "Bob"), Participant.STATUS_JOINED)));
        activity.onConnected(hint);
        assertEquals("inv1", Games.RealTimeMultiplayer.configs.get(0).getInvitationId());
    }

    @Test
    public void signInFailureOpensSignInScreenOrToasts() {
        // A ConnectionResult built with a null intent has no resolution, so only the toast
        // appears: no screen opens and onSignInFailed is not reported.
        activity.onConnectionFailed(new ConnectionResult(null));
        assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(last("onSignInFailed"));

        // deviceAccount is still null, so connect() fails with the ACTION_SIGN_IN intent as
        // resolution, and that intent is opened for result.
        CoreMultiplayerActivity.signInGGS();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // Cancelling the sign-in screen gives the toast and onSignInFailed, which has no arguments
        // after its handle, hence the empty list.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to sign in Google Play Services. Please check your internet connection!",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), last("onSignInFailed"));

        CoreMultiplayerActivity.signInGGS();
        // The account is set only after signInGGS has already failed. The reconnect that follows
        // the RESULT_OK result then succeeds.
        GoogleApiClient.deviceAccount = ADA;
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(CoreMultiplayerActivity.isSignedIn());
    }

    @Test
    public void signOut() {
        GoogleApiClient.deviceAccount = ADA;
        CoreMultiplayerActivity.signInGGS();
        CoreMultiplayerActivity.signOutGGS();
        assertFalse(CoreMultiplayerActivity.isSignedIn());
    }

    @Test
    public void leaderboardsNeedSignIn() {
        // signInGGS is not called here, so each gated call below starts sign-in instead of doing
        // its job. Because an account exists, that sign-in succeeds at once.
        GoogleApiClient.deviceAccount = ADA;
        CoreMultiplayerActivity.submitScore("lb1", 7);
        CoreMultiplayerActivity.showLeaderboards();
        // The score of 7 and the screen request are dropped rather than queued; only the sign-in
        // they set off is recorded.
        assertTrue(Games.Leaderboards.scores.isEmpty());
        assertNull(shadow.getNextStartedActivityForResult());
        assertNotNull(last("onSignInSuccessed"));

        CoreMultiplayerActivity.showLeaderboards();
        assertEquals("games.SHOW_LEADERBOARDS", shadow.getNextStartedActivityForResult().intent.getAction());
        CoreMultiplayerActivity.showLeaderboard("lb1");
        // showLeaderboard passes its id as the leaderboard_id extra of the started intent.
        assertEquals("lb1", shadow.getNextStartedActivityForResult().intent.getStringExtra("leaderboard_id"));
        CoreMultiplayerActivity.submitScore("lb1", 42);
        // Only 42 is stored, kept as a Long; the earlier 7 from before sign-in never arrived.
        assertEquals(Long.valueOf(42), Games.Leaderboards.scores.get("lb1"));
    }

    @Test
    public void achievementsNeedSignIn() {
        GoogleApiClient.deviceAccount = ADA;
        // As with leaderboards, these three calls only start sign-in, so neither the unlocked list
        // nor the steps map receives anything yet.
        CoreMultiplayerActivity.unlockAchievement("a1");
        CoreMultiplayerActivity.incrementAchievement("a2", 3);
        CoreMultiplayerActivity.showAchievements();
        assertTrue(Games.Achievements.unlocked.isEmpty());
        assertTrue(Games.Achievements.steps.isEmpty());
        assertNull(shadow.getNextStartedActivityForResult());
        assertNotNull(last("onSignInSuccessed"));

        CoreMultiplayerActivity.showAchievements();
        assertEquals("games.SHOW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
        CoreMultiplayerActivity.unlockAchievement("a1");
        CoreMultiplayerActivity.incrementAchievement("a2", 3);
        assertEquals(Arrays.asList("a1"), Games.Achievements.unlocked);
        // Once signed in, the increment is stored as a step count of 3 under a2.
        assertEquals(Integer.valueOf(3), Games.Achievements.steps.get("a2"));
    }
}
