package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of the newer UI's profile, search, message and settings tests. */
public final class NewUiSteps {
	private NewUiSteps() {
	}

	/**
	 * The last activity of class c started (plain or for a result) since the previous call; the
	 * records of earlier starts are dropped, so NewUi.login sees only the login started next.
	 */
	public static Intent started(Class<?> c) {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) last = i;
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult() != null) {
		}
		if (last == null) throw new AssertionError("expected " + c.getSimpleName() + " to start");
		return last;
	}

	/** Builds and shows the activity of class c that was started last. */
	public static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c, started(c)).setup().get();
	}

	/** The list's own adapter (without the pull-to-refresh header), or null. */
	public static ListAdapter items(ListView v) {
		ListAdapter a = v.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The number of items the list's own adapter holds. */
	public static int count(ListView v) {
		return items(v) == null ? 0 : items(v).getCount();
	}

	/** The rows the list's own adapter gives, as the list asks for them. */
	public static List<View> views(ListView v) {
		return views(items(v), v);
	}

	/** The rows the adapter gives, as a list view asks for them. */
	public static List<View> views(ListAdapter a, ViewGroup parent) {
		List<View> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.getCount(); i++) l.add(a.getView(i, null, parent));
		return l;
	}

	/** The texts of the views with that id in the rows. */
	public static List<String> texts(List<View> rows, int id) {
		List<String> l = new ArrayList<>();
		for (View r : rows) l.add(((TextView) r.findViewById(id)).getText().toString());
		return l;
	}

	/** The first row whose view with that id shows text. */
	public static View rowWith(List<View> rows, int id, String text) {
		for (View r : rows)
			if (((TextView) r.findViewById(id)).getText().toString().equalsIgnoreCase(text)) return r;
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the link span whose text is link. */
	public static void tapLink(TextView t, String link) {
		Spanned s = (Spanned) t.getText();
		for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class))
			if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().equals(link)) {
				c.onClick(t);
				return;
			}
		throw new AssertionError("no link " + link + " in " + s);
	}

	/** Lets background requests run for ms while the main looper turns. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		NewUi.waitFor("time", () -> System.currentTimeMillis() > end);
	}

	/** The text the TextView with that id shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
