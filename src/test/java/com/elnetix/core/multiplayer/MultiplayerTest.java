/*
 * Tests real-time multiplayer on an activity that is already signed in: quick match and
 * invitations create RoomConfigs, the room and peer listener methods report to the native side,
 * messages are sent plainly or reliably with resends, and leaving clears the room. Tests call the
 * activity's listener methods directly to play the other players' part. Results are read from the
 * configs and sent lists in Games.RealTimeMultiplayer and from native calls through last. The
 * @Before method launches, registers callbacks and signs in, so each test starts with no room.
 */
package com.elnetix.core.multiplayer;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer.Sent;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.pelvedor.wordbrain.search.WordProLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnetix.core.multiplayer.ShadowCoreMultiplayerActivity.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real-time multiplayer jobs, signed in as Ada; other players' doings arrive through the listeners. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    /**
     * The signed-in player himself; the native side gets him separately and never among the other
     * players.
     */
    static final Participant ADA = new Participant("p_g1", AccountTest.ADA, Participant.STATUS_JOINED);
    static final Participant BOB = new Participant("p_g2", new Player("g2", "Bob"), Participant.STATUS_JOINED);
    static final Participant CY = new Participant("p_g3", new Player("g3", "Cy"), Participant.STATUS_JOINED);
    /**
     * Only invited, not joined, so he is left out of player lists and gets no messages.
     */
    static final Participant DEE = new Participant("p_g4", new Player("g4", "Dee"), Participant.STATUS_INVITED);
    /**
     * The other joined players in room order; it leaves out the signed-in player p_g1 and the
     * merely invited p_g4.
     */
    static final String BOB_AND_CY = "{\"players\":[{\"player_id\":\"p_g2\",\"player_name\":\"Bob\"},"
            + "{\"player_id\":\"p_g3\",\"player_name\":\"Cy\"}]}";

    CoreMultiplayerActivity activity;
    ShadowActivity shadow;
    /**
     * These alias the static lists. launch() empties them with clear() rather than replacing them,
     * so the aliases stay valid across tests.
     */
    List<RoomConfig> configs = Games.RealTimeMultiplayer.configs;
    List<Sent> sent = Games.RealTimeMultiplayer.sent;

    @Before
    public void signIn() {
        activity = WordProLaunch.launch().get();
        shadow = shadowOf(activity);
        ShadowCoreMultiplayerActivity.registerCallbacks();
        // Set before signInGGS so that connect() succeeds at once and every test starts signed in.
        GoogleApiClient.deviceAccount = AccountTest.ADA;
        CoreMultiplayerActivity.signInGGS();
    }

    /** A room that Ada, Bob and Cy have joined and Dee is only invited to. */
    Room connectedRoom() {
        Room room = new Room("r1", ADA, BOB, CY, DEE);
        // Entering the room is what lets sendMessage reach peers; before this, messages are
        // dropped.
        activity.onConnectedToRoom(room);
        return room;
    }

    @Test
    public void quickMatchCreatesAutoMatchRoomThenWaits() {
        // configRoom takes the auto-match minimum, maximum and whether the custom waiting UI is
        // used. startQuickMatch's argument becomes the config's variant, here 5.
        CoreMultiplayerActivity.configRoom(1, 3, false);
        CoreMultiplayerActivity.startQuickMatch(5);
        RoomConfig config = configs.get(0);
        assertEquals(1, config.getAutoMatchCriteria().getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS));
        assertEquals(3, config.getAutoMatchCriteria().getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
        assertEquals(5, config.getVariant());
        assertEquals("games.SHOW_WAITING_ROOM", shadow.getNextStartedActivityForResult().intent.getAction());

        CoreMultiplayerActivity.configRoom(1, 3, true);
        CoreMultiplayerActivity.startQuickMatch(5);
        // With the custom UI chosen, no waiting room screen opens; the native side is told to show
        // its own, with no arguments.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(Arrays.asList(), last("onShowCustomWaitingUI"));
        // This switches back to the built-in waiting room even though configRoom asked for the
        // custom one.
        activity.setDefaultWaitingUI(true);
        CoreMultiplayerActivity.startQuickMatch(5);
        assertEquals("games.SHOW_WAITING_ROOM", shadow.getNextStartedActivityForResult().intent.getAction());

        // A room created with the non-OK status 6 gives the toast and onStartMatchError, carrying
        // that status and the same text.
        activity.onRoomCreated(6, null);
        String error = "Cannot start multiplayer game. Please check your internet connection and try again!";
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(6, error), last("onStartMatchError"));
    }

    @Test
    public void invitePlayersByIds() {
        // The comma-separated string is split into invitee ids a and b.
        CoreMultiplayerActivity.invitePlayers("a,b");
        assertEquals(Arrays.asList("a", "b"), configs.get(0).getInvitedPlayerIds());
    }

    @Test
    public void invitePlayersByPicker() {
        CoreMultiplayerActivity.invitePlayers();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("games.SHOW_SELECT_OPPONENTS", picker.getAction());
        // Cancelling the picker creates no room config.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(configs.isEmpty());

        // On RESULT_OK the picked ids become invitees, and the picker's min and max extras become
        // the auto-match criteria, so the max reads 2.
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList("g2")))
                        .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1)
                        .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 2));
        assertEquals(Arrays.asList("g2"), configs.get(0).getInvitedPlayerIds());
        assertEquals(2, configs.get(0).getAutoMatchCriteria().getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
    }

    @Test
    public void invitationInboxJoinsPickedInvitation() {
        CoreMultiplayerActivity.showInvitations();
        Intent inbox = shadow.getNextStartedActivityForResult().intent;
        assertEquals("games.SHOW_INVITATIONS", inbox.getAction());
        // Picking an invitation in the inbox joins it by its id.
        shadow.receiveResult(inbox, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv2", BOB)));
        assertEquals("inv2", configs.get(0).getInvitationId());
    }

    @Test
    public void incomingInvitationOnlyWhileNoRoom() {
        // An invitation arriving through the registered listener reaches the native side with its
        // id and a prompt built from the inviter's display name.
        Games.Invitations.listener.onInvitationReceived(new Invitation("inv3", BOB));
        assertEquals(Arrays.asList("inv3", "Bob is inviting you to play an online match. Would you like to join?"),
                last("onInvitationReceived"));
        // Only a removal matching the held id clears it; "other" leaves inv3 in place.
        activity.onInvitationRemoved("other");
        assertEquals("inv3", activity.mIncomingInvitationId);
        activity.onInvitationRemoved("inv3");
        assertNull(activity.mIncomingInvitationId);

        CoreMultiplayerActivity.acceptInvitation("inv4");
        assertEquals("inv4", configs.get(0).getInvitationId());
        // Cleared so that last can only find a report made after this point.
        ShadowCoreMultiplayerActivity.calls.clear();
        // After acceptInvitation has started joining a room, further invitations are not passed
        // on.
        activity.onInvitationReceived(new Invitation("inv5", BOB));
        assertNull(last("onInvitationReceived"));
    }

    @Test
    public void joinedAndConnectedRoomReachNative() {
        // A successful join stores the room id and opens the built-in waiting room.
        activity.onJoinedRoom(GamesStatusCodes.STATUS_OK, new Room("r1", ADA, BOB));
        assertEquals("r1", activity.mRoomId);
        assertEquals("games.SHOW_WAITING_ROOM", shadow.getNextStartedActivityForResult().intent.getAction());
        activity.onJoinedRoom(6, null);
        assertEquals("Cannot join the match. Please check your internet connection and try again!",
                ShadowToast.getTextOfLatestToast());

        connectedRoom();
        // The first argument is the signed-in player's own JSON, the second the other joined
        // players.
        assertEquals(Arrays.asList("{\"player_id\":\"p_g1\",\"player_name\":\"Ada\"}", BOB_AND_CY),
                last("onConnectedToMatch"));
        activity.onRoomConnected(GamesStatusCodes.STATUS_OK, new Room("r1", ADA, BOB, CY, DEE));
        // Status 0 is STATUS_OK; the participant list is filtered the same way as on connecting.
        assertEquals(Arrays.asList(0, BOB_AND_CY), last("onMatchConnected"));
    }

    @Test
    public void peerUpdatesReachNative() {
        Room room = connectedRoom();
        List<String> ids = Arrays.asList("p_g4");
        // All four peer events pass the room's other joined players, then the affected ids as a
        // JSON array.
        activity.onPeerDeclined(room, ids);
        activity.onPeerInvitedToRoom(room, ids);
        activity.onPeersConnected(room, ids);
        activity.onPeerLeft(room, ids);
        for (String callback : Arrays.asList("onPlayerDeclined", "onPlayerInvitedToMatch", "onPlayerJoined", "onPlayerLeft")) {
            assertEquals(callback, Arrays.asList(BOB_AND_CY, "[\"p_g4\"]"), last(callback));
        }
    }

    @Test
    public void messagesGoToJoinedPeersOnly() {
        // No room yet, so nothing is sent.
        CoreMultiplayerActivity.sendMessage(0, "lost");
        assertTrue(sent.isEmpty());

        connectedRoom();
        // Mode 0 sends unreliably and mode 1 reliably, each to Bob and then Cy. That gives indices
        // 0 and 1 unreliable, 2 and 3 reliable, with even indices going to p_g2.
        CoreMultiplayerActivity.sendMessage(0, "hi");
        // The trailing 4 is the number of bytes of "move" to send.
        CoreMultiplayerActivity.sendMessage(1, "move".getBytes(), 4);
        assertEquals(4, sent.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("r1", sent.get(i).roomId());
            assertEquals(i >= 2, sent.get(i).reliable());
            assertEquals(i % 2 == 0 ? "p_g2" : "p_g3", sent.get(i).recipientId());
        }
        assertArrayEquals("move".getBytes(), sent.get(3).data());
        // Each reliable send gets its own token, one per recipient.
        assertNotEquals(sent.get(2).token(), sent.get(3).token());
        // One ReliableMessage is kept per reliable send awaiting its report: two here, one each
        // for Bob and Cy.
        assertEquals(2, activity.reliableMessages.size());
    }

    @Test
    public void deliveryReportsForgetOrResend() {
        connectedRoom();
        // Sends to Bob at index 0 and Cy at index 1.
        CoreMultiplayerActivity.sendMessage(1, "move");
        int toBob = sent.get(0).token();
        // An OK report is passed to native as status, token and recipient, and its kept message is
        // forgotten.
        activity.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, toBob, "p_g2");
        assertEquals(Arrays.asList(0, toBob, "p_g2"), last("onRealTimeMessageSent"));
        // A failure report for a token already forgotten resends nothing, so the count stays at 2.
        activity.onRealTimeMessageSent(7001, toBob, "p_g2");
        assertEquals(2, sent.size());

        // A failure status resends the kept message to the same recipient, which adds index 2.
        activity.onRealTimeMessageSent(7001, sent.get(1).token(), "p_g3");
        assertEquals(3, sent.size());
        // Not being in the room also counts as a failure to resend. The resend at index 2 is
        // itself kept under its new token, so reporting on that token resends again.
        activity.onRealTimeMessageSent(GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED, sent.get(2).token(), "p_g3");
        assertEquals(4, sent.size());
        assertEquals("p_g3", sent.get(3).recipientId());
        assertArrayEquals("move".getBytes(), sent.get(3).data());
        // Each resend takes a fresh token, larger than the one before it.
        assertTrue(sent.get(3).token() > sent.get(2).token());

        // 0xff is not valid UTF-8, so this checks that the resent bytes come back unchanged and
        // are not passed through a String.
        byte[] notText = {(byte) 0xff, 0x01};
        CoreMultiplayerActivity.sendMessage(1, notText, 2);
        // The two sends went to indices 4 (Bob) and 5 (Cy); failing Cy's resends at index 6.
        activity.onRealTimeMessageSent(7001, sent.get(5).token(), "p_g3");
        assertEquals(7, sent.size());
        assertArrayEquals(notText, sent.get(6).data());
    }

    @Test
    public void messageReceivedReachesNative() {
        // Received bytes and the sender's participant id are passed on unchanged.
        activity.onRealTimeMessageReceived(new RealTimeMessage("p_g2", "word".getBytes()));
        List<Object> received = last("onMessageReceived");
        assertArrayEquals("word".getBytes(), (byte[]) received.get(0));
        assertEquals("p_g2", received.get(1));
    }

    @Test
    public void leavingClearsRoom() {
        connectedRoom();
        // Leaving reports status 0 with the room id, then clears the room so later sends are
        // dropped.
        CoreMultiplayerActivity.leaveMatch();
        assertEquals(Arrays.asList(0, "r1"), last("onLeftMatch"));
        CoreMultiplayerActivity.sendMessage(0, "gone");
        assertTrue(sent.isEmpty());

        // Closing the waiting room by cancelling or by leaving the room both report onLeftMatch
        // with STATUS_OK; calls are cleared each round so last sees only that round.
        for (int result : new int[] {Activity.RESULT_CANCELED, GamesActivityResultCodes.RESULT_LEFT_ROOM}) {
            ShadowCoreMultiplayerActivity.calls.clear();
            CoreMultiplayerActivity.startQuickMatch(0);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, null);
            assertEquals(GamesStatusCodes.STATUS_OK, last("onLeftMatch").get(0));
        }
    }
}
