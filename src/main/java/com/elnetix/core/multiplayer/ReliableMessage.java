package com.elnetix.core.multiplayer;

/**
 * A reliable message waiting for its delivery report, kept under its token so that it can be sent
 * again.
 */
public class ReliableMessage {

    int tokenId;
    String message;
    long sendTime;

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
