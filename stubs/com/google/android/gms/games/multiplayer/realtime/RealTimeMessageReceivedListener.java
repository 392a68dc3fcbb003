package com.google.android.gms.games.multiplayer.realtime;

/**
 * Stand-in for the Play Games listener of arriving real-time messages.
 */
public interface RealTimeMessageReceivedListener {

    void onRealTimeMessageReceived(RealTimeMessage message);
}
