package com.elnetix.core.multiplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Stand-in for the game's native side: each native method of CoreMultiplayerActivity is recorded
 * here in order, as its name followed by its arguments, and printed as one line. It extends
 * ShadowActivity, the shadow that it takes the place of for this activity.
 */
@Implements(CoreMultiplayerActivity.class)
public class ShadowCoreMultiplayerActivity extends ShadowActivity {

    /** The native methods in registerCallbacks' order: the handle of the i-th is i + 1. */
    private static final List<String> CALLBACKS = Arrays.asList("onSignInSuccessed", "onSignInFailed",
            "onConnectedToMatch", "onLeftMatch", "onMatchConnected", "onPlayerDeclined", "onPlayerInvitedToMatch",
            "onPlayerJoined", "onPlayerLeft", "onMessageReceived", "onShowCustomWaitingUI", "onInvitationReceived",
            "onRealTimeMessageSent", "onStartMatchError");

    /**
     * Each entry is the method name, its handle as a Long, then its arguments; only reset() and
     * tests clear it.
     */
    public static final List<List<Object>> calls = new ArrayList<>();

    /** Hands the native side's handles in, as it does first. */
    public static void registerCallbacks() {
        // Handles 1 to 14 in CALLBACKS order, which last() checks against.
        CoreMultiplayerActivity.registerCallbacks(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
    }

    /**
     * The arguments after the handle of the last native call of that name, or null when there was
     * none; the handle must be the one registered for that name.
     */
    public static List<Object> last(String name) {
        // Newest first, so the latest call of that name wins.
        for (int i = calls.size() - 1; i >= 0; i--) {
            List<Object> call = calls.get(i);
            if (call.get(0).equals(name)) {
                // 1L, not 1: the handle is recorded as a boxed Long, and a Long never equals an
                // Integer.
                assertEquals(name, CALLBACKS.indexOf(name) + 1L, call.get(1));
                // A view of the recorded call, not a copy.
                return call.subList(2, call.size());
            }
        }
        return null;
    }

    private static void record(Object... call) {
        calls.add(Arrays.asList(call));
        // Cloned so the printed text never replaces the byte arrays kept in calls.
        Object[] shown = call.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] instanceof byte[]) {
                // Decoded with the platform charset, so bytes that are not text print garbled.
                shown[i] = new String((byte[]) shown[i]);
            }
        }
        System.out.println("native " + Arrays.toString(shown));
    }

    /**
     * Robolectric runs this between tests, so no test sees another's calls.
     */
    @Resetter
    public static void reset() {
        calls.clear();
    }

    /**
     * Each native method records its call instead of reaching native code.
     */
    @Implementation
    protected static void onSignInSuccessed(long callback, String player) {
        record("onSignInSuccessed", callback, player);
    }

    @Implementation
    protected static void onSignInFailed(long callback) {
        record("onSignInFailed", callback);
    }

    @Implementation
    protected static void onConnectedToMatch(long callback, String player, String match) {
        record("onConnectedToMatch", callback, player, match);
    }

    @Implementation
    protected static void onLeftMatch(long callback, int statusCode, String roomId) {
        record("onLeftMatch", callback, statusCode, roomId);
    }

    @Implementation
    protected static void onMatchConnected(long callback, int statusCode, String match) {
        record("onMatchConnected", callback, statusCode, match);
    }

    @Implementation
    protected static void onPlayerJoined(long callback, String match, String player) {
        record("onPlayerJoined", callback, match, player);
    }

    @Implementation
    protected static void onPlayerDeclined(long callback, String room, String playerIds) {
        record("onPlayerDeclined", callback, room, playerIds);
    }

    @Implementation
    protected static void onPlayerInvitedToMatch(long callback, String room, String playerIds) {
        record("onPlayerInvitedToMatch", callback, room, playerIds);
    }

    @Implementation
    protected static void onPlayerLeft(long callback, String room, String playerIds) {
        record("onPlayerLeft", callback, room, playerIds);
    }

    @Implementation
    protected static void onMessageReceived(long callback, byte[] message, String senderId) {
        record("onMessageReceived", callback, message, senderId);
    }

    @Implementation
    protected static void onRealTimeMessageSent(long callback, int statusCode, int tokenId, String recipientId) {
        record("onRealTimeMessageSent", callback, statusCode, tokenId, recipientId);
    }

    @Implementation
    protected static void onShowCustomWaitingUI(long callback) {
        record("onShowCustomWaitingUI", callback);
    }

    @Implementation
    protected static void onInvitationReceived(long callback, String invitationId, String inviterName) {
        record("onInvitationReceived", callback, invitationId, inviterName);
    }

    @Implementation
    protected static void onStartMatchError(long callback, int statusCode, String error) {
        record("onStartMatchError", callback, statusCode, error);
    }
}
