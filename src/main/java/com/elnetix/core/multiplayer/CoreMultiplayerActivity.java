/*
 * Connects a Cocos2d-x game's native code to Google Play Games for sign-in, leaderboards,
 * achievements and real-time multiplayer rooms. Native code first calls registerCallbacks with one
 * long per event, and each Java event hands that same long back through a static native method, so
 * the native side can tell which handler to run. The static entry points all go through the single
 * `instance` that onCreate sets, and most of them post their work to the UI thread. Room callbacks
 * fill the shared room state (mRoomId, mParticipants, mMyId), which sendMessage reads. Reliable
 * messages are kept by token in reliableMessages until the send callback confirms them, and they
 * are sent again on certain failures.
 */
package com.elnetix.core.multiplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.plus.Plus;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The lint suppression covers the Integer-keyed HashMap in reliableMessages. The class implements
 * every connection, room and message listener itself, so `this` or `instance` is passed wherever
 * the Games API needs a listener.
 */
@SuppressLint("UseSparseArrays")
public class CoreMultiplayerActivity extends Cocos2dxActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, OnInvitationReceivedListener, RealTimeMessageReceivedListener,
		RealTimeMultiplayer.ReliableMessageSentCallback, RoomStatusUpdateListener, RoomUpdateListener {

	// private methods for internal
	private static native void onSignInSuccessed(long signInSuccessedCallback, String player);

	/**
	 * Every native method takes, as its first argument, the long stored for that event, followed
	 * by strings built from the Player, Match and UserInfo helpers' toString or by Gson.
	 */
	private static native void onSignInFailed(long signInFailedCallback);

	private static native void onConnectedToMatch(long connectedToRoomCallback, String player, String match);

	private static native void onLeftMatch(long leftRoomCallback, int statusCode, String roomId);

	private static native void onMatchConnected(long roomConnectedCallback, int statusCode, String match);

	private static native void onPlayerJoined(long peerJoinedCallback, String match, String player);

	private static native void onPlayerDeclined(long peerDeclinedCallback, String room, String playerIds);

	private static native void onPlayerInvitedToMatch(long peerInvitedToRoomCallback, String room, String playerIds);

	private static native void onPlayerLeft(long peerLeftCallback, String room, String playerIds);

	private static native void onMessageReceived(long messageReceivedCallback, byte[] message, String senderId);

	private static native void onRealTimeMessageSent(long realtimeMessageSentCallback, int statusCode, int tokenId, String recipientId);

	private static native void onShowCustomWaitingUI(long showCustomWaitingUICallback);

	private static native void onInvitationReceived(long invitationReceivedCallback, String invitationId, String inviterName);

	private static native void onStartMatchError(long startMatchErrorCallback, int statusCode, String error);

	/**
	 * These longs start at 0 (the Java default) until registerCallbacks runs. The natives are
	 * called with them anyway, so any event that fires earlier passes 0.
	 */
	long signInSuccessedCallback;
	long signInFailedCallback;
	long connectedToRoomCallback;
	long leftRoomCallback;
	long roomConnectedCallback;
	long showCustomWaitingUICallback;
	long peerDeclinedCallback;
	long peerInvitedToRoomCallback;
	long peerJoinedCallback;
	long peerLeftCallback;
	long messageReceivedCallback;
	long invitationReceivedCallback;
	long realtimeMessageSentCallback;
	long startMatchErrorCallback;

	/**
	 * Built in onCreate but not connected there. A connection starts only from signInGGS, from the
	 * RC_SIGN_IN result, or after a suspension.
	 */
	protected GoogleApiClient mGoogleApiClient;
	/**
	 * While true, onConnectionFailed returns at once, so a second resolution screen is not
	 * launched over one already showing. It is set from resolveConnectionFailure's return value
	 * and cleared when the RC_SIGN_IN result arrives.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Set by signInGGS so that a later connection failure still launches the resolution flow after
	 * the one automatic attempt has been used up.
	 */
	private boolean mSignInClicked = false;
	/**
	 * Lets the first connection failure start resolution without a user request. It is cleared on
	 * that first attempt, so later failures resolve only when mSignInClicked is set.
	 */
	private boolean mAutoStartSignInFlow = true;

	// global variable
	static CoreMultiplayerActivity instance;
	/**
	 * Static so the static popup helpers can reach it. dismissProcessingPopup nulls it after
	 * dismissing, so a repeated dismiss does nothing.
	 */
	private static Dialog processingDialog;

	// Request code (= arbitrary positive value) used to identify activities.
	final static String TAG = "2PXMob Core Multiplayer";
	/**
	 * These three codes, together with RC_SIGN_IN, are the request codes that onActivityResult
	 * handles.
	 */
	static final int RC_SELECT_PLAYERS = 10000;
	static final int RC_INVITATION_INBOX = 10001;
	static final int RC_WAITING_ROOM = 10002;

	/**
	 * Passed as the resolution request code to resolveConnectionFailure, so the sign-in result
	 * comes back into the RC_SIGN_IN branch of onActivityResult.
	 */
	private final static int RC_SIGN_IN = 9001;

	// Holds the configuration of the current room.
	int minOpponent, maxOpponent;

	/**
	 * startQuickMatch sets this to true, and the invite, select-players and inbox paths set it to
	 * false.
	 */
	private Boolean quickGameMode;
	/**
	 * Chooses between the system waiting-room Activity and the native custom waiting UI in
	 * onJoinedRoom and onRoomCreated. Those checks unbox it, so it must not be null when a room
	 * callback arrives.
	 */
	private Boolean isDefaultWaitingUI;

	/**
	 * The onActivityResult switch has no case for these three codes, so returning from those
	 * screens changes no state here.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 20000;
	private static final int REQUEST_LEADERBOARDS = 20001;
	private static final int REQUEST_LEADERBOARD = 20002;

	// Room ID where the currently active game is taking place; null if we're
	// not playing
	String mRoomId = null;

	// ArrayList of participants
	ArrayList<Participant> mParticipants = null;

	// My participant ID in the currently active game
	String mMyId = null;

	// If non-null, this is the id of the invitation we received via the
	// invitation listener
	String mIncomingInvitationId = null;

	/**
	 * Assigns the static `instance` that every static entry point dereferences, so onCreate must
	 * run before native code calls into this class. The defaults are exactly one opponent and the
	 * default waiting UI.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		minOpponent = 1;
		maxOpponent = 1;
		quickGameMode = false;
		isDefaultWaitingUI = true;

		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}

	static void showProcessingPopup() {
	}

	/**
	 * The dismiss is posted to the UI thread, so this may be called from any thread, including the
	 * binder threads of room callbacks.
	 */
	static void dismissProcessingPopup() {

		instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (processingDialog != null) {
					processingDialog.dismiss();
					processingDialog = null;
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		Bundle autoMatchCriteria;

		switch (requestCode) {
		// Selecting players produces a room from the chosen invitees plus any automatch slots. A
		// cancel from the picker returns without creating anything.
		case RC_SELECT_PLAYERS:
			dismissProcessingPopup();
			// we got the result from the "select players" UI -- ready to create
			// the room
			if (responseCode != Activity.RESULT_OK) {

				return;
			}

			quickGameMode = false;

			// get the invitee list
			final ArrayList<String> invitees = intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

			// get the automatch criteria
			autoMatchCriteria = null;
			// Both values default to 0 when the extra is absent, and criteria are attached only if
			// either is above 0. For example, 2 friends plus 1 automatch slot gives min=1 and
			// max=1, which becomes createAutoMatchCriteria(1, 1, 0), where the last argument is
			// the exclusive bit mask.
			int minAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
			int maxAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

			if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
			}

			// create the room
			RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
			rtmConfigBuilder.addPlayersToInvite(invitees);
			rtmConfigBuilder.setMessageReceivedListener(this);
			rtmConfigBuilder.setRoomStatusUpdateListener(this);
			if (autoMatchCriteria != null) {
				rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			}
			Games.RealTimeMultiplayer.create(mGoogleApiClient, rtmConfigBuilder.build());
			break;
		case RC_INVITATION_INBOX:
			dismissProcessingPopup();
			if (responseCode != Activity.RESULT_OK) {

				return;
			}

			quickGameMode = false;

			// The invitation chosen in the inbox comes back as a parcelable extra. Joining it is
			// answered by onJoinedRoom.
			Invitation inv = intent.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

			// accept invitation
			RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
			roomConfigBuilder.setInvitationIdToAccept(inv.getInvitationId()).setMessageReceivedListener(this)
					.setRoomStatusUpdateListener(this);
			Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfigBuilder.build());

			break;
		// RESULT_OK needs no action here because match start is reported to native code by
		// onRoomConnected. Cancel and left-room both leave the room and clear mRoomId at once,
		// before onLeftRoom clears it again.
		case RC_WAITING_ROOM:
			dismissProcessingPopup();
			if (responseCode == Activity.RESULT_OK) {

			} else if (responseCode == Activity.RESULT_CANCELED) {

				if (mRoomId != null) {
					Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
					mRoomId = null;
				}
			} else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
				// player wants to leave the room.
				if (mRoomId != null) {
					Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
					mRoomId = null;
				}
			}
			break;
		// Both flags are reset so that a later failure resolves only after an explicit signInGGS.
		// RESULT_OK reconnects, leading to onConnected. Any other result reports failure to native
		// code.
		case RC_SIGN_IN:

			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			if (responseCode == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				Toast.makeText(
						instance,
						"Failed to sign in Google Play Services. Please check your internet connection!",
						Toast.LENGTH_LONG).show();
				onSignInFailed(signInFailedCallback);
				return;
			}

			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		// Cancelling ends the Timer's background thread before the activity is torn down. A
		// cancelled Timer cannot schedule tasks again.
		timer.cancel();
		super.onDestroy();
	}

	//
	// API methods for internal
	//

	public static void showLeaderboards() {

		// If the player is not signed in, the screen is not shown and sign-in starts instead. The
		// caller must ask again after onSignInSuccessed arrives.
		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (isSignedIn()) {
					instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(instance.mGoogleApiClient),
							REQUEST_LEADERBOARDS);
				} else {
					signInGGS();
				}
			}
		});

	}

	public static void showLeaderboard(final String leaderboardId) {

		instance.runOnUiThread(new Runnable() {

			public void run() {

				if (isSignedIn()) {
					instance.startActivityForResult(
							Games.Leaderboards.getLeaderboardIntent(instance.mGoogleApiClient, leaderboardId),
							REQUEST_LEADERBOARD);
				} else {
					signInGGS();
				}
			}
		});

	}

	/**
	 * Unlike the show methods, score and achievement updates made while signed out are dropped
	 * without starting sign-in.
	 */
	public static void submitScore(final String leaderboardID, final long score) {

		instance.runOnUiThread(new Runnable() {

			public void run() {

				if (isSignedIn()) {
					Games.Leaderboards.submitScore(instance.mGoogleApiClient, leaderboardID, score);
				}
			}
		});

	}

	/**
	 * Like submitScore, this is dropped without notice when signed out.
	 */
	public static void unlockAchievement(final String achievementID) {

		instance.runOnUiThread(new Runnable() {

			public void run() {

				if (isSignedIn()) {
					Games.Achievements.unlock(instance.mGoogleApiClient, achievementID);
				}
			}
		});

	}

	/**
	 * numSteps is added to the achievement's current progress, and the call is dropped when signed
	 * out.
	 */
	public static void incrementAchievement(final String achievementID, final int numSteps) {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (isSignedIn()) {
					Games.Achievements.increment(instance.mGoogleApiClient, achievementID, numSteps);
				}
			}
		});

	}

	public static void showAchievements() {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (isSignedIn()) {

					instance.startActivityForResult(Games.Achievements.getAchievementsIntent(instance.mGoogleApiClient),
							REQUEST_ACHIEVEMENTS);
				} else {

					signInGGS();
				}
			}
		});

	}

	public static void clearAllScores() {

	}

	public static void clearAllAchievements() {

	}

	//
	// API methods for external
	//

	public static void invitePlayers(final String playerIds) {

		// This creates a room directly with the given invitees, without showing the player picker,
		// and without automatch criteria.
		showProcessingPopup();

		instance.runOnUiThread(new Runnable() {

			public void run() {
				instance.quickGameMode = false;
				// playerIds is comma-separated. For example, "a,b" becomes ["a","b"]. String.split
				// drops trailing empty tokens, so "a,b," also gives two IDs, while an empty string
				// gives one empty ID.
				final String[] ids = playerIds.split(",");
				ArrayList<String> invitees = new ArrayList<String>();
				for (int i = 0; i < ids.length; i++) {
					invitees.add(ids[i]);
				}
				RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(instance);
				rtmConfigBuilder.addPlayersToInvite(invitees);
				rtmConfigBuilder.setMessageReceivedListener(instance);
				rtmConfigBuilder.setRoomStatusUpdateListener(instance);
				Games.RealTimeMultiplayer.create(instance.mGoogleApiClient, rtmConfigBuilder.build());
			}
		});

	}

	/**
	 * Arguments are stored by position, and their order differs from the field order, so the
	 * native caller must pass them exactly in this parameter order. This must run after onCreate
	 * because it writes through `instance`.
	 */
	public static void registerCallbacks(long onSignInSuccessed, long onSignInFailed, long onConnectedToMatch,
			long onLeftMatch, long onMatchConnected, long onPlayerDeclined, long onPlayerInvitedToMatch, long onPlayerJoined,
			long onPlayerLeft, long onMessageReceived, long onShowCustomWaitingUI, long onInvitationReceived,
			long onRealTimeMessageSent, long onStartMatchError) {

		instance.signInSuccessedCallback = onSignInSuccessed;
		instance.signInFailedCallback = onSignInFailed;

		instance.connectedToRoomCallback = onConnectedToMatch;
		instance.leftRoomCallback = onLeftMatch;
		instance.roomConnectedCallback = onMatchConnected;
		instance.peerDeclinedCallback = onPlayerDeclined;
		instance.peerInvitedToRoomCallback = onPlayerInvitedToMatch;
		instance.peerJoinedCallback = onPlayerJoined;
		instance.peerLeftCallback = onPlayerLeft;
		instance.messageReceivedCallback = onMessageReceived;
		instance.showCustomWaitingUICallback = onShowCustomWaitingUI;
		instance.invitationReceivedCallback = onInvitationReceived;
		instance.realtimeMessageSentCallback = onRealTimeMessageSent;
		instance.startMatchErrorCallback = onStartMatchError;
	}

	/**
	 * minOpponent and maxOpponent feed the quick-match criteria and the bounds of the
	 * select-opponents screen. For example, configRoom(1, 3, true) gives quick matches of 1 to 3
	 * opponents with the native custom waiting UI.
	 */
	public static void configRoom(int minOpponent, int maxOpponent, boolean isCustomUI) {
		instance.minOpponent = minOpponent;
		instance.maxOpponent = maxOpponent;
		instance.isDefaultWaitingUI = !isCustomUI;
	}

	/**
	 * The variant is narrowed to int at setVariant, so values outside the int range wrap around.
	 */
	public static void startQuickMatch(final long variantId) {

		showProcessingPopup();
		instance.runOnUiThread(new Runnable() {

			public void run() {
				instance.quickGameMode = true;
				Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(instance.minOpponent, instance.maxOpponent, 0);
				RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(instance);
				rtmConfigBuilder.setMessageReceivedListener(instance);
				rtmConfigBuilder.setRoomStatusUpdateListener(instance);
				rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
				rtmConfigBuilder.setVariant((int)variantId);
				Games.RealTimeMultiplayer.create(instance.mGoogleApiClient, rtmConfigBuilder.build());
			}
		});

	}

	/**
	 * This shows the system opponent picker, bounded by configRoom's min and max. The picker's
	 * result arrives in the RC_SELECT_PLAYERS branch.
	 */
	public static void invitePlayers() {
		showProcessingPopup();
		instance.runOnUiThread(new Runnable() {

			public void run() {
				Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(instance.mGoogleApiClient, instance.minOpponent,
						instance.maxOpponent);
				instance.startActivityForResult(intent, RC_SELECT_PLAYERS);
			}
		});

	}

	/**
	 * This posts to the UI thread before joining. onConnected reuses it for an invitation in the
	 * connection hint even though it is already on the UI thread.
	 */
	public static void acceptInvitation(final String invId) {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				instance.acceptInviteToRoom(invId);
			}
		});
	}

	public static void sendMessage(final int type, final String message) {
		// Sending needs a room ID that is neither null nor empty, plus mParticipants, which
		// onJoinedRoom or onConnectedToRoom fill in. getBytes uses the platform default charset.
		if (instance.mRoomId != null && !instance.mRoomId.equals("")) {
			// send real time message to all participants:
			for (Participant p : instance.mParticipants) {
				// Only joined peers that are not this player are sent to, so invited or declined
				// participants are skipped.
				if (!p.getParticipantId().equals(instance.mMyId) && p.getStatus() == Participant.STATUS_JOINED) {
					// Type 0 sends unreliably, and any other value sends reliably. One send is
					// made per qualifying peer, so 3 joined peers cost 3 sends and, in the
					// reliable case, 3 tokens.
					if (type == 0) {
						Log.i("CORE_MULTIPLAYER", "SEND UNRELIABLE MESSAGE" + " - LENGHT" + message.getBytes().length
								+ " - DATA:" + message);
						Games.RealTimeMultiplayer.sendUnreliableMessage(instance.mGoogleApiClient, message.getBytes(),
								instance.mRoomId, p.getParticipantId());
					} else {
						// The returned token keys the stored copy so that onRealTimeMessageSent
						// can find it. The send time is read from timeCounter.
						int tokenId = Games.RealTimeMultiplayer.sendReliableMessage(instance.mGoogleApiClient, instance,
								message.getBytes(), instance.mRoomId, p.getParticipantId());

						// store reliable messages together with sent time:
						ReliableMessage msg = new ReliableMessage();
						msg.setTokenId(tokenId);
						msg.setData(message.getBytes());
						msg.setSendTime(instance.timeCounter);
						instance.reliableMessages.put(tokenId, msg);

						Log.i("CORE_MULTIPLAYER", "SEND RELIABLE MESSAGE" + " AT: " + instance.timeCounter + " - TOKEN: "
								+ tokenId + " - LENGHT" + message.getBytes().length + " - DATA:" + message);
					}

				}
			}

		}
	}

	/**
	 * This mirrors the String overload, but the bytes are sent and stored exactly as passed.
	 */
	public static void sendMessage(final int type, final byte[] message, final int length) {
		if (instance.mRoomId != null && !instance.mRoomId.equals("")) {
			// send real time message to all participants:
			for (Participant p : instance.mParticipants) {
				if (!p.getParticipantId().equals(instance.mMyId) && p.getStatus() == Participant.STATUS_JOINED) {
					if (type == 0) {

						Log.i("CORE_MULTIPLAYER", "SEND UNRELIABLE MESSAGE" + " - LENGHT" + message.length + " - DATA:"
								+ new String(message));
						Games.RealTimeMultiplayer.sendUnreliableMessage(instance.mGoogleApiClient, message, instance.mRoomId,
								p.getParticipantId());
					} else {
						int tokenId = Games.RealTimeMultiplayer.sendReliableMessage(instance.mGoogleApiClient, instance, message,
								instance.mRoomId, p.getParticipantId());

						// store reliable messages together with sent time:
						ReliableMessage msg = new ReliableMessage();
						msg.setTokenId(tokenId);
						msg.setData(message);
						msg.setSendTime(instance.timeCounter);
						instance.reliableMessages.put(tokenId, msg);

						Log.i("CORE_MULTIPLAYER", "SEND RELIABLE MESSAGE" + " AT: " + instance.timeCounter + " - TOKEN: "
								+ tokenId + " - LENGHT" + message.length + " - DATA:" + new String(message));
					}

				}
			}

		}
	}

	/**
	 * The chosen invitation comes back through the RC_INVITATION_INBOX branch, which joins it.
	 */
	public static void showInvitations() {

		showProcessingPopup();
		instance.runOnUiThread(new Runnable() {

			public void run() {
				Intent intent = Games.Invitations.getInvitationInboxIntent(instance.mGoogleApiClient);
				instance.startActivityForResult(intent, RC_INVITATION_INBOX);
			}
		});

	}

	/**
	 * mRoomId is not cleared here. It stays set until onLeftRoom runs, so sendMessage still works
	 * in the meantime.
	 */
	public static void leaveMatch() {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (instance.mRoomId != null) {
					Games.RealTimeMultiplayer.leave(instance.mGoogleApiClient, instance, instance.mRoomId);
				}
			}
		});
	}

	/**
	 * Setting mSignInClicked before connecting makes a resulting connection failure launch the
	 * resolution flow even after the automatic attempt is used up.
	 */
	public static void signInGGS() {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (!isSignedIn()) {
					// start the asynchronous sign in flow
					instance.mSignInClicked = true;
					instance.mGoogleApiClient.connect();
				}
			}
		});
	}

	/**
	 * Signs out of Games and then disconnects the client, so isSignedIn returns false afterwards.
	 */
	public static void signOutGGS() {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				if (isSignedIn()) {
					instance.mSignInClicked = false;

					Games.signOut(instance.mGoogleApiClient);
					instance.mGoogleApiClient.disconnect();
				}
			}
		});

	}

	/**
	 * Being signed in is treated as the same thing as the client being connected.
	 */
	public static boolean isSignedIn() {
		return instance.mGoogleApiClient.isConnected();
	}

	/**
	 * Returns true only when a resolution Activity was started, and its result then reaches
	 * onActivityResult under requestCode. If launching the intent fails, it reconnects and returns
	 * false. With no resolution available, it shows the fallback toast and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage) {

		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {

				client.connect();
			}
		} else {

			Toast.makeText(activity, fallbackErrorMessage, Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Called when a room connects and when one is left, so tokens from an earlier room are not
	 * resent into a new one.
	 */
	void resetReliableMessagesManager() {
		reliableMessages.clear();
		timeCounter = 0;
	}

	/**
	 * The message goes out under a new token and is stored again under that token. With no current
	 * room, nothing is sent, and since the caller has already removed the old entry, the message
	 * is no longer held.
	 */
	void resendReliableMessage(ReliableMessage msg, String recipientParticipantId) {
		if (mRoomId != null && !mRoomId.equals("")) {
			int tokenId = Games.RealTimeMultiplayer.sendReliableMessage(mGoogleApiClient, this, msg.getData(), mRoomId,
					recipientParticipantId);
			msg.setTokenId(tokenId);
			reliableMessages.put(tokenId, msg);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// A resolution screen is already in progress, so this failure is ignored until its result
		// arrives.
		if (mResolvingConnectionFailure) {

			return;
		}

		// if the sign-in button was clicked or if auto sign-in is enabled,
		// launch the sign-in flow
		if (mSignInClicked || mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = resolveConnectionFailure(this, mGoogleApiClient, result, RC_SIGN_IN,
					"Connection Error");

		}
	}

	// Called when the Google API client is connected.
	@Override
	public void onConnected(final Bundle connectionHint) {
		
		// The invitation listener can be registered only on a connected client, so that happens
		// here before sign-in success is reported.
		Games.Invitations.registerInvitationListener(mGoogleApiClient, this);
		
		instance.runOnUiThread(new Runnable() {

			public void run() {

				UserInfo player = new UserInfo();

				// For the sign-in result, the current player's display name and player ID go to
				// native code, with an empty email.
				player.setUser_name(Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName());
				player.setUser_id(Games.Players.getCurrentPlayer(mGoogleApiClient).getPlayerId());
				player.setEmail("");

				onSignInSuccessed(signInSuccessedCallback, player.toString());

				if (connectionHint != null) {

					// accept the invitation the game was started with
					Invitation inv = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);

					if (inv != null) {
						acceptInvitation(inv.getInvitationId());
					}

				}
			}
		});

	}

	// Called when the Google API client connection is suspended.
	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnection is started immediately, and onConnected runs again on success, which
		// repeats the sign-in callback.
		mGoogleApiClient.connect();
	}

	@Override
	public void onJoinedRoom(final int statusCode, final Room room) {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				// A failed join shows only a toast, with no native callback, unlike a failed room
				// creation.
				if (statusCode != GamesStatusCodes.STATUS_OK) {

					Toast.makeText(instance,
							"Cannot join the match. Please check your internet connection and try again!", Toast.LENGTH_LONG)
							.show();

				} else {
					// Room ID, participant list and this device's participant ID are all stored
					// before the waiting UI, so sendMessage can work from here on.
					mRoomId = room.getRoomId();
					mParticipants = room.getParticipants();
					mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));

					if (isDefaultWaitingUI) {
						showWaitingRoom(room);
					} else {
						dismissProcessingPopup();
						onShowCustomWaitingUI(showCustomWaitingUICallback);
					}

				}
			}
		});
	}

	@Override
	public void onRoomCreated(final int statusCode, final Room room) {

		instance.runOnUiThread(new Runnable() {

			public void run() {
				// A failed creation shows a toast and reports the status code and text through
				// onStartMatchError.
				if (statusCode != GamesStatusCodes.STATUS_OK) {
					Toast.makeText(instance,
							"Cannot start multiplayer game. Please check your internet connection and try again!",
							Toast.LENGTH_LONG).show();

					onStartMatchError(startMatchErrorCallback, statusCode,
							"Cannot start multiplayer game. Please check your internet connection and try again!");
				} else {
					// Only the room ID is stored here. Participants and mMyId are filled later by
					// onConnectedToRoom.
					mRoomId = room.getRoomId();

					// show the waiting room UI
					if (isDefaultWaitingUI) {
						showWaitingRoom(room);
					} else {
						dismissProcessingPopup();
						onShowCustomWaitingUI(showCustomWaitingUICallback);
					}

				}
			}
		});

	}

	@Override
	public void onConnectedToRoom(final Room room) {

		instance.runOnUiThread(new Runnable() {

			public void run() {

				// Refreshes all room state. The Player record describes this device (its display
				// name and participant ID), and the Match lists the joined opponents.
				mRoomId = room.getRoomId();
				mParticipants = room.getParticipants();
				mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));

				com.elnetix.core.multiplayer.Player player = new com.elnetix.core.multiplayer.Player();
				player.setPlayer_name(Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName());
				player.setPlayer_id(mMyId);

				onConnectedToMatch(connectedToRoomCallback, player.toString(), parseRoomData(room));
			}
		});

	}

	@Override
	public void onRoomConnected(final int statusCode, final Room room) {

		// Called on the callback thread; dismissProcessingPopup posts its own work to the UI
		// thread.
		dismissProcessingPopup();

		instance.runOnUiThread(new Runnable() {

			public void run() {

				// reset reliable messages manager
				instance.resetReliableMessagesManager();

				if (statusCode != GamesStatusCodes.STATUS_OK) {
					Toast.makeText(instance,
							"Cannot start multiplayer game. Please check your internet connection and try again!",
							Toast.LENGTH_LONG).show();

				} else {
					if (room != null) {
						mParticipants = room.getParticipants();
					}

					// Native code learns that the match can begin here, with the joined opponents
					// built by parseRoomData.
					onMatchConnected(roomConnectedCallback, statusCode, parseRoomData(room));

				}
			}
		});

	}

	@Override
	public void onLeftRoom(final int statusCode, final String roomId) {
		Log.i("CORE_MULTIPLAYER", "LEFT ROOM");
		instance.runOnUiThread(new Runnable() {

			public void run() {

				// reset reliable messages manager
				instance.resetReliableMessagesManager();

				// Native code is told first, then mRoomId is cleared, which stops sendMessage from
				// sending any further.
				onLeftMatch(leftRoomCallback, statusCode, roomId);

				mRoomId = null;
			}
		});

	}

	@Override
	public void onPeerDeclined(final Room room, final List<String> participantIds) {

		// Runs on the callback thread, unlike peers connected and peer left, which post to the UI
		// thread.
		if (room != null) {
			mParticipants = room.getParticipants();
		}

		Gson gson = new Gson();
		// Gson writes the list as a JSON array of strings, for example ["p1","p2"].
		String json = gson.toJson(participantIds);

		onPlayerDeclined(peerDeclinedCallback, parseRoomData(room), json);
	}

	@Override
	public void onPeerInvitedToRoom(final Room room, final List<String> participantIds) {

		if (room != null) {
			mParticipants = room.getParticipants();
		}

		Gson gson = new Gson();
		String json = gson.toJson(participantIds);

		onPlayerInvitedToMatch(peerInvitedToRoomCallback, parseRoomData(room), json);
	}

	@Override
	public void onPeerJoined(final Room room, final List<String> participantIds) {
		// Only logs. Native code hears about joiners from onPeersConnected instead.
		Log.i("CORE_MULTIPLAYER", "PEER JOIN");

	}

	@Override
	public void onPeersConnected(final Room room, final List<String> participantIds) {

		instance.runOnUiThread(new Runnable() {

			public void run() {

				// Participants are refreshed before parseRoomData, so a newly connected peer with
				// joined status appears in the match data.
				if (room != null) {
					mParticipants = room.getParticipants();
				}

				Gson gson = new Gson();
				String json = gson.toJson(participantIds);

				onPlayerJoined(peerJoinedCallback, parseRoomData(room), json);
			}
		});

	}

	@Override
	public void onPeersDisconnected(final Room room, final List<String> participantIds) {
		Log.i("CORE_MULTIPLAYER", "PEERS DISCONNECTED");

	}

	@Override
	public void onPeerLeft(final Room room, final List<String> participantIds) {
		Log.i("CORE_MULTIPLAYER", "PEERS LEFT");

		instance.runOnUiThread(new Runnable() {

			public void run() {

				// The list is refreshed so that sendMessage stops targeting peers who are no
				// longer joined.
				if (room != null) {
					mParticipants = room.getParticipants();
				}

				Gson gson = new Gson();
				String json = gson.toJson(participantIds);

				onPlayerLeft(peerLeftCallback, parseRoomData(room), json);
			}
		});

	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		Log.i("CORE_MULTIPLAYER", "Realtime message received: " + message.getSenderParticipantId());

		// Forwarded on the listener's own thread, with the raw bytes and the sender's participant
		// ID.
		onMessageReceived(messageReceivedCallback, message.getMessageData(), message.getSenderParticipantId());
	}

	@Override
	public void onDisconnectedFromRoom(final Room room) {
		Log.i("CORE_MULTIPLAYER", "DISCONNECTED FROM ROOM");

	}

	@Override
	public void onRoomAutoMatching(final Room room) {
		Log.i("CORE_MULTIPLAYER", "ROOM AUTO MATCHING");
	}

	@Override
	public void onRoomConnecting(final Room room) {
		Log.i("CORE_MULTIPLAYER", "ROOM CONNECTING");
	}

	@Override
	public void onP2PConnected(String participantId) {

	}

	@Override
	public void onP2PDisconnected(String participantId) {

	}

	@Override
	public void onInvitationReceived(final Invitation invitation) {

		// Invitations arriving while a room is set are ignored, and native code is not notified.
		if (mRoomId == null || mRoomId.isEmpty()) {
			instance.runOnUiThread(new Runnable() {

				public void run() {
					// The ID is kept so that onInvitationRemoved can recognise a withdrawn
					// invitation.
					mIncomingInvitationId = invitation.getInvitationId();

					String message = invitation.getInviter().getDisplayName()
							+ " is inviting you to play an online match. Would you like to join?";

					onInvitationReceived(invitationReceivedCallback, mIncomingInvitationId, message);
				}
			});
		}

	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		dismissProcessingPopup();
		// Only a matching ID is cleared, so the removal of some other invitation leaves the stored
		// one in place.
		if (mIncomingInvitationId != null && mIncomingInvitationId.equals(invitationId)) {
			mIncomingInvitationId = null;
		}
	}

	void showWaitingRoom(Room room) {
		// This value is the waiting room's minimum number of participants to start, so the
		// built-in screen waits for all participants rather than a smaller count.
		final int MIN_PLAYERS = Integer.MAX_VALUE;
		Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mGoogleApiClient, room, MIN_PLAYERS);

		// show waiting room UI
		instance.startActivityForResult(i, RC_WAITING_ROOM);
	}

	private static String parseRoomData(Room room) {
		// Lists only participants with joined status other than this device. For example, a room
		// with me, A joined and B invited yields a Match containing only A.
		Match match = new Match();

		// mMyId is filled lazily because room callbacks can arrive before onJoinedRoom or
		// onConnectedToRoom has set it.
		if (instance.mMyId == null) {
			instance.mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(instance.mGoogleApiClient));
		}

		for (Participant p : room.getParticipants()) {
			if (p.getStatus() == Participant.STATUS_JOINED && !p.getParticipantId().equals(instance.mMyId)) {
				com.elnetix.core.multiplayer.Player opponent = new com.elnetix.core.multiplayer.Player();
				opponent.setPlayer_id(p.getParticipantId());
				opponent.setPlayer_name(p.getDisplayName());

				match.addPlayer(opponent);
			}
		}

		return match.toString();
	}

	void acceptInviteToRoom(String invId) {
		showProcessingPopup();
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
		roomConfigBuilder.setInvitationIdToAccept(invId).setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this);

		// Keeps the screen on for the match that follows. The join result arrives in onJoinedRoom.
		instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfigBuilder.build());
	}

	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {

		// reliable message sent
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			Log.i("CORE_MULTIPLAYER", "REALTIME MESSAGE SENT OK" + " - TOKEN: " + tokenId);

			reliableMessages.remove(tokenId);

			onRealTimeMessageSent(realtimeMessageSentCallback, statusCode, tokenId, recipientParticipantId);
		} else if (statusCode == 7001) {
			// message could not be sent
			Log.i("CORE_MULTIPLAYER", "REALTIME MESSAGE SENT FAILED DUE TO NETWORK");

			// resend:
			ReliableMessage msg = reliableMessages.get(tokenId);
			// A failed reliable send is sent again, as the same bytes and only to the recipient
			// that failed, under a new token; the old token is removed first.
			if (msg != null) {
				reliableMessages.remove(tokenId);
				resendReliableMessage(msg, recipientParticipantId);
			}

		} else if (statusCode == GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED) {
			Log.i("CORE_MULTIPLAYER", "REALTIME MESSAGE SENT FAILED DUE TO ROOM NOT JOINED");
			// resend:
			ReliableMessage msg = reliableMessages.get(tokenId);
			// Handled the same way as status 7001: the entry under the old token is dropped and
			// the message is resent to the same recipient.
			if (msg != null) {
				reliableMessages.remove(tokenId);
				resendReliableMessage(msg, recipientParticipantId);
			}

		}

	}

	/*************************************************************************/
	/* RELIABLE MESSAGE MANAGER */
	/*************************************************************************/
	long timeCounter;
	/**
	 * Created with the activity and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Keyed by the token that sendReliableMessage returns. An entry lives from the send until an
	 * OK callback removes it, or until it is moved to a new token by a resend.
	 */
	Map<Integer, ReliableMessage> reliableMessages = new HashMap<Integer, ReliableMessage>();

	/**
	 * Sets the same field that configRoom derives from isCustomUI. Passing null would fail when a
	 * room callback unboxes it.
	 */
	public void setDefaultWaitingUI(Boolean value) {
		this.isDefaultWaitingUI = value;
	}
}
