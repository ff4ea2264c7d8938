package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Base of both UIs' tests (OldUi, NewUi): starts the stand-in server; waiting, typing, finding views. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiBase {
	/** One running instance per service class, as the system keeps; startService intents go to it. */
	static final Map<String, ServiceController<?>> services = new HashMap<>();
	private static int startId;

	@BeforeClass
	public static void startServer() {
		StandIn.start();
	}

	/**
	 * Runs the main looper, hands every started service intent to its service, and sleeps a little,
	 * until cond holds; fails after 20 s.
	 */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Delivers the intents the app passed to startService to the services, as the system would. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void runStartedServices() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String cls = i.getComponent().getClassName();
			ServiceController c = services.get(cls);
			try {
				if (c == null) {
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), i).create();
					services.put(cls, c);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			c.withIntent(i).startCommand(0, ++startId);
		}
	}

	/** Types into the EditText with that id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The first view of that class under v, or null. */
	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null) return t;
		}
		return null;
	}
}
