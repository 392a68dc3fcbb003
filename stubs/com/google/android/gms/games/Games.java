package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games services that the game calls. It does the device client's part: the
 * signed-in player, the intents of the screens it shows, and what it would send to the service
 * (scores, achievements), kept here where a test can read them. No server is reached.
 */
public final class Games {

    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";
    public static final String EXTRA_PLAYER_IDS = "player_ids";

    public static final Players Players = new Players();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Invitations Invitations = new Invitations();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Players {

        /** The device's account while the client is connected, else null. */
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? GoogleApiClient.deviceAccount : null;
        }

        public String getCurrentPlayerId(GoogleApiClient client) {
            return getCurrentPlayer(client).getPlayerId();
        }
    }

    public static final class Leaderboards {

        /** The last score submitted to each leaderboard. */
        public final Map<String, Long> scores = new HashMap<>();

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("games.SHOW_LEADERBOARDS");
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
        }

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
        }
    }

    public static final class Achievements {

        /**
         * Each unlock call is added, so an id unlocked twice shows twice; the service unlocks an
         * achievement once.
         */
        public final List<String> unlocked = new ArrayList<>();
        /** The steps added to each incremental achievement. */
        public final Map<String, Integer> steps = new HashMap<>();

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("games.SHOW_ACHIEVEMENTS");
        }

        public void unlock(GoogleApiClient client, String achievementId) {
            unlocked.add(achievementId);
        }

        public void increment(GoogleApiClient client, String achievementId, int numSteps) {
            // Steps add up without a cap, unlike the service, which stops at the achievement's
            // total.
            steps.merge(achievementId, numSteps, Integer::sum);
        }
    }

    public static final class Invitations {

        /** Where the service would deliver invitations; set on each connect. */
        public OnInvitationReceivedListener listener;

        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            this.listener = listener;
        }

        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            return new Intent("games.SHOW_INVITATIONS");
        }
    }
}
