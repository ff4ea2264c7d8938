package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Moving between the newer UI's screens as the system does: started for a result, and back. */
public final class Screens {
	private Screens() {
	}

	/** Builds the screen of that type which from has just started for a result. */
	public static <T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), r.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, r.intent).setup().get();
	}

	/** Hands the result of screen (which from started) back to from. */
	public static void back(Activity from, Activity screen) {
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The row of the list under root that shows text. */
	public static View row(View root, String text) {
		View v = NewUi.withText(root, text);
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return v;
	}
}
