/*
 * Holds the running call as one static instance, which start creates after the server accepts the
 * answer. getSharedState returns that instance, or the pre-answer state when no call runs, so
 * callers read one VoIPServiceState either way. Mute is kept only as a flag. The speaker setting
 * is read from and written to the system AudioManager directly, so changes made elsewhere show up
 * at once. hangUp reports the discard to CallServer and then calls end, which marks the call ended
 * and drops the shared instance. getRoundAvatarBitmap draws a colored disc with the caller's first
 * initial.
 */
package org.telegram.messenger.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.tgnet.CallServer;
import org.telegram.tgnet.TLRPC;

/**
 * The running call, from the answer until it ends.
 */
public class VoIPService implements VoIPServiceState {
	public static final int STATE_ESTABLISHED = 3;
	public static final int STATE_ENDED = 11;
	/**
	 * Indexed by user id, so a given user always gets the same color.
	 */
	private static final int[] AVATAR_COLORS = {0xFFE17076, 0xFF7BC862, 0xFF65AADD, 0xFFF2A55A};
	private static VoIPService sharedInstance;
	final long callId;
	private final AudioManager audioManager;
	/**
	 * A new call starts out as established, because an instance exists only after the server has
	 * accepted the answer.
	 */
	private int state = STATE_ESTABLISHED;
	private boolean micMute;

	private VoIPService(Context context, long callId) {
		this.callId = callId;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	static void start(Context context, long callId) {
		sharedInstance = new VoIPService(context, callId);
	}

	public static VoIPService getSharedInstance() {
		return sharedInstance;
	}

	public static VoIPServiceState getSharedState() {
		return sharedInstance != null ? sharedInstance : VoIPPreNotificationService.getState();
	}

	@Override
	public int getCallState() {
		return state;
	}

	public boolean isMicMute() {
		return micMute;
	}

	public void setMicMute(boolean mute, boolean hold, boolean send) {
		micMute = mute;
	}

	public boolean isSpeakerphoneOn() {
		return audioManager.isSpeakerphoneOn();
	}

	public void setSpeakerForCallUi(boolean speaker) {
		audioManager.setSpeakerphoneOn(speaker);
	}

	public void hangUp() {
		CallServer.discard(callId, 1);
		end();
	}

	void end() {
		state = STATE_ENDED;
		// The check keeps an instance that is ended late from clearing a newer call that start has
		// already installed.
		if (sharedInstance == this) {
			sharedInstance = null;
		}
	}

	public static Bitmap getRoundAvatarBitmap(Context context, int account, TLRPC.User user) {
		// The size is in device pixels: 132 dp is 264 px at density 2.0.
		int size = AndroidUtilities.dp(132);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// floorMod keeps the index within 0 to 3 even for negative ids: id 5 gives 1 and id -1
		// gives 3.
		paint.setColor(AVATAR_COLORS[Math.floorMod(user.id, AVATAR_COLORS.length)]);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		String name = ContactsController.formatName(user);
		if (!name.isEmpty()) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(size * 0.45f);
			paint.setTextAlign(Paint.Align.CENTER);
			// offsetByCodePoints takes the whole first code point, so a character stored as a
			// surrogate pair is not split in half.
			String initial = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
			// The ascent is negative and the descent positive, so subtracting half their sum moves
			// the baseline down until the glyphs are centered vertically on the disc.
			canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		}
		return bitmap;
	}
}
