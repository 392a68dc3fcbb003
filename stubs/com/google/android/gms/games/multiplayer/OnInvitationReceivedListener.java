package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for the Play Games listener of invitations from other players.
 */
public interface OnInvitationReceivedListener {

    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
