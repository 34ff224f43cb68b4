/*
 * Static helpers that turn workout and body figures into calorie, distance, target and label
 * values, and format times and bitmaps for display. The calorie, ideal and heart-rate helpers read
 * the shared Config statics (weight, height, age, the fitness tables), so their results change
 * when those values change. sleepCUSUM and wakeupCUSUM both go through weighted, which splits a
 * time span at local hour boundaries and scales each piece by an hour-of-day table. The BMI and
 * heart-rate getters share one band or zone index, so the name, colour and range they return
 * always agree.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

	// Hour-of-day weights. Sleep: night stillness counts double, daytime not at all, so that the
	// service's test (cusum > 35 min * 2, density > 0.3) needs roughly 35+ still minutes of night.
	private static final float[] SLEEP_W = {2, 2, 2, 2, 2, 2, 1, 0.5f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.5f, 1, 2};
	// Wakeup: motion ms counted fully by day, half in the early morning, 1/20 at night, so the
	// service's 70000 takes about 2.3 min of morning motion but 23 min of night motion.
	private static final float[] WAKE_W = {0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.25f, 0.5f, 0.5f, 0.5f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0.05f, 0.05f, 0.05f};
	// Devices whose step counter is known to be unreliable (maker, model prefix).
	private static final String[][] SPECIAL_DEVICES = {{"LGE", "Nexus 5"}, {"samsung", "SM-G900"}, {"samsung", "SM-N900"}};

	// kcal = MET * kg * hours
	public static float calorieCal(int fitnessID, float dist, long durationMS, float weightKg) {
		// durationMS is in milliseconds, so dividing by 3600000 gives hours; e.g. MET 8, 70 kg, 30
		// min (1800000 ms) gives 8 * 70 * 0.5 = 280 kcal.
		return Config.FITNESS_MET[fitnessID] * weightKg * durationMS / 3600000f;
	}

	// kcal of one step: ACSM walking (running above 8 km/h) oxygen cost at the step's speed,
	// 5 kcal per litre of O2.
	public static float calorieCalPedo(float stepDist, long stepMS, float heightCm, float weightKg) {
		// Speed in metres per minute; stepMS must be above 0, since at 0 the float division gives
		// infinity or NaN. E.g. 0.8 m in 600 ms is 80 m/min.
		float mPerMin = stepDist / stepMS * 60000f;
		// 134 m/min is about 8 km/h. At 80 m/min this gives 0.1 * 80 + 3.5 = 11.5, so 70 kg uses
		// 0.805 L/min, about 4 kcal/min, or 0.04 kcal for a 600 ms step.
		float vo2 = (mPerMin > 134 ? 0.2f : 0.1f) * mPerMin + 3.5f; // ml/kg/min
		return vo2 * weightKg / 1000f * 5f * stepMS / 60000f;
	}

	// Metres per step (or stroke): a share of the height that grows with cadence, about 0.41 at
	// 100 steps/min. A bike pedal turn (14) covers about three heights. 0 for counted exercises.
	public static float distCal(int fitnessID, long stepMS, float heightCm) {
		if (Config.FITNESS_SCORE[fitnessID].equals("REPS")) return 0;
		if (fitnessID == 14) return 3f * heightCm / 100f;
		// A 600 ms step gives cadence 100, so 170 cm gives 1.7 * (0.2 + 0.21) = 0.697 m.
		float cadence = 60000f / stepMS;
		return heightCm / 100f * (0.2f + 0.0021f * cadence);
	}

	// Mifflin-St Jeor resting energy of Config.weight/height/age, times 1.375 (lightly active).
	public static int getIdealCal() {
		// E.g. 70 kg, 175 cm, age 30: 700 + 1093.75 - 150 + 5 = 1648.75, times 1.375 gives 2267.
		return Math.round((10 * Config.weight + 6.25f * Config.height - 5 * Config.age + 5) * 1.375f);
	}

	// Weight at BMI 22.
	public static int getIdealWeightForGoal(float heightCm) {
		// E.g. 175 cm: 22 * 1.75 * 1.75 = 67.375, which rounds to 67.
		return Math.round(22f * heightCm / 100f * heightCm / 100f);
	}

	public static float sleepCUSUM(long startMS, long elapsedMS) {
		return weighted(startMS, elapsedMS, SLEEP_W);
	}

	// The service passes the moment the motion stopped, so the motion is the duration before it.
	public static float wakeupCUSUM(long startMS, long durationMS) {
		// E.g. motion that stopped at 07:10 after 5 min covers 07:05 to 07:10 at weight 0.5, so
		// the result is 300000 * 0.5 = 150000.
		return weighted(startMS - durationMS, durationMS, WAKE_W);
	}

	// Sum over [start, start+duration) of ms times the weight of their local hour.
	private static float weighted(long start, long duration, float[] w) {
		// A duration of zero or below leaves end at or before start, so the loop is skipped and
		// the sum is 0.
		long end = start + duration;
		float sum = 0;
		Calendar c = Calendar.getInstance();
		while (start < end) {
			c.setTimeInMillis(start);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			// Clearing minutes, seconds and ms and then adding an hour gives the next local hour
			// boundary after start.
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.HOUR_OF_DAY, 1);
			// max(..., start + 1) makes each pass move forward even if the computed boundary is
			// not after start, and min(end) clips the last piece. E.g. 23:30 to 00:45 with SLEEP_W
			// adds 30 min at weight 2, then 45 min at weight 2.
			long next = Math.min(end, Math.max(c.getTimeInMillis(), start + 1));
			sum += w[hour] * (next - start);
			start = next;
		}
		return sum;
	}

	public static int getTimeOfDay(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	public static String getStartTimeString(long s) {
		// s is in seconds, so it is scaled to milliseconds for Date.
		return new SimpleDateFormat("yyyy/MM/dd h:mm a", Locale.US).format(new Date(s * 1000));
	}

	// e.g. "1h 05m", or "45m" under an hour
	public static String normalTime(long s) {
		// Minutes are truncated: 59 s gives "0m" and 7200 s gives "2h 00m".
		long h = s / 3600, m = s / 60 % 60;
		return h > 0 ? String.format(Locale.US, "%dh %02dm", h, m) : m + "m";
	}

	// e.g. "7.5 hrs"
	public static String sleepTime(long s) {
		return String.format(Locale.US, "%.1f hrs", s / 3600f);
	}

	public static String getBMIStat(Context c, String bmi) {
		// The string id is picked by the same band index as getBMIStatRange, so the status and the
		// range always match.
		return c.getString(new int[] {R.string.low, R.string.normal, R.string.high}[bmiBand(bmi)]);
	}

	public static String getBMIStatRange(String bmi) {
		return new String[] {"<18.5", "18.5~25", ">25"}[bmiBand(bmi)];
	}

	private static int bmiBand(String bmi) {
		// Unparseable text throws NumberFormatException. The bounds are exact: 18.5 falls in band
		// 1 (normal) and 25 falls in band 2.
		float v = Float.parseFloat(bmi);
		return v < 18.5f ? 0 : (v < 25 ? 1 : 2);
	}

	// Status then the bpm: the callers append " bpm".
	public static String getHBStat(Context c, String bpm) {
		int v = Integer.parseInt(bpm);
		// 60 and 90 both count as normal; only below 60 or above 90 changes the label.
		int name = v < 60 ? R.string.low : (v > 90 ? R.string.high : R.string.normal);
		return c.getString(name) + " " + bpm;
	}

	/**
	 * Indexed by zone(), 0 peak to 4 resting, in step with HRZ_COLOR and heartRateZoneRangeInfo.
	 */
	private static final int[] HRZ_NAME = {R.string.HRZ_peak, R.string.HRZ_cardio, R.string.HRZ_fatburnzone, R.string.HRZ_warmup, R.string.HRZ_resting};
	// HRZAlertDialog's zone colours, without the alpha byte that HTML does not take
	private static final int[] HRZ_COLOR = {11, 10, 12, 7, 9};

	// 0 peak (> 80% of 220 - Config.age) .. 4 resting (< 50%)
	private static int zone(String bpm) {
		// E.g. age 30 gives a maximum of 190; 150 bpm is 0.789 of it, which is zone 1. Exactly 80%
		// is also zone 1, because zone 0 needs strictly more.
		float pct = Integer.parseInt(bpm) / (float) (220 - Config.age);
		return pct > 0.8f ? 0 : (pct >= 0.7f ? 1 : (pct >= 0.6f ? 2 : (pct >= 0.5f ? 3 : 4)));
	}

	public static String heartRateZone(Context c, String bpm) {
		int z = zone(bpm);
		String color = Config.FITNESS_COLOR[HRZ_COLOR[z]];
		// Only the last six characters of the Config colour are kept, so an AARRGGBB value becomes
		// RRGGBB for the font tag.
		return "<font color=#" + color.substring(color.length() - 6) + ">" + c.getString(HRZ_NAME[z]) + "</font>";
	}

	// Zone then the bpm: the caller appends " bpm".
	public static String heartRateZoneNoColor(Context c, String bpm) {
		return c.getString(HRZ_NAME[zone(bpm)]) + " " + bpm;
	}

	public static String heartRateZoneRange(String bpm) {
		// Builds the ranges for Config.age, then picks the one at the bpm's zone index.
		return heartRateZoneRangeInfo(Config.age)[zone(bpm)];
	}

	// bpm ranges, peak to resting, as HRZAlertDialog lists them: >80%, 70-80%, 60-70%, 50-60%, <50%
	public static String[] heartRateZoneRangeInfo(int age) {
		int max = 220 - age;
		// E.g. age 30 gives a maximum of 190: p8 152, p7 133, p6 114, p5 95, so the results are
		// ">152", "133~152", "114~133", "95~114" and "<95".
		int p8 = Math.round(max * 0.8f), p7 = Math.round(max * 0.7f), p6 = Math.round(max * 0.6f), p5 = Math.round(max * 0.5f);
		return new String[] {">" + p8, p7 + "~" + p8, p6 + "~" + p7, p5 + "~" + p6, "<" + p5};
	}

	// "" for the "MAP" placeholder that stands until the address is known
	public static String addressParse(String s) {
		// The comparison ignores case and surrounding spaces, so " map " also returns "".
		return s.trim().equalsIgnoreCase("MAP") ? "" : s.trim();
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass with inJustDecodeBounds only fills outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static boolean isSpecialDevice() {
		for (String[] d : SPECIAL_DEVICES) {
			// The manufacturer is matched ignoring case and the model by prefix, so any model name
			// that starts with a listed prefix matches too.
			if (d[0].equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith(d[1])) return true;
		}
		return false;
	}
}
