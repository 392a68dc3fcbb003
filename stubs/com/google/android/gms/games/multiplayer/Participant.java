package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

/**
 * Stand-in for a player's place in a room: its participant id, the player and its status there.
 */
public class Participant {

    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;

    private final String participantId;
    private final Player player;
    private final int status;

    public Participant(String participantId, Player player, int status) {
        this.participantId = participantId;
        this.player = player;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getDisplayName() {
        // A null player throws here, unlike the real Participant.
        return player.getDisplayName();
    }

    public int getStatus() {
        return status;
    }
}
