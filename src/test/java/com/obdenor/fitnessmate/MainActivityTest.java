package com.obdenor.fitnessmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsServiceShowsTabsAndAnnouncesResume() {
		final int[] resumes = {0};
		Context app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resumes[0]++;
			}
		}, new IntentFilter("onResume"));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SensorListenerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Activity", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Fitness", activity.getActionBar().getTabAt(1).getText());
		assertNotNull(activity.getActivityFragment());
		assertNotNull(activity.getFitnessFragment());
		assertEquals(1, resumes[0]);
		assertEquals(1, Config.currentFragment);

		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, resumes[0]);
		assertEquals(2, Config.currentFragment);
	}
}
