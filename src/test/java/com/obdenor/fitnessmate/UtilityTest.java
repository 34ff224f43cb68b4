/*
 * Checks Utility's health calculations and text helpers on fixed inputs: calories and stride,
 * sleep and wake detection from a time of day and a span, heart-rate and BMI bands, and time
 * strings. Config is static shared state, and restore() resets the age and language that some
 * tests change.
 */
package com.obdenor.fitnessmate;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	static final long MIN = 60000;
	private final Context c = RuntimeEnvironment.getApplication();

	@After
	public void restore() {
		Config.age = 37;
		Config.language = 0;
	}

	@Test
	public void caloriesAndStride() {
		assertEquals(1.2f * 80 * 2, Utility.calorieCal(11, 0, 120 * MIN, 80), 1e-3); // MET * kg * h
		assertEquals(0, Utility.distCal(0, 500, 178), 0); // squats: counted, no distance
		// The same id and height give a longer distance for 333 than for 600: about 0.74 against
		// between 1.0 and 1.1.
		float walk = Utility.distCal(7, 600, 178), run = Utility.distCal(7, 333, 178);
		assertEquals(0.74, walk, 0.03);
		assertTrue(run > 1.0 && run < 1.1);
		float tenThousandSteps = 10000 * Utility.calorieCalPedo(walk, 600, 178, 80);
		assertTrue(tenThousandSteps > 350 && tenThousandSteps < 500);
		assertTrue(Utility.calorieCalPedo(run, 333, 178, 80) > 1.5f * Utility.calorieCalPedo(walk, 600, 178, 80));
		// 22 * 1.78 * 1.78 = 69.7, which rounds to 70.
		assertEquals(70, Utility.getIdealWeightForGoal(178)); // BMI 22
		Config.weight = 80;
		Config.height = 178;
		assertEquals(2382, Utility.getIdealCal()); // 80 kg, 178 cm, 37 years
	}

	private static long at(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2024, Calendar.JANUARY, 15, hour, minute);
		return cal.getTimeInMillis();
	}

	// SensorListenerService.updateOnWakeup's test
	private static boolean sleeps(int hour, long minutes) {
		// The fixed bound is 35 * 60 * 2000 = 4,200,000 and the ratio bound is 18,000 per minute;
		// they meet at about 233 minutes, so below that the fixed bound decides.
		float cusum = Utility.sleepCUSUM(at(hour, 0), minutes * MIN);
		return cusum > 35f * 60 * 2000 && cusum / (minutes * MIN) > 0.3;
	}

	@Test
	public void sleepIsNightStillnessAndMorningMotionWakes() {
		assertTrue(sleeps(23, 60));
		assertTrue(sleeps(1, 90));
		assertFalse(sleeps(23, 30)); // too short
		assertFalse(sleeps(13, 180)); // afternoon
		assertFalse(sleeps(19, 150)); // evening on the sofa
		// updateOnSleep: accumulated wakeupTime > 70000, motion ending at the given time
		assertTrue(Utility.wakeupCUSUM(at(7, 5), 5 * MIN) > 70000);
		assertTrue(Utility.wakeupCUSUM(at(3, 5), 5 * MIN) < 70000 / 4);
		assertEquals(3, Utility.getTimeOfDay(at(3, 5)));
	}

	@Test
	public void heartRateBandsAndZones() {
		assertTrue(Utility.getHBStat(c, "55").startsWith("Low"));
		assertTrue(Utility.getHBStat(c, "90").startsWith("Normal"));
		assertTrue(Utility.getHBStat(c, "91").startsWith("High"));
		Config.age = 20; // HRmax 200
		// The bounds 160, 140, 120 and 100 are 80, 70, 60 and 50 percent of 200.
		assertArrayEquals(new String[] {">160", "140~160", "120~140", "100~120", "<100"}, Utility.heartRateZoneRangeInfo(20));
		// 170 lies above 160, so it is Peak, wrapped in an HTML font tag; the NoColor variant
		// gives the bare label.
		assertEquals("<font color=#FF0000>Peak</font>", Utility.heartRateZone(c, "170"));
		assertTrue(Utility.heartRateZoneNoColor(c, "150").startsWith("Cardio"));
		assertTrue(Utility.heartRateZoneNoColor(c, "99").startsWith("Resting"));
		assertEquals("120~140", Utility.heartRateZoneRange("130"));
	}

	@Test
	public void bmiBands() {
		// The bounds are 18.5 and 25: 18.4 lies below, 24.9 inside and 25.2 above.
		assertEquals("Low", Utility.getBMIStat(c, "18.4"));
		assertEquals("Normal", Utility.getBMIStat(c, "24.9"));
		assertEquals("High", Utility.getBMIStat(c, "25.2"));
		assertEquals("18.5~25", Utility.getBMIStatRange("22"));
	}

	@Test
	public void textsAndDevices() {
		// 3900 s is 1 h and 5 min, with minutes padded to two digits; 27000 s is 7.5 hours.
		assertEquals("1h 05m", Utility.normalTime(3900));
		assertEquals("7.5 hrs", Utility.sleepTime(27000));
		assertEquals("", Utility.addressParse("MAP"));
		Config.language = 1; // ENGLISH(UK)
		assertEquals(" 1 hours 30 minutes less than usual.", Config.sleepTimeTTS2(-5400, 1));
		assertFalse(Utility.isSpecialDevice());
		// Robolectric's default build is not special; this maker and model are.
		ShadowBuild.setManufacturer("LGE");
		ShadowBuild.setModel("Nexus 5");
		assertTrue(Utility.isSpecialDevice());
	}
}
