package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.CallServer;
import org.telegram.tgnet.TLRPC;

/**
 * The start: plays Android's part. The stand-in server rings the app with the caller named by -Dcaller
 * (-Dvideo=true for a video call), the screen opens from the Intent that the app started, and its name,
 * status and a screenshot, target/incoming-call.png, come out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class IncomingCallExample {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] name = System.getProperty("caller", "Ada Lovelace").split(" ", 2);
		TLRPC.User caller = new TLRPC.User();
		caller.id = 1000;
		caller.first_name = name[0];
		caller.last_name = name.length > 1 ? name[1] : null;
		CallServer.ring(app, UserConfig.selectedAccount, caller, Boolean.getBoolean("video"));
		Activity activity = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println(((TextView) root.getChildAt(1)).getText() + " — " + ((TextView) root.getChildAt(2)).getText());
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/incoming-call.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
