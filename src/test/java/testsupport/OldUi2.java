package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.rennevo.ljclient.db.DatabaseHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Stands in for the WebView engine of the older UI's pages: page loads and calls from page script. */
public final class OldUi2 {
	private OldUi2() {
	}

	/**
	 * A new process for each test: forgets the database helper ORMLite keeps in a static field (the
	 * earlier test's services are never destroyed and keep it open) and the user DatabaseHelper caches.
	 */
	public static void freshDatabase() {
		OpenHelperManager.setHelper(null);
		DatabaseHelper.cleanCache();
	}

	/** The first view of that class in the tree, or null. */
	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	/** Keeps every URL the app hands a WebView (use with @Config(shadows = OldUi2.Web.class)). */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}
	}

	/** The base page has loaded: the WebView tells its client, as the engine would. */
	public static void pageFinished(WebView w) {
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
	}

	/** All URLs (mostly javascript:...) the app handed to the WebView, with JS string escapes undone. */
	public static String html(WebView w) {
		return String.join("\n", ((Web) Shadow.extract(w)).urls).replace("\\\"", "\"").replace("\\'", "'");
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
}
