package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VoIPPreNotificationService;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.messenger.voip.VoIPServiceState;
import org.telegram.tgnet.TLRPC;

/**
 * 来电全屏页：深色背景，底部为「静音 / 挂断 / 接听 / 免提」圆形按钮，控件均由代码创建。
 */
public class IncomingCallActivity extends Activity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	@SuppressWarnings("unused")
	private int accountId = UserConfig.selectedAccount;
	@SuppressWarnings("unused")
	private long callId;
	private TLRPC.User user;
	@SuppressWarnings("unused")
	private boolean isVideo;
	private boolean finished;
	private boolean answering;
	private boolean inCall;
	private boolean callSeen;
	private int answerAttempts;
	private int callDurationSeconds;
	private TextView nameText;
	private TextView statusText;
	private TextView hintText;
	private TextView muteText;
	private TextView speakerText;
	private TextView answerText;

	private View answerButton;
	private View hangupButton;
	private View muteButton;
	private View speakerButton;

	private final Runnable timeoutTask = () -> dismissIncoming();

	private final Runnable answerRetryTask = new Runnable() {
		@Override
		public void run() {
			retryAnswer();
		}
	};

	private final Runnable callTimerTask = new Runnable() {
		@Override
		public void run() {
			if (finished || !inCall) {
				return;
			}
			if (statusText != null) {
				int min = callDurationSeconds / 60;
				int sec = callDurationSeconds % 60;
				statusText.setText(String.format(Locale.US, "通话中 %02d:%02d", min, sec));
			}
			callDurationSeconds++;
			handler.postDelayed(this, 1000);
		}
	};

	private final Runnable deviceStatePollTask = new Runnable() {
		@Override
		public void run() {
			if (finished || !inCall) {
				return;
			}
			VoIPService service = VoIPService.getSharedInstance();
			if (service != null) {
				boolean mute = false;
				boolean speaker = false;
				try {
					mute = service.isMicMute();
				} catch (Throwable ignore) {
				}
				try {
					speaker = service.isSpeakerphoneOn();
				} catch (Throwable ignore) {
				}
				updateMuteUi(mute);
				updateSpeakerUi(speaker);
			}
			handler.postDelayed(this, 2000);
		}
	};

	private final Runnable callStateTask = new Runnable() {
		@Override
		public void run() {
			if (finished) {
				return;
			}
			VoIPServiceState state = VoIPService.getSharedState();
			if (state != null) {
				callSeen = true;
				int callState = state.getCallState();
				// States 13-16 keep waiting; 1, 2, 3, 5 and 12 switch to the connected view; any other state closes the page.
				if (callState != VoIPPreNotificationService.STATE_WAITING_INCOMING && callState != 16 && callState != 13 && callState != 14) {
					if (callState != 12 && callState != VoIPService.STATE_ESTABLISHED && callState != 5 && callState != 1 && callState != 2) {
						finishCall();
						return;
					}
					if (!inCall) {
						showConnectedState();
					}
				}
			} else if (callSeen) {
				finishCall();
				return;
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= 27) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		} else {
			//noinspection deprecation
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		readCallIntent(getIntent());
		buildIncomingView();
		handler.postDelayed(callStateTask, 1000);
		// Dismiss the incoming screen if the call is not answered within a minute.
		handler.postDelayed(timeoutTask, 60_000L);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			readCallIntent(intent);
			if (nameText != null) {
				String name = user != null ? ContactsController.formatName(user) : "";
				if (TextUtils.isEmpty(name)) {
					name = "来电";
				}
				nameText.setText(name);
			}
		}
	}

	@Override
	public void onBackPressed() {
		declineOrHangUp();
	}

	private void readCallIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		accountId = intent.getIntExtra("account", UserConfig.selectedAccount);
		callId = intent.getLongExtra("call_id", 0);
		long userId = intent.getLongExtra("user_id", 0);
		isVideo = intent.getBooleanExtra("video", false);
		user = MessagesController.getInstance(accountId).getUser(userId);
	}

	private void buildIncomingView() {
		VoIPServiceState state = VoIPService.getSharedState();
		if (VoIPService.getSharedInstance() != null
				&& state != null
				&& state.getCallState() != VoIPPreNotificationService.STATE_WAITING_INCOMING
				&& state.getCallState() != 16
				&& state.getCallState() != 13
				&& state.getCallState() != 14) {
			finishCall();
			return;
		}
		String name = user != null ? ContactsController.formatName(user) : "";
		if (TextUtils.isEmpty(name)) {
			name = "来电";
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(0xFF0B1512);
		root.setClickable(true);
		root.setFocusable(true);
		root.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(96), AndroidUtilities.dp(16), AndroidUtilities.dp(40));
		setContentView(root);

		ImageView avatar = new ImageView(this);
		Bitmap bitmap = user != null ? VoIPService.getRoundAvatarBitmap(this, accountId, user) : null;
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
		} else {
			GradientDrawable avatarBg = new GradientDrawable();
			avatarBg.setShape(GradientDrawable.OVAL);
			avatarBg.setColor(0xFF23332E);
			avatar.setBackground(avatarBg);
		}
		LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(AndroidUtilities.dp(132), AndroidUtilities.dp(132));
		root.addView(avatar, avatarLp);

		nameText = new TextView(this);
		nameText.setText(name);
		nameText.setTextColor(0xFFFFFFFF);
		nameText.setTextSize(30);
		nameText.setTypeface(Typeface.DEFAULT_BOLD);
		nameText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nameLp.topMargin = AndroidUtilities.dp(24);
		root.addView(nameText, nameLp);

		statusText = new TextView(this);
		statusText.setText(isVideo ? "视频来电" : "语音来电");
		statusText.setTextColor(0xFF9FB3AC);
		statusText.setTextSize(17);
		statusText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		statusLp.topMargin = AndroidUtilities.dp(10);
		root.addView(statusText, statusLp);

		View spacer = new View(this);
		root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

		LinearLayout actions = new LinearLayout(this);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		actions.setGravity(Gravity.CENTER);
		actions.setWeightSum(3f);
		root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		muteButton = createTextButton(
				"静音",
				0xFF1F2C28,
				v -> onMuteClick(v)
		);
		muteButton.setVisibility(View.GONE);
		muteText = findCircleLabel(muteButton);
		actions.addView(muteButton, createButtonLayoutParams());

		hangupButton = createIconButton(
				"挂断",
				0xFFE5484D,
				false,
				v -> onHangupClick(v)
		);
		actions.addView(hangupButton, createButtonLayoutParams());

		answerButton = createIconButton(
				"接听",
				0xFF10B981,
				true,
				v -> onAnswerClick(v)
		);
		answerText = findCaptionLabel(answerButton);
		actions.addView(answerButton, createButtonLayoutParams());

		speakerButton = createTextButton(
				"免提",
				0xFF1F2C28,
				v -> onSpeakerClick(v)
		);
		speakerButton.setVisibility(View.GONE);
		speakerText = findCircleLabel(speakerButton);
		actions.addView(speakerButton, createButtonLayoutParams());

		hintText = new TextView(this);
		hintText.setText("解锁后可查看完整通话界面");
		hintText.setTextColor(0xFF6E817B);
		hintText.setTextSize(13);
		hintText.setGravity(Gravity.CENTER);
		hintText.setVisibility(View.GONE);
		LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hintLp.topMargin = AndroidUtilities.dp(24);
		root.addView(hintText, hintLp);
	}

	private LinearLayout.LayoutParams createButtonLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, AndroidUtilities.dp(170), 1f);
		lp.leftMargin = AndroidUtilities.dp(4);
		lp.rightMargin = AndroidUtilities.dp(4);
		return lp;
	}

	private LinearLayout createTextButton(String text, int bgColor, View.OnClickListener listener) {
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER);
		column.setOnClickListener(listener);
		setupTouchFeedback(column);

		FrameLayout circle = new FrameLayout(this);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(bgColor);
		circle.setBackground(shape);

		TextView label = new TextView(this);
		label.setText(text);
		label.setTextColor(0xFFFFFFFF);
		label.setTextSize(16);
		label.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(AndroidUtilities.dp(78), AndroidUtilities.dp(78));
		labelLp.gravity = Gravity.CENTER;
		circle.addView(label, labelLp);
		column.addView(circle, new LinearLayout.LayoutParams(AndroidUtilities.dp(78), AndroidUtilities.dp(78)));

		return column;
	}

	private LinearLayout createIconButton(String text, int bgColor, boolean isAnswer, View.OnClickListener listener) {
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER);
		column.setOnClickListener(listener);
		setupTouchFeedback(column);

		FrameLayout circle = new FrameLayout(this);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(bgColor);
		circle.setBackground(shape);

		ImageView icon = new ImageView(this);
		icon.setImageResource(isAnswer ? R.drawable.ic_call : R.drawable.ic_call_end_white_24dp);
		FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(AndroidUtilities.dp(36), AndroidUtilities.dp(36));
		iconLp.gravity = Gravity.CENTER;
		circle.addView(icon, iconLp);
		column.addView(circle, new LinearLayout.LayoutParams(AndroidUtilities.dp(78), AndroidUtilities.dp(78)));

		TextView caption = new TextView(this);
		caption.setText(text);
		caption.setTextColor(0xFFFFFFFF);
		caption.setTextSize(15);
		caption.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		capLp.topMargin = AndroidUtilities.dp(10);
		capLp.gravity = Gravity.CENTER_HORIZONTAL;
		column.addView(caption, capLp);
		return column;
	}

	private void setupTouchFeedback(View v) {
		v.setClickable(true);
		v.setFocusable(true);
		v.setOnTouchListener((view, event) -> onPressScaleTouch(view, event));
	}

	private static boolean onPressScaleTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start();
				v.setAlpha(0.7f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.animate().scaleX(1f).scaleY(1f).setDuration(110).start();
				v.setAlpha(1f);
				break;
		}
		return false;
	}

	private TextView findCircleLabel(View container) {
		try {
			FrameLayout circle = (FrameLayout) ((LinearLayout) container).getChildAt(0);
			return (TextView) circle.getChildAt(0);
		} catch (Throwable ignore) {
			return null;
		}
	}

	private TextView findCaptionLabel(View container) {
		try {
			return (TextView) ((LinearLayout) container).getChildAt(1);
		} catch (Throwable ignore) {
			return null;
		}
	}

	private void onMuteClick(View v) {
		toggleMute();
	}

	private void onHangupClick(View v) {
		declineOrHangUp();
	}

	private void onAnswerClick(View v) {
		answerCall();
	}

	private void onSpeakerClick(View v) {
		toggleSpeaker();
	}

	private void setButtonColor(View container, int color) {
		try {
			View circle = ((LinearLayout) container).getChildAt(0);
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			shape.setColor(color);
			circle.setBackground(shape);
		} catch (Throwable ignore) {
		}
	}

	private void updateMuteUi(boolean muted) {
		if (muteText != null) {
			muteText.setText(muted ? "已静音" : "静音");
			muteText.setTextColor(muted ? 0xFF10B981 : 0xFFFFFFFF);
		}
		if (muteButton != null) {
			setButtonColor(muteButton, muted ? 0xFF134E3A : 0xFF1F2C28);
		}
	}

	private void updateSpeakerUi(boolean speaker) {
		if (speakerText != null) {
			speakerText.setText(speaker ? "免提开" : "免提");
			speakerText.setTextColor(speaker ? 0xFF10B981 : 0xFFFFFFFF);
		}
		if (speakerButton != null) {
			setButtonColor(speakerButton, speaker ? 0xFF134E3A : 0xFF1F2C28);
		}
	}

	private void showConnectedState() {
		inCall = true;
		answering = false;
		answerAttempts = 0;
		handler.removeCallbacks(answerRetryTask);
		handler.removeCallbacks(timeoutTask);
		if (answerButton != null) {
			answerButton.setVisibility(View.GONE);
		}
		if (muteButton != null) {
			muteButton.setVisibility(View.VISIBLE);
		}
		if (speakerButton != null) {
			speakerButton.setVisibility(View.VISIBLE);
		}
		if (hintText != null) {
			hintText.setVisibility(View.VISIBLE);
			hintText.setText("解锁后可查看完整通话界面");
		}
		if (statusText != null) {
			statusText.setTextColor(0xFF10B981);
			statusText.setText("通话中 00:00");
		}
		callDurationSeconds = 0;
		handler.removeCallbacks(callTimerTask);
		handler.post(callTimerTask);
		handler.removeCallbacks(deviceStatePollTask);
		handler.postDelayed(deviceStatePollTask, 500);
	}

	private void toggleMute() {
		VoIPService service = VoIPService.getSharedInstance();
		if (service == null) {
			return;
		}
		try {
			boolean mute = service.isMicMute();
			service.setMicMute(!mute, false, true);
			updateMuteUi(!mute);
		} catch (Throwable ignore) {
		}
	}

	private void toggleSpeaker() {
		VoIPService service = VoIPService.getSharedInstance();
		if (service == null) {
			if (finished) {
				return;
			}
			handler.postDelayed(this::toggleSpeaker, 500);
			return;
		}
		boolean speaker;
		try {
			speaker = !service.isSpeakerphoneOn();
			service.setSpeakerForCallUi(speaker);
		} catch (Throwable ignore) {
			return;
		}
		updateSpeakerUi(speaker);
		handler.postDelayed(this::syncSpeakerState, 1000);
	}

	private void syncSpeakerState() {
		VoIPService service = VoIPService.getSharedInstance();
		if (service == null) {
			return;
		}
		try {
			updateSpeakerUi(service.isSpeakerphoneOn());
		} catch (Throwable ignore) {
		}
	}

	private void declineOrHangUp() {
		boolean connected = inCall;
		try {
			if (connected) {
				VoIPService service = VoIPService.getSharedInstance();
				if (service != null) {
					service.hangUp();
				}
			} else {
				VoIPPreNotificationService.decline(getApplicationContext(), 1);
			}
		} catch (Throwable ignore) {
		}
		finishCall();
	}

	private void answerCall() {
		if (answering) {
			return;
		}
		answering = true;
		answerAttempts = 0;
		if (answerText != null) {
			answerText.setText("接通中…");
			answerText.setTextColor(0xFF9FB3AC);
		}
		if (statusText != null && !inCall) {
			statusText.setText("正在接听…");
		}
		retryAnswer();
	}

	private void retryAnswer() {
		if (finished || inCall) {
			return;
		}
		boolean sent = false;
		try {
			sent = VoIPPreNotificationService.answerWithResult(getApplicationContext());
		} catch (Throwable ignore) {
		}
		if (sent) {
			answering = false;
			answerAttempts = 0;
			return;
		}
		answerAttempts++;
		if (answerAttempts <= 6) {
			handler.postDelayed(answerRetryTask, 700);
		} else {
			answering = false;
			answerAttempts = 0;
			if (answerText != null) {
				answerText.setText("接听");
				answerText.setTextColor(0xFFFFFFFF);
			}
			if (statusText != null && !inCall) {
				statusText.setText("接听未成功，请再点一次");
				statusText.setTextColor(0xFFFFB020);
			}
		}
	}

	private void dismissIncoming() {
		if (inCall || finished) {
			return;
		}
		// Unanswered: dismiss the pending incoming call and close the page.
		try {
			VoIPPreNotificationService.dismiss(this, false);
		} catch (Throwable ignore) {
		}
		finishCall();
	}

	private void finishCall() {
		if (finished) {
			return;
		}
		finished = true;
		handler.removeCallbacksAndMessages(null);
		try {
			finish();
		} catch (Throwable ignore) {
		}
	}
}
