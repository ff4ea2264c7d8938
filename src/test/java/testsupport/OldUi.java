package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.galrirex.client.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.rennevo.ljclient.LJServer;
import com.rennevo.ljclient.db.DatabaseHelper;
import com.rennevo.ljclient.objects.LJEntryProperties;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.ui.LoginActivity;
import com.rennevo.ljclient.ui.MainActivity;
import com.rennevo.ljclient.ui.PreferencesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * Base of the older UI's tests (com.rennevo.ljclient.ui): starts the stand-in server and drives the
 * screens the way a user and the system would. Some of Robolectric's own shadows act unlike the
 * platform (removeDialog leaves the dialog showing, TabActivity hands out a TabHost outside the
 * layout, ResultReceiver delivers on the sender's thread); the shadows below restore the platform's
 * behaviour.
 */
@Config(shadows = {OldUi.RealActivity.class, OldUi.RealTabActivity.class, OldUi.RealTabHost.class,
		OldUi.RealTabSpec.class, OldUi.RealResultReceiver.class, OldUi.RecordingWebView.class})
public abstract class OldUi extends UiBase {
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@Override
		@Implementation
		protected void removeDialog(int id) {
			Dialog d = getDialogById(id);
			if (d != null) d.dismiss();
			super.removeDialog(id);
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ResultReceiver.class)
	public static class RealResultReceiver {
	}

	/** Keeps every URL and script given to a WebView, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public final List<String> loads = new ArrayList<>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			loads.add(url);
			super.loadUrl(url);
		}
	}

	private static final Map<Class<?>, ActivityController<?>> running = new HashMap<>();
	private static final Map<Activity, Object[]> callers = new HashMap<>();

	/**
	 * A fresh process per test, on a device whose memory card is mounted: the database helper that
	 * ORMLite and DatabaseHelper keep in static fields is forgotten.
	 */
	@Before
	public void freshApp() {
		OpenHelperManager.setHelper(null);
		DatabaseHelper.cleanCache();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services.clear();
		running.clear();
		callers.clear();
	}

	/** The newest dialog if it is showing, else null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The showing alert dialog's button (DialogInterface.BUTTON_*) if it is shown, else null. */
	public static Button button(int which) {
		Dialog d = dialog();
		Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : null;
		return b != null && b.getVisibility() == View.VISIBLE ? b : null;
	}

	/** The message of the showing alert dialog, or null. */
	public static String message() {
		Dialog d = dialog();
		CharSequence m = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
		return m == null ? null : m.toString();
	}

	/** Clicks the showing alert dialog's button (DialogInterface.BUTTON_*) and lets its handler run. */
	public static void press(int which) {
		Button b = button(which);
		if (b == null) throw new AssertionError("no dialog button " + which);
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the activity that from started last, as the system would: a running MainActivity
	 * (singleTask) gets the intent through onNewIntent. Returns null if from started none.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) return null;
		if (!cls.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("started " + i.getComponent());
		ActivityController<T> c = (ActivityController<T>) running.get(cls);
		if (cls == MainActivity.class && c != null && !c.get().isFinishing()) {
			c.newIntent(i);
		} else {
			c = Robolectric.buildActivity(cls, i).setup();
			running.put(cls, c);
		}
		if (r != null && r.requestCode >= 0) callers.put(c.get(), new Object[] {from, r.requestCode});
		return c.get();
	}

	/** The activity's shadow (for a tab screen too, whose own shadow class is replaced here). */
	public static ShadowActivity shadow(Activity a) {
		return shadowOf(a);
	}

	/** The controller of the newest activity of that class opened here. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(Class<T> cls) {
		return (ActivityController<T>) running.get(cls);
	}

	/** Presses Back on a (key down and up), then hands its result to the caller if it finished. */
	public static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		result(a);
	}

	/** Hands the result of a finished activity to the activity that started it for a result. */
	public static void result(Activity a) {
		Object[] c = callers.remove(a);
		if (c != null && a.isFinishing())
			shadowOf((Activity) c[0]).callOnActivityResult((Integer) c[1], shadowOf(a).getResultCode(),
					shadowOf(a).getResultIntent());
	}

	/**
	 * The page of a tab of the EventsListTab kind (friends page, journal): selects the tab and lets
	 * its WebView finish loading the page asset, as the browser would.
	 */
	public static WebView page(TabActivity a, int tab) {
		a.getTabHost().setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		WebView w = (WebView) ((ViewGroup) a.getTabHost().getCurrentView()).getChildAt(0);
		pageFinished(w);
		return w;
	}

	/** The base page has loaded: the WebView tells its client, as the engine would. */
	public static void pageFinished(WebView w) {
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
	}

	/** Every URL and script the app gave the WebView, in order (tests may clear it). */
	public static List<String> loads(WebView w) {
		return ((RecordingWebView) Shadow.extract(w)).loads;
	}

	/** All URLs (mostly javascript:...) the app handed to the WebView, with JS string escapes undone. */
	public static String html(WebView w) {
		return String.join("\n", loads(w)).replace("\\\"", "\"").replace("\\'", "'");
	}

	/** The id the page passes to Android.showPost(...) for the item with that subject. */
	public static int postId(WebView w, String subject) {
		Matcher m = Pattern.compile("showPost\\((\\d+)\\)\">" + Pattern.quote(subject) + "<").matcher(html(w));
		if (!m.find()) throw new AssertionError("no post '" + subject + "' in " + html(w));
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Calls Android.name(args) from page script. Like the WebView with targetSdk >= 17, only methods
	 * marked @JavascriptInterface are reachable.
	 */
	public static void js(WebView w, String name, Object... args) {
		Object bridge = shadowOf(w).getJavascriptInterface("Android");
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				if (!m.isAnnotationPresent(JavascriptInterface.class))
					throw new AssertionError("Android." + name + " is not exposed to the page");
				try {
					m.invoke(bridge, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e.getCause() != null ? e.getCause() : e);
				}
				return;
			}
		throw new AssertionError("no Android." + name);
	}

	/**
	 * Waits for entries to reach the page's script, then returns what the page lists: the entries
	 * given to it (LJ.friendAddItems) since it was last emptied (LJ.empty).
	 */
	public static String entries(WebView w) {
		String add = "javascript:LJ.friendAddItems";
		waitFor("entries", () -> loads(w).stream().anyMatch(u -> u.startsWith(add)));
		List<String> l = loads(w);
		return String.join("", l.subList(l.lastIndexOf("javascript:LJ.empty()") + 1, l.size()).stream()
				.filter(u -> u.startsWith(add)).toArray(String[]::new));
	}

	/**
	 * Another client writes a public entry (set up before the app under test logs in, which takes
	 * over LJServer's account again). Returns its item id.
	 */
	public static int postAs(String user, String password, String journal, String subject, String text) {
		LJServer.login(user, password);
		LJJournalEntry e = new LJJournalEntry();
		e.setSubject(subject);
		e.setEventText(text);
		e.setVisibility("public");
		e.setProperties(LJEntryProperties.Default());
		return LJServer.postEvent(e, journal, LJServer.EVENT_POST_MODE_POST).getItemId();
	}

	/**
	 * Test code makes the logged-in account paid (the stand-in server only knows free accounts):
	 * the stored user, which the screens and LJServer share, gets account type 2.
	 */
	public static void makePaid(DatabaseHelper h) {
		LJUser u = h.getUser();
		u.setAccountType(2);
		h.upadateUser(u);
	}

	/** A small picture on the memory card, as a gallery would hand it out. */
	public static Uri picture(String name) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** The intent the program is entered with: ACTION_SEND of text/plain to LoginActivity. */
	public static Intent share(String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		return i;
	}

	/**
	 * Logs in on the given LoginActivity: answers the free-account notice (OK) and the support
	 * community offer (joinSupport: Yes or No). Returns the MainActivity it opens.
	 */
	public static MainActivity login(LoginActivity login, String user, String password, boolean joinSupport) {
		type(login, R.id.text_username, user);
		type(login, R.id.text_password, password);
		login.findViewById(R.id.button_login).performClick();
		MainActivity[] main = new MainActivity[1];
		waitFor("main screen", () -> {
			Button no = button(DialogInterface.BUTTON_NEGATIVE), yes = button(DialogInterface.BUTTON_POSITIVE);
			if (yes != null) (no == null || joinSupport ? yes : no).performClick();
			main[0] = open(login, MainActivity.class);
			return main[0] != null;
		});
		return main[0];
	}

	/** Taps that row of the main screen's More tab (0 settings, 1 about). */
	public static void more(MainActivity main, int row) {
		main.getTabHost().setCurrentTab(3);
		ListView more = main.findViewById(R.id.listViewOptions);
		more.getAdapter().getView(row, null, more).performClick();
	}

	/** Opens the settings from the More tab. */
	public static PreferencesActivity settings(MainActivity main) {
		more(main, 0);
		return open(main, PreferencesActivity.class);
	}

	/** Whether the showing dialog is the first start's image-loading question. */
	public static boolean imageQuestion() {
		String m = message();
		return m != null && m.equals(RuntimeEnvironment.getApplication().getString(R.string.image_download_mode_message));
	}

	/**
	 * Enters the program by sharing text (null: no text) and logs in; the image-loading question
	 * of a first start is answered No (Wi-Fi only).
	 */
	public static MainActivity login(String user, String password, String sharedText) {
		MainActivity main = login(Robolectric.buildActivity(LoginActivity.class, share(sharedText)).setup().get(),
				user, password, false);
		if (imageQuestion()) press(DialogInterface.BUTTON_NEGATIVE);
		return main;
	}
}
