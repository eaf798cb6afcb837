/*
 * Tracks one ringing call in static fields that every caller shares. show caches the caller in the
 * account's MessagesController, records the call id, marks the call pending and launches
 * IncomingCallActivity with the account, call id, user id and video flag as extras. While the call
 * is pending, getState reports a waiting state, so VoIPService.getSharedState has something to
 * return before any call runs. Answering asks CallServer to accept the call, and only a successful
 * accept starts VoIPService.
 */
package org.telegram.messenger.voip;

import android.content.Context;
import android.content.Intent;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.CallServer;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.IncomingCallActivity;

/**
 * The incoming call before it is answered: kept from the server's announcement until it is answered,
 * declined, dropped or given up by the caller.
 */
public class VoIPPreNotificationService {
	public static final int STATE_WAITING_INCOMING = 15;
	private static long callId;
	private static boolean pending;

	public static void show(Context context, int account, long callId, TLRPC.User user, boolean video) {
		MessagesController.getInstance(account).putUser(user);
		VoIPPreNotificationService.callId = callId;
		pending = true;
		context.startActivity(new Intent(context, IncomingCallActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("account", account)
				.putExtra("call_id", callId)
				.putExtra("user_id", user.id)
				.putExtra("video", video));
	}

	static VoIPServiceState getState() {
		// The lambda serves as a VoIPServiceState. A null result means no call is ringing.
		return pending ? () -> STATE_WAITING_INCOMING : null;
	}

	public static boolean answerWithResult(Context context) {
		// The short-circuit skips the server when nothing is pending. If the server refuses, for
		// example because the call is no longer ringing, pending stays true and no VoIPService is
		// started.
		if (!pending || !CallServer.accept(callId)) {
			return false;
		}
		pending = false;
		VoIPService.start(context, callId);
		return true;
	}

	public static void decline(Context context, int reason) {
		if (pending) {
			CallServer.discard(callId, reason);
		}
		pending = false;
	}

	public static void dismiss(Context context, boolean byUser) {
		pending = false;
	}

	// The server tells that the caller has hung up.
	public static void onCallDiscarded(long id) {
		// Only a matching id clears pending, so a hang-up for an older call leaves a newer ringing
		// call in place.
		if (id == callId) {
			pending = false;
		}
		VoIPService service = VoIPService.getSharedInstance();
		if (service != null && service.callId == id) {
			service.end();
		}
	}
}
