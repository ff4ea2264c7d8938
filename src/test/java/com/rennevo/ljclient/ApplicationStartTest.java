/*
 * Checks what the application's onCreate leaves behind once Robolectric has created the
 * application from the manifest: its class, the uncaught-exception handler, the version
 * preferences, the image loader and the analytics handlers.
 */
package com.rennevo.ljclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrirex.analysis.ComScoreAnalysis;
import com.galrirex.analysis.FlurryAnalysis;
import com.galrirex.analysis.UserActionAnalysis;
import com.galrirex.client.LJApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rennevo.ljclient.utils.CustomExceptionHandler;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application's onCreate runs to its end and leaves the program set up. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	@Test
	public void applicationStartSetsUpCore() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LJApplication);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		// The first start counts as an upgrade: the version is stored and first-run is over.
		assertFalse(Preferences.isFirstRun());
		assertEquals(1, Preferences.getAppVersion());
		assertEquals("1.0", LJApplication.HEADER_VERSION_APP);
		assertTrue(ImageLoader.getInstance().isInited());

		// The handler list is read by reflection from the singleton's declared field, so renaming
		// that field breaks this test.
		Field f = UserActionAnalysis.class.getDeclaredField("mUserActionList");
		f.setAccessible(true);
		List<?> handlers = (List<?>) f.get(UserActionAnalysis.getInstance());
		assertTrue(handlers.stream().anyMatch(h -> h instanceof FlurryAnalysis));
		assertTrue(handlers.stream().anyMatch(h -> h instanceof ComScoreAnalysis));
	}
}
