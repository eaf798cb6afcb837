/*
 * Drives IncomingCallActivity under Robolectric from the ring to the end of the call. Each test
 * rings through CallServer, opens the page from the Intent that show started, and finds views by
 * their exact visible text. Taps go to the nearest clickable ancestor of a label. Timers are
 * advanced by idling the main looper. The tests check the server's call records and the static
 * VoIPService and VoIPPreNotificationService state, which persists between tests, so any running
 * call is hung up after each one.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.voip.VoIPPreNotificationService;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.CallServer;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<IncomingCallActivity> controller;
	private long callId;

	@After
	public void endCall() {
		if (VoIPService.getSharedInstance() != null) {
			VoIPService.getSharedInstance().hangUp();
		}
	}

	private static TLRPC.User user(long id, String first, String last) {
		TLRPC.User user = new TLRPC.User();
		user.id = id;
		user.first_name = first;
		user.last_name = last;
		return user;
	}

	private Intent ring(long userId, String first, boolean video) {
		// show launches the page on the application context, so the Intent is taken from
		// Robolectric's queue of started activities. The id is kept for assertions against the
		// server's records.
		callId = CallServer.ring(app, 0, user(userId, first, "Lovelace"), video);
		return shadowOf(app).getNextStartedActivity();
	}

	private IncomingCallActivity open(Intent intent) {
		// setup runs the activity through create, start and resume, so the views exist once this
		// returns.
		controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
		return controller.get();
	}

	private IncomingCallActivity answered() {
		IncomingCallActivity activity = open(ring(1, "Ada", false));
		tap("接听");
		// Idling one second lets the connected-state timer post its first update.
		idle(1000);
		return activity;
	}

	private static void idle(long millis) {
		// Runs every task posted to the main looper whose time falls within the window, and
		// advances the clock by that amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private TextView find(View view, String text) {
		// Hidden views never match, so a label that exists but is not shown counts as absent. The
		// depth-first search returns the first match.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private TextView find(String text) {
		return find(controller.get().getWindow().getDecorView(), text);
	}

	private void tap(String text) {
		View view = find(text);
		// If the text is not found, view is null and the test fails with an exception.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private ImageView avatar() {
		// This assumes the avatar is the first child of the page's root layout.
		return (ImageView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void showsCallerOverLockScreen() {
		IncomingCallActivity activity = open(ring(1, "Ada", true));
		assertNotNull(find("Ada Lovelace"));
		assertNotNull(find("视频来电"));
		assertNotNull(find("挂断"));
		assertNotNull(find("接听"));
		assertNull(find("静音"));
		assertTrue(avatar().getDrawable() instanceof BitmapDrawable);
		assertTrue(shadowOf(activity).getShowWhenLocked());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void unknownCallerShowsPlaceholder() {
		// Id 404 was never put in MessagesController, so the lookup finds no user and the page is
		// expected to show a placeholder title and no avatar image.
		open(ring(1, "Ada", false).putExtra("user_id", 404L));
		assertNotNull(find("来电"));
		assertNotNull(find("语音来电"));
		assertNull(avatar().getDrawable());
	}

	@Test
	public void newIntentShowsNewCaller() {
		open(ring(1, "Ada", false));
		// ring also replaces the pending call id, and the same activity receives the second
		// Intent.
		controller.newIntent(ring(2, "Grace", false));
		assertNotNull(find("Grace Lovelace"));
	}

	@Test
	public void answerConnectsAndCountsUp() {
		open(ring(1, "Ada", false));
		tap("接听");
		assertNotNull(find("接通中…"));
		assertNotNull(find("正在接听…"));
		assertEquals(CallServer.ACCEPTED, CallServer.get(callId).state);
		assertNotNull(VoIPService.getSharedInstance());
		// The timer reads 00:00 at one second and 00:02 at three seconds, so counting starts about
		// one second after the tap.
		idle(1000);
		assertNotNull(find("通话中 00:00"));
		idle(2000);
		assertNotNull(find("通话中 00:02"));
		assertNull(find("接通中…"));
		assertNotNull(find("静音"));
		assertNotNull(find("免提"));
		assertNotNull(find("解锁后可查看完整通话界面"));
	}

	@Test
	public void answerWithNothingPendingRetriesThenAsksAgain() {
		open(ring(1, "Ada", false));
		// Clearing pending makes every answer attempt fail. The page is expected to keep retrying
		// for 6 × 700 = 4200 ms: at 4100 ms it still shows the answering label, and at 4200 ms it
		// asks for another tap.
		VoIPPreNotificationService.dismiss(app, false);
		tap("接听");
		idle(6 * 700 - 100);
		assertNotNull(find("正在接听…"));
		idle(100);
		assertNotNull(find("接听未成功，请再点一次"));
		assertNotNull(find("接听"));
	}

	@Test
	public void declineDiscardsCallAndCloses() {
		IncomingCallActivity activity = open(ring(1, "Ada", false));
		tap("挂断");
		// Declining is expected to reach the server with reason 1 and close the page.
		assertEquals(1, CallServer.get(callId).discardReason);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void muteTogglesMicrophone() {
		answered();
		tap("静音");
		assertTrue(VoIPService.getSharedInstance().isMicMute());
		// The muted label is expected in the color 0xFF10B981.
		assertEquals(0xFF10B981, find("已静音").getCurrentTextColor());
		tap("已静音");
		assertFalse(VoIPService.getSharedInstance().isMicMute());
	}

	@Test
	public void speakerFollowsAudioManager() {
		answered();
		AudioManager audio = app.getSystemService(AudioManager.class);
		tap("免提");
		assertTrue(audio.isSpeakerphoneOn());
		tap("免提开");
		assertFalse(audio.isSpeakerphoneOn());
		// This changes the speaker outside the page, and the label is expected to follow within
		// two seconds.
		audio.setSpeakerphoneOn(true);
		idle(2000);
		assertNotNull(find("免提开"));
	}

	@Test
	public void backInCallHangsUpAndCloses() {
		IncomingCallActivity activity = answered();
		activity.onBackPressed();
		assertEquals(CallServer.DISCARDED, CallServer.get(callId).state);
		assertNull(VoIPService.getSharedInstance());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callerHangingUpClosesPage() {
		IncomingCallActivity ringing = open(ring(1, "Ada", false));
		idle(1000);
		// The caller hangs up while the call rings. onCallDiscarded clears pending, and the page
		// is expected to close within a second.
		CallServer.hangUpByCaller(callId);
		idle(1000);
		assertTrue(ringing.isFinishing());

		IncomingCallActivity connected = answered();
		// The same hang-up during a call ends the running VoIPService, and the connected page must
		// close as well.
		CallServer.hangUpByCaller(callId);
		idle(1000);
		assertTrue(connected.isFinishing());
	}

	@Test
	public void unansweredCallIsDismissedAfterAMinute() {
		IncomingCallActivity activity = open(ring(1, "Ada", false));
		// The page survives 59 seconds of ringing and closes at 60. After that neither a pending
		// call nor a running one remains.
		idle(59_000);
		assertFalse(activity.isFinishing());
		idle(1000);
		assertTrue(activity.isFinishing());
		assertNull(VoIPService.getSharedState());
	}

	@Test
	public void pageClosesWhenACallIsRunning() {
		Intent intent = ring(1, "Ada", false);
		// The call is answered before the page opens, so the page is expected to finish at once
		// when a call is already running.
		VoIPPreNotificationService.answerWithResult(app);
		assertTrue(open(intent).isFinishing());
	}

	@Test
	public void formatNameTakesWhicheverPartsExist() {
		// Covers each combination of a present or null first and last name, including both null,
		// which gives an empty string.
		assertEquals("Ada Lovelace", ContactsController.formatName(user(1, "Ada", "Lovelace")));
		assertEquals("Ada", ContactsController.formatName(user(1, "Ada", null)));
		assertEquals("Lovelace", ContactsController.formatName(user(1, null, "Lovelace")));
		assertEquals("", ContactsController.formatName(user(1, null, null)));
	}
}
