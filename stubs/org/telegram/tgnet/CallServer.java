package org.telegram.tgnet;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.messenger.voip.VoIPPreNotificationService;

/**
 * Stand-in for the call server and the caller's side; not part of the app. It keeps calls by id,
 * rings the app, takes an answer only while the call rings, records each discard with its reason,
 * and lets the caller hang up before or during the call.
 */
public class CallServer {
	public static final int RINGING = 0;
	public static final int ACCEPTED = 1;
	public static final int DISCARDED = 2;

	public static class Call {
		public int state = RINGING;
		public int discardReason = -1;
	}

	private static final Map<Long, Call> calls = new ConcurrentHashMap<>();
	private static long lastId;

	// The caller dials: the server keeps the call and announces it to the app.
	public static synchronized long ring(Context app, int account, TLRPC.User caller, boolean video) {
		long id = ++lastId;
		calls.put(id, new Call());
		VoIPPreNotificationService.show(app, account, id, caller, video);
		return id;
	}

	public static Call get(long id) {
		return calls.get(id);
	}

	public static boolean accept(long id) {
		Call call = calls.get(id);
		if (call == null || call.state != RINGING) {
			return false;
		}
		call.state = ACCEPTED;
		return true;
	}

	public static void discard(long id, int reason) {
		Call call = calls.get(id);
		if (call != null) {
			call.state = DISCARDED;
			call.discardReason = reason;
		}
	}

	// The caller hangs up; the server tells the app.
	public static void hangUpByCaller(long id) {
		calls.get(id).state = DISCARDED;
		VoIPPreNotificationService.onCallDiscarded(id);
	}
}
