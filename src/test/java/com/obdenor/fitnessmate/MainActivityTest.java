/*
 * Runs the app from a cold start with a step counter: the service is created and fed 100 then 103
 * before any activity exists, holding back the odd 3 steps. Building MainActivity starts
 * SensorListenerService, shows the Activity and Fitness tabs and, on resume, makes the service
 * write those pending steps to today's walk entry. A service broadcast for fragment 2 then
 * reorders the Fitness list, and after selecting the Fitness tab a pause and resume keep
 * Config.currentFragment at 2.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsServiceShowsTabsAndItsResumeMakesTheServiceWritePendingSteps() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The feature flag and sensor must exist before the service is created so it registers
		// with the step counter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		Robolectric.buildService(SensorListenerService.class).create();
		Sensor counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		// 100 then 103: three steps, held back until an even count or the app's resume
		for (float steps : new float[] {100, 103})
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
					.setTimestamp((long) steps * 1000000000L).setValues(new float[] {steps}).build());
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(app);
		// A walk entry exists with count 0: the 3 steps are still held in the service.
		assertEquals(0, items.getLastTuple(7).getCount());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity starts SensorListenerService as its first service.
		assertEquals(SensorListenerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Activity", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Fitness", activity.getActionBar().getTabAt(1).getText());
		// Resume wrote the pending steps: 103 - 100 = 3.
		assertEquals(3, items.getLastTuple(7).getCount());
		// 1 is the Activity tab, shown first.
		assertEquals(1, Config.currentFragment);

		// the service's update reaches the Fitness tab's row
		items.insertTuple(2, System.currentTimeMillis() / 1000, 60, 20, 0f, 5f, "");
		// fragmentIdx 2 targets the Fitness tab; mode true lets the updated row move to the top.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("updateFragment")
				.putExtra("fragmentIdx", 2).putExtra("listIdx", 2).putExtra("mode", true));
		shadowOf(Looper.getMainLooper()).idle();
		ListView fitnessList = (ListView) activity.getFitnessFragment().getView().findViewById(R.id.listView1);
		// The push-up row now leads the list, its total count field at 1.
		assertTrue(((String) fitnessList.getAdapter().getItem(0)).startsWith("2;Push-up;1;"));

		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		controller.pause().resume();
		// The selected Fitness tab survives a pause and resume.
		assertEquals(2, Config.currentFragment);
	}
}
