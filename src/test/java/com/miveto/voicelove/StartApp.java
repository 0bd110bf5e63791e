/*
 * The server is seeded before the launcher activity is built, so the first feed request already
 * finds the seeded data. The seed path is relative to the working directory. The launcher class
 * comes from the package manager, not from a fixed name. The wait ends only once the pager exists
 * and has an adapter, so the texts printed are the loaded feed and not an empty layout.
 */
package com.miveto.voicelove;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches the manifest's launcher activity against the seeded stand-ins and
 * prints what its first screen shows. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		server.seed(new File("stubs/server/seed.json"));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		waitFor(() -> main.findViewById(R.id.myViewPager) != null
				&& ((ViewPager) main.findViewById(R.id.myViewPager)).getAdapter() != null);
		System.out.println("First screen of " + launch.getComponent().getClassName() + ":");
		for (String text : visibleTexts(main))
			System.out.println("  " + text);
	}
}
