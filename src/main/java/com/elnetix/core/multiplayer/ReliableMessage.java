package com.elnetix.core.multiplayer;

/**
 * A reliable message waiting for its delivery report, kept under its token so that it can be sent
 * again.
 */
public class ReliableMessage {

    /**
     * Each reliable send to one recipient gets its own token, so one message is kept per
     * recipient.
     */
    int tokenId;
    byte[] data;
    long sendTime;

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
