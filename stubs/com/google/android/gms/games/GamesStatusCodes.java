package com.google.android.gms.games;

/**
 * Stand-in for the Play Games status codes that the game compares.
 */
public final class GamesStatusCodes {

    public static final int STATUS_OK = 0;
    public static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;
}
