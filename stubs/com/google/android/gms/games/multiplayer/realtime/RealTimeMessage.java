package com.google.android.gms.games.multiplayer.realtime;

/**
 * Stand-in for a message that arrives from another participant.
 */
public class RealTimeMessage {

    private final String senderParticipantId;
    private final byte[] messageData;

    /**
     * Unlike the library's message, it carries no reliability flag.
     */
    public RealTimeMessage(String senderParticipantId, byte[] messageData) {
        this.senderParticipantId = senderParticipantId;
        this.messageData = messageData;
    }

    public String getSenderParticipantId() {
        return senderParticipantId;
    }

    public byte[] getMessageData() {
        return messageData;
    }
}
