package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

/**
 * Stand-in for Google Play services' client, doing the device's part of sign-in: connect() signs
 * in the device's account, or fails with the sign-in screen as resolution when the device has
 * none. No server is reached.
 */
public class GoogleApiClient {

    /** The sign-in screen that a failed connection opens. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    /** The device's Play Games account, set by the start and the tests; null when it has none. */
    public static Player deviceAccount;

    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    /**
     * Calls back inside connect(); the real client connects asynchronously, calling back later.
     */
    public void connect() {
        if (deviceAccount == null) {
            connectionFailedListener.onConnectionFailed(new ConnectionResult(new Intent(ACTION_SIGN_IN)));
            return;
        }
        connected = true;
        connectionCallbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public Builder addApi(String api) {
            // Ignored here; the real builder adds the API.
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
