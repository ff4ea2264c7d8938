package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrirex.client.MainActivity;
import com.galrirex.client.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testsupport.StandIn;

/**
 * The README's start command: Robolectric hosts the app as a device would. It starts the stand-in
 * server, launches the launcher activity, follows the activity it opens, prints what the screens
 * show and writes target/main-screen.png. Not part of `mvn test` (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server on " + StandIn.start());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("SplashActivity", splash);
		Intent next = null;
		// Polls for up to 30 s. Each pass runs pending main-looper tasks and then asks whether the
		// splash has started anything. The sleep gives background threads time to progress.
		for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
			Thread.sleep(50);
		}
		if (next == null) throw new AssertionError("the splash screen opened nothing");
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs the looper for a fixed 8 s, with no condition, so the main screen's loading can
		// post its results before the texts are printed.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		show("MainActivity", main);
		View root = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measuring and laying out at exactly 480x800 gives the view tree the bitmap's size before
		// it draws.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bmp));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen written to " + png.getAbsolutePath());
	}

	private static void show(String name, Activity activity) {
		System.out.println("== " + name);
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A hidden view returns here, so its whole subtree is skipped. Newlines are replaced so
		// each text prints on one line.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText().toString().replace('\n', ' '));
		// Children get the same indent as their parent, so the output is flat rather than nested.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
