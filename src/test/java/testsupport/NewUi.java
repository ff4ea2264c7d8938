package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.client.BaseActivity;
import com.galrirex.client.LoginActivity;
import com.galrirex.client.MainActivity;
import com.galrirex.client.R;
import com.galrirex.client.oauth.OAuth;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Base of the newer UI's tests (com.galrirex.client): a fresh process per test, the drawer, feeds, logging in. */
public abstract class NewUi extends UiBase {
	/** Statics outlive a test's app: a new test starts like a fresh process (logged out, no screens). */
	@Before
	public void freshProcess() throws Exception {
		OAuth.ACCESS_OAUTH_TOKEN = null;
		Field f = BaseActivity.class.getDeclaredField("sActivities");
		f.setAccessible(true);
		((List<?>) f.get(null)).clear();
	}

	/** The message of the showing alert (widget.AlertDialog), else null. */
	public static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d != null && d.isShowing() ? (TextView) d.findViewById(R.id.tv_title_dialog) : null;
		return t == null ? null : t.getText().toString();
	}

	/** The first shown view under root whose text is text, or null. */
	public static View withText(View root, String text) {
		if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** The texts of each row of the list as the adapter draws them, one string per row. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder b = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), b);
			rows.add(b.toString());
		}
		return rows;
	}

	/** The rows of the feed list (FeedsFragment's lv_feeds) shown in a. */
	public static List<String> feed(Activity a) {
		return rows(((PullToRefreshListView) a.findViewById(R.id.lv_feeds)).getRefreshableView());
	}

	/** The sorted names first shown on the feed's rows (posters or journals). */
	public static String posters(Activity a) {
		return feed(a).stream().map(r -> r.split("\\|")[0]).filter(n -> !n.isEmpty()).sorted().toList().toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	/**
	 * Taps the shown text under root (waiting for it) as a touch would: the nearest view that
	 * handles clicks, the text or a parent, gets the click.
	 */
	public static void tap(View root, String text) {
		waitFor(text, () -> withText(root, text) != null);
		View v = withText(root, text);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens main's drawer as a swipe would and returns it. */
	public static View drawer(MainActivity main) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		return main.findViewById(R.id.navigation_drawer);
	}

	/** The list of the showing dialog (list dialogs, user dialogs). */
	public static ListView dialogList() {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
	}

	/** Pulls the list v (a PullToRefresh view at its top) down and lets go, as a finger would. */
	public static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		int[] ys = {10, 40, 400, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen, built as the splash opens it, with the drawer's groups loaded. */
	public static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("drawer groups", () -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE
				&& withText(main.findViewById(R.id.lv_group), main.getString(R.string.top_journal)) != null);
		return main;
	}

	/** The main screen after logging in from its drawer, with the friends feed shown. */
	public static MainActivity loggedIn(String user, String password) {
		MainActivity main = main();
		drawer(main).findViewById(R.id.bt_login).performClick();
		login(main, user, password);
		waitFor("friends feed", () -> feed(main).size() > 2);
		return main;
	}

	/** Logs in on a LoginActivity opened plain, with the "data" extra a screen gives it. */
	public static LoginActivity login(String user, String password) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("data", "{\"from\":\"MainActivity\"}");
		return login(Robolectric.buildActivity(LoginActivity.class, i).setup().get(), user, password);
	}

	/**
	 * Opens the LoginActivity that from just started (for a result or plain), logs in, and hands the
	 * result back to from when it asked for one. Returns the login screen (finishing on success).
	 */
	public static LoginActivity login(Activity from, String user, String password) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		Intent i = r != null ? r.intent : shadowOf(from).getNextStartedActivity();
		LoginActivity login = login(Robolectric.buildActivity(LoginActivity.class, i).setup().get(), user, password);
		if (login.isFinishing() && r != null)
			shadowOf(from).receiveResult(r.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	/** Types user and password into the login form and submits; waits until it closes or alerts. */
	public static LoginActivity login(LoginActivity login, String user, String password) {
		if (alert() != null) ShadowDialog.getLatestDialog().dismiss();
		type(login, R.id.ed_username, user);
		type(login, R.id.ed_password, password);
		login.findViewById(R.id.bt_login).performClick();
		waitFor("login", () -> login.isFinishing() || alert() != null);
		return login;
	}
}
