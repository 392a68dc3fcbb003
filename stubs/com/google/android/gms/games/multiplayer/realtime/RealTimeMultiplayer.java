package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games real-time multiplayer, doing the device client's part: it answers this
 * player's own room operations (created, joined, left) and keeps each room config and each message
 * sent where a test can read them. What other players cause is delivered by the caller.
 */
public class RealTimeMultiplayer {

    /** One message handed to the service; token is 0 for an unreliable one. */
    public record Sent(boolean reliable, int token, byte[] data, String roomId, String recipientId) {
    }

    public final List<RoomConfig> configs = new ArrayList<>();
    public final List<Sent> sent = new ArrayList<>();
    private int lastRoom;
    private int lastToken;

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    /** Creates a room that this player has joined and the config's players are invited to. */
    public void create(GoogleApiClient client, RoomConfig config) {
        Room room = newRoom(client, config);
        for (String playerId : config.getInvitedPlayerIds()) {
            room.getParticipants().add(new Participant("p_" + playerId, new Player(playerId, playerId),
                    Participant.STATUS_INVITED));
        }
        // The listener runs before create returns, where the service answers later.
        config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, room);
    }

    /** Joins the room of the config's invitation. */
    public void join(GoogleApiClient client, RoomConfig config) {
        config.getRoomUpdateListener().onJoinedRoom(GamesStatusCodes.STATUS_OK, newRoom(client, config));
    }

    public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
    }

    public void sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
            String recipientParticipantId) {
        sent.add(new Sent(false, 0, messageData, roomId, recipientParticipantId));
    }

    /** Returns the message's fresh token, under which its delivery is reported. */
    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
            String roomId, String recipientParticipantId) {
        // The callback is never called here, so no delivery is reported; the service reports each
        // token's status to it.
        sent.add(new Sent(true, ++lastToken, messageData, roomId, recipientParticipantId));
        return lastToken;
    }

    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent("games.SHOW_WAITING_ROOM").putExtra("room_id", room.getRoomId());
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("games.SHOW_SELECT_OPPONENTS");
    }

    private Room newRoom(GoogleApiClient client, RoomConfig config) {
        configs.add(config);
        Player me = Games.Players.getCurrentPlayer(client);
        return new Room("room" + ++lastRoom, new Participant("p_" + me.getPlayerId(), me, Participant.STATUS_JOINED));
    }
}
