/*
 * Holds the app's shared settings as static fields, and turns raw measurements into numbers and
 * localized text that depend on units. The per-activity tables are parallel arrays read with the
 * same activity index. langList and localeList are parallel arrays picked by a language index.
 * Most converters and unit helpers read isKm, so changing it switches their distance, speed and
 * weight results between metric and imperial together. Most text helpers compare a langList name
 * with each known language, keep English text when none matches, and several append values from
 * the unit helpers. Nothing is synchronized: every mutable field is a plain static shared across
 * the process.
 */
package com.obdenor.fitnessmate;

import android.annotation.SuppressLint;
import android.graphics.Color;

import java.util.Locale;

/**
 * The lint suppression covers the String.format calls below that omit a Locale. Those calls format
 * with the device's default locale, so the decimal separator can be a comma; WeightString(String)
 * is the one that pins Locale.US.
 */
@SuppressLint("DefaultLocale")
public class Config {
	
	public static final boolean debugOnLocation = false;
	public static final boolean debugOnPedo = false;
	public static final boolean debugOnFitness = false;
	/**
	 * Five seconds in milliseconds; the L suffixes keep the multiplication in long arithmetic.
	 */
	public static final long timeUnitMS = 5L*1000L;

	public static final int maxNumSampleGraph = 150;
	
	public static final int topN = 15;

	
	// Default, Highlight and Selected bar color of the graph
	public static final int DEFAULT_COLOR = Color.rgb(230,230,230);
	public static final int HIGHLIGHT_COLOR = Color.rgb(255,220,120);
	public static final int SELECTED_COLOR = Color.rgb(170,170,170);	
	
	public static final int countRoundUp = 100;
	public static final int numTop = 6;
	
	// default goal
	public static final int sleepGoalMin = 7;
	public static final int sleepGoalMax = 9;
	public static final int travelGoal = 30;
	public static final int placeGoal = 5;

	public static final float minSleepTime = 3.00f;
	public static final float maxSleepTime = 16.00f;
		
	// Goal Setting
	public static final int[][] GRAPH_TYPE = {{0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, 
		{0, 0, 1}, {0, 0, 1}, {0, 1, 1}, {0, 1, 1}, {0, 1, 1}, {1, 0, 1}, {1, 0, 1}, {0, 1, 1}, {0, 1, 1}, {0, 0, 1}};
	
	/**
	 * These goals and the profile values further down are mutable statics shared by every caller,
	 * so the literals are only starting values.
	 */
	public static int walkGoal = 7500; // steps
	public static int walkGoalIdeal = 7500; // steps
	public static int calGoal = 2300; // cal
	public static int weightGoal = 70; // kg
	public static int fitnessGoal = 30; // min
	public static final int[] ACTIVITY_ORDER = {11, 10, 9, 7, 12, 13, 8};
	public static final Integer[] tabNames = {R.string.summary_fragmenet, R.string.activity_fragmenet, R.string.fitness_fragmenet};	
	/**
	 * Computed once at class initialization from tabNames, giving 3 here unless reassigned.
	 */
	public static int numTabs = tabNames.length;
	
	// INPUT: Activity val<>array index translation
	// STORAGE: Activity val<>array index translation
	public static final int MOT_UNKNOWN = 0; // 0
	public static final int MOT_CAR = 1; // 1
	public static final int MOT_BIKE = 2; // 2
	public static final int MOT_AIRPLANE = 3; // 3

	/**
	 * Per-activity count. FITNESS_SCORE, FITNESS_COLOR, FITNESS_MET_STRING, FITNESS_MET_LEVEL,
	 * FITNESS_BODY, wikihow and youtube each hold 15 entries, indexed 0 to 14.
	 */
	public static final int FITNESS_NUM = 15;
	public static final int[] FITNESS_NUM_HIST = {7, 8, 9, 10, 13, 14, 15}; // only for history display
	/**
	 * FITNESS_IMG and FITNESS_NAME hold 16 entries, one more than the per-activity tables. Index
	 * 15, which appears in FITNESS_NUM_HIST, resolves for image and name lookups but not for
	 * FITNESS_SCORE and its peers.
	 */
	public static final Integer FITNESS_IMG[] = {R.drawable.squat, R.drawable.situp, R.drawable.pushup, R.drawable.hulahoop, 
		R.drawable.jumprope, R.drawable.elliptical, R.drawable.treadmill, R.drawable.walk, 
		R.drawable.weight, R.drawable.sleep, R.drawable.transport, R.drawable.stationary, R.drawable.fitness, R.drawable.heartrate, R.drawable.bike, R.drawable.unknown}; 
	public static final Integer FITNESS_NAME[] = {R.string.squat, R.string.sit_up, R.string.push_up, R.string.hula_hoop, 
		R.string.jump_rope, R.string.elliptical, R.string.treadmill, R.string.walk, 
		R.string.weight, R.string.sleep, R.string.transport, R.string.stationary, R.string.fitness, R.string.heart_rate, R.string.bike, R.string.unknown}; 
	/**
	 * Every helper here tests only for "DIST". Those activities are measured by distance in km/h
	 * or mph, while "REPS" and "ACT" both fall through to counts, reps and rpm.
	 */
	public static final String[] FITNESS_SCORE = {"REPS", "REPS", "REPS", "REPS", "REPS", "DIST", "DIST", "ACT", 
		"ACT", "ACT", "ACT", "ACT", "ACT", "ACT", "DIST"};
	/**
	 * The eight-digit entries carry a leading alpha byte in the Android #AARRGGBB form.
	 */
	public static final String[] FITNESS_COLOR = {"#E86046", "#FFA651", "#FFE53A", "#BEE475", "#67D2EB", "#6DA0E6", "#A385CC", 
		"#BEE475", "#DDDDDD", "#EE67D2EB", "#FFA651", "#90FF0000", "#FFE53A", "#DDDDDD", "#FFA651"};
	
	// Note that the MET value of some exercises depend on the intensity (e.g., running). 
	public static final float FITNESS_MET[] = {5, 8, 8, 4, 9, 5.5f, 8, 3, 0, 0.9f, 1.4f, 1.2f, 0, 0, 7.5f}; 
	/**
	 * Display text beside FITNESS_MET: where FITNESS_MET holds one number per index, this may show
	 * a range or "-".
	 */
	public static final String[] FITNESS_MET_STRING = {"5", "8", "8", "4", "9~11", "5~9", "3~16", "2~5", "-", "0.9", "1.4", "1.2", "5~15", "-", "5~10"};
	public static final String[] FITNESS_MET_LEVEL = {"Moderate", "Vigorous", "Vigorous", "Moderate", "Vigorous", 
		"Moderate/Vigorous", "Moderate/Vigorous", "", "", "", "", "", "", "", "Moderate/Vigorous"};
	public static final String[] FITNESS_BODY = {"Lower body (front of thighs)", "Upper body (belly)", "Upper body (chest)", "Upper body (belly)", "Whole body", 
		"Whole body", "Whole body", "", "", "", "", "", "", "", "Lower body"};
	public static final String wikihow[] = {"http://m.wikihow.com/Do-a-Squat#Air_squat", "http://m.wikihow.com/Do-Sit-Ups", "http://m.wikihow.com/Do-a-Push-Up", "http://m.wikihow.com/Hula-Hoop", "http://m.wikihow.com/Jump-Rope", 
		"http://m.wikihow.com/Use-Elliptical-Exercise-Equipment-Effectively", "http://m.wikihow.com/Use-a-Treadmill", "http://m.wikihow.com/Take-a-Walk", "http://m.wikihow.com/Lose-Weight", "http://m.wikihow.com/Sleep-Better",
		"http://m.wikihow.com/Drive", "http://m.wikihow.com/Pick-a-Good-Place-to-Go-on-Your-First-Date", "http://m.wikihow.com/Achieve-Overall-Fitness", "http://m.wikihow.com/Calculate-Your-Target-Heart-Rate", "http://m.wikihow.com/Ride-a-Bicycle"};
	public static final String youtube[] = {"bHK4M0KZbus", "1fbU_MkV7NE", "FaIpD_zfrJI", "SszC6CYoT6k", "9E5w_aH3MfY", "7YbdzJWLBxs", "aS1vwToqa1Y", "-fD2TSL2s7I",
		"HSGYQ7cICNY", "FYANFaEGGXQ", "zPN6ec7SevU", "8ZwoVeNd0Dk", "o-50GjySwew", "rlaVnnqGilU", "MJ17szvj1gk"};
	/**
	 * Index i of langList and localeList refers to the same language. The text helpers compare
	 * these names, not the Locale objects, so renaming or reordering an entry changes which
	 * translation an index gets.
	 */
	public static final String langList[] = {"ENGLISH(US)", "ENGLISH(UK)", "SPANISH", "FRENCH", "GERMAN", "ITALIAN", "KOREAN", "RUSSIAN", "POLISH", "PORTUGUESE", "JAPANESE"};
	public static Locale localeList[] = {Locale.US, Locale.UK, new Locale("es"), new Locale("fr"), new Locale("de"), new Locale("it"), new Locale("ko"), new Locale("ru"), new Locale("pl"), new Locale("pt"), new Locale("ja", "JP")};
	
	/**
	 * Unit switch: true means km, kg and km/h; false means miles, lbs and mph.
	 */
	public static boolean isKm = false;
	public static float weight = 80; // kg
	/**
	 * Height in centimeters; both BMIFloat overloads divide it by 100 to get meters.
	 */
	public static float height = 178; // cm
	public static int age = 37; // year
	/**
	 * Index into langList and localeList. 0 is ENGLISH(US).
	 */
	public static int language = 0;
	public static boolean isTraining = false;
	public static int traingFitnessIdx = 0;
	
	public static boolean isActivityOn = true;
	public static boolean isVolumOn = true;
	public static boolean isNotiEnabled = true;
	public static boolean isFitnessStarted = false;

	public static double homeLat = -1.00f;
	public static double homeLng = -1.00f;
	public static double workLat = -1.00f;
	public static double workLng = -1.00f;

	public static boolean supportFitness = true;
	public static boolean supportWalk = true;
	public static boolean isRep = false;
	
	public static int currentControlButton = 0;
	public static int currentFragment = 0;

	public static float getMinDist(){	
		float minContinueDist = 100;  // meter
		// Gives 100 when isKm is true and 100 × 1.609 = 160.9 when it is false.
		if(isKm==false) minContinueDist = minContinueDist*1.609f;
		return minContinueDist;
	}

	/**
	 * Returns 0.5 in mph mode and 1.0 in km/h mode.
	 */
	public static float getMinSpeedDiff(){	
		float minSpeedDiff = 0.5f; // mph
		if(isKm) minSpeedDiff = 1.0f; // kph
		return minSpeedDiff;
	}

	/**
	 * Both English entries and any unmatched name keep the English default. An index outside 0 to
	 * 10 throws ArrayIndexOutOfBoundsException.
	 */
	public static String sleepTimeTxt(int language) {
		String returnVal = "Good morning! "; // Good morning!
		if(langList[language].equalsIgnoreCase("KOREAN")) returnVal = "굿모닝! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("SPANISH")) returnVal = "Buenos días! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("FRENCH")) returnVal = "Bonjour! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("GERMAN")) returnVal = "Guten Morgen! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("ITALIAN")) returnVal = "Buongiorno! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("RUSSIAN")) returnVal = "Доброе утро! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("POLISH")) returnVal = "Dzień dobry! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("PORTUGUESE")) returnVal = "Bom dia! "; // Good morning!
		else if(langList[language].equalsIgnoreCase("JAPANESE")) returnVal = "グッドモーニング "; // Good morning!
		return returnVal;
	}

	/**
	 * Same lookup as sleepTimeTxt; the trailing space leaves room for a duration such as the
	 * output of sleepTimeTTS.
	 */
	public static String sleepTimeTxt2(int language) {
		String returnVal = "You slept for "; // You slept for x hours and y minutes.
		if(langList[language].equalsIgnoreCase("KOREAN")) returnVal = "오늘 수면시간은 "; // Today's sleep time is
		else if(langList[language].equalsIgnoreCase("SPANISH")) returnVal = "Has dormido durante "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("FRENCH")) returnVal = "Tu as dormi pendant "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("GERMAN")) returnVal = "Sie schlief für "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("ITALIAN")) returnVal = "Hai dormito "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("RUSSIAN")) returnVal = "Вы спали "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("POLISH")) returnVal = "Spałeś na "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("PORTUGUESE")) returnVal = "Você dormiu por "; // You slept for x hours and y minutes.
		else if(langList[language].equalsIgnoreCase("JAPANESE")) returnVal = "今日の睡眠時間は "; // Today's sleep time is
		return returnVal;
	}
	
	/**
	 * Takes uncheckCount as seconds and spells it out as hours and minutes, dropping leftover
	 * seconds. For example, 7500 gives hour 2 and minutes 125 % 60 = 5, so the English result is
	 * "2 hours 5 minutes".
	 */
	public static String sleepTimeTTS(long uncheckCount, int language){
		String returnVal = "";
		long hour = uncheckCount/60/60;
		// Parts equal to zero are left out. Under 60 seconds the result is empty, and 3600 gives
		// "1 hours " with a trailing space.
		if(hour!=0){
			String temp = " hours ";
			if(langList[language].equalsIgnoreCase("KOREAN")) temp = " 시간 "; // hour
			else if(langList[language].equalsIgnoreCase("SPANISH")) temp = " horas "; // hour
			else if(langList[language].equalsIgnoreCase("FRENCH")) temp = " heures "; // hour
			else if(langList[language].equalsIgnoreCase("GERMAN")) temp = " Stunden "; // hour
			else if(langList[language].equalsIgnoreCase("ITALIAN")) temp = " ore "; // hour
			else if(langList[language].equalsIgnoreCase("RUSSIAN")) temp = " час "; // hour
			else if(langList[language].equalsIgnoreCase("POLISH")) temp = " godzinę "; // hour
			else if(langList[language].equalsIgnoreCase("PORTUGUESE")) temp = " hora "; // hour
			else if(langList[language].equalsIgnoreCase("JAPANESE")) temp = " 時間 "; // hour
			returnVal+=hour+temp;
		}
		// Integer division drops the seconds first, then the modulo removes the whole hours
		// already spoken.
		long minutes = (uncheckCount/60)%60;	
		if(minutes!=0){
			String temp = " minutes";
			if(langList[language].equalsIgnoreCase("KOREAN")) temp = " 분"; // minute
			else if(langList[language].equalsIgnoreCase("SPANISH")) temp = " minutos"; // minute
			else if(langList[language].equalsIgnoreCase("FRENCH")) temp = " minutes"; // minute
			else if(langList[language].equalsIgnoreCase("GERMAN")) temp = " Minuten"; // minute
			else if(langList[language].equalsIgnoreCase("ITALIAN")) temp = " minuti"; // minute
			else if(langList[language].equalsIgnoreCase("RUSSIAN")) temp = " минут"; // minute
			else if(langList[language].equalsIgnoreCase("POLISH")) temp = " minut"; // minute
			else if(langList[language].equalsIgnoreCase("PORTUGUESE")) temp = " minuto"; // minute
			else if(langList[language].equalsIgnoreCase("JAPANESE")) temp = " 分"; // minute
			returnVal+=minutes+temp;
		}
		return returnVal;
	}
	
	// The phrasing follows the configured language; the duration words follow lang
	public static String sleepTimeTTS2(long diff, int lang){
		// The leading space lets this be appended straight after another sentence. The size of
		// diff is spelled out by sleepTimeTTS and its sign picks the more or less phrase; zero
		// takes the less branch with an empty duration.
		String message = " ";
		// Both English entries match this prefix test. Korean and Japanese put their phrase before
		// the duration, the others after it.
		if(langList[language].startsWith("ENGLISH")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" more than usual.";
			else message+=" less than usual.";
		}
		else if(langList[language].equalsIgnoreCase("KOREAN")){
			message+="평소보다 ";
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" 많이 잤어요.";
			else message+=" 적게 잤어요.";
		}
		else if(langList[language].equalsIgnoreCase("RUSSIAN")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" больше, чем обычно.";
			else message+=" меньше, чем обычно.";
		}
		else if(langList[language].equalsIgnoreCase("SPANISH")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" más de lo habitual.";
			else message+=" menos de lo habitual.";
		}
		else if(langList[language].equalsIgnoreCase("FRENCH")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" plus que d'habitude.";
			else message+=" de moins que d'habitude.";
		}
		else if(langList[language].equalsIgnoreCase("GERMAN")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" über übliche.";
			else message+=" weniger als üblich.";
		}
		else if(langList[language].equalsIgnoreCase("ITALIAN")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" più del solito.";
			else message+=" meno del solito.";
		}
		else if(langList[language].equalsIgnoreCase("POLISH")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" więcej niż zwykle.";
			else message+=" mniej niż zwykle.";
		}
		else if(langList[language].equalsIgnoreCase("PORTUGUESE")){
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" mais do que o habitual.";
			else message+=" menos do que o habitual.";
		}
		else if(langList[language].equalsIgnoreCase("JAPANESE")){
			message+="いつもより ";
			message+=sleepTimeTTS(Math.abs(diff), lang);
			if(diff>0) message+=" たくさんファック.";
			else message+=" 少なくファック.";
		}
		return message;
		
		
	}

	
	/**
	 * Only Korean replaces the English text.
	 */
	public static String getErrorTxt(int language){
		String text = "Sorry, your exercise isn't recognized";
		if(langList[language].equalsIgnoreCase("KOREAN")) text = "뭐하삼?";
		return text;
	}
	
	public static String getWelcomeTxt(int language){
		String returnVal = "Welcome to Sense me."; 
		if(langList[language].equalsIgnoreCase("KOREAN")) returnVal = "만능만보기에 오신걸 환영합니다."; 
		else if(langList[language].equalsIgnoreCase("SPANISH")) returnVal = "Bienvenido a Podómetro."; 
		else if(langList[language].equalsIgnoreCase("FRENCH")) returnVal = "Bienvenue à Podomètre."; 
		else if(langList[language].equalsIgnoreCase("GERMAN")) returnVal = "Willkommen auf Schrittzähler."; 
		else if(langList[language].equalsIgnoreCase("ITALIAN")) returnVal = "Benvenuti a Pedometro."; 
		else if(langList[language].equalsIgnoreCase("RUSSIAN")) returnVal = "Добро пожаловать в Шагомер."; 
		else if(langList[language].equalsIgnoreCase("POLISH")) returnVal = "Witamy Krokomierz."; 
		else if(langList[language].equalsIgnoreCase("PORTUGUESE")) returnVal = "Bem-vindo ao Pedômetro."; 
		else if(langList[language].equalsIgnoreCase("JAPANESE")) returnVal = "万能万歩計へようこそ。"; 
		return returnVal;
	}
	
	
	/**
	 * Only Korean and Japanese replace the English text.
	 */
	public static String getNewBestTxt(int language){
		String text = "New Best!"; 
		if(langList[language].equalsIgnoreCase("KOREAN")) text = "최고기록!"; 
		else if(langList[language].equalsIgnoreCase("JAPANESE")) text = "最高記録!"; 
		return text;
	}

	
	/**
	 * isBest picks the opening phrase and mType is inserted as given. FITNESS_SCORE[fitnessID]
	 * then decides whether currentCount or currentDist is appended.
	 */
	public static String getStopTxt(int fitnessID, String mType, boolean isBest, int currentCount, float currentDist, int language){
		String text = "";
		if(isBest){
			if(langList[language].equalsIgnoreCase("KOREAN")) text = "축하합니다! "+mType + " 최고기록달성! ";
			else text = "Congraturation! " + mType + " New best! ";			
		}
		else{
			if(langList[language].equalsIgnoreCase("KOREAN")) text = "잘했어요! " + mType + ". "; 
			else text = "Good job! " + mType + ". ";			
		}
		
		if(!FITNESS_SCORE[fitnessID].equals("DIST")) {
			if(langList[language].equalsIgnoreCase("KOREAN")) text += (currentCount) + " 회.";
			else if(langList[language].equalsIgnoreCase("JAPANESE")) text += (currentCount) + " 回.";
			else text += (currentCount) + " reps.";
		}
		else{
			// currentDist goes through DistKString. With isKm false, 3218 becomes 3218 × 0.621 ≈
			// 1998.4 and is shown as "2.0", followed by "mile." with no space.
			if(langList[language].equalsIgnoreCase("KOREAN")) text += (DistKString(currentDist)) + getDistUnit() + ".";
			else text += (DistKString(currentDist)) + getDistUnit() + ".";
		}
		
		return text;
	}
	
	/**
	 * Same count-or-distance choice as getStopTxt, worded as today's total. Korean and Japanese
	 * have their own text; every other language gets English.
	 */
	public static String getStopTxtTotal(int fitnessID, int language, int totalCount, float totalDist){
		String text = "";
		if(!FITNESS_SCORE[fitnessID].equals("DIST")) {
			if(langList[language].equalsIgnoreCase("KOREAN")) text += "오늘 총" + (totalCount) + "회.";
			else if(langList[language].equalsIgnoreCase("JAPANESE")) text += "今日の合計" + (totalCount) + "回.";
			else text += "Today total " + (totalCount) + " reps.";
		}
		else{
			if(langList[language].equalsIgnoreCase("KOREAN")) text += "오늘 총" + DistKString(totalDist) + getDistUnit() + ".";
			else if(langList[language].equalsIgnoreCase("JAPANESE")) text += "今日の合計" + DistKString(totalDist) + getDistUnit() + ".";
			else text += "Today total " + DistKString(totalDist) + getDistUnit() + ".";
		}
		
		return text;
	}
	
	public static String getScoreUnit(int fitnessID){
		// REPS and ACT both give "reps"; only DIST follows isKm.
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")? getDistUnit(): "reps";
	}
	
	public static String getDistUnit(){
		return isKm?"km":"mile";
	}
	
	public static String getSpeedUnit(int fitnessID){
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")? (isKm?"km/h":"mph"):"rpm";
	}
	
	/**
	 * t is in milliseconds, and under one second the method returns 0, which keeps the rounded
	 * seconds in the divisor from being 0. dist is divided as passed, with no unit conversion. For
	 * example, count 30 with t 59600 rounds to 60 s and gives 30 per minute.
	 */
	public static float paceNoUnit(int fitnessID, float dist, int count, long t){
		if(t<1000) return 0;
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")? dist/(Math.round(t/1000.0f)/3600.0f): count/(Math.round(t/1000.0f)/60.0f);
	}
	
	/**
	 * Same as paceNoUnit, except that distance first goes through DistK. 5000 m over t 1800000 ms
	 * is 0.5 h, giving 10 in km mode or 3.105 / 0.5 ≈ 6.2 in mile mode.
	 */
	public static float pace(int fitnessID, float dist, int count, long t){
		if(t<1000) return 0;
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")? DistK(dist)/(Math.round(t/1000.0f)/3600.0f): count/(Math.round(t/1000.0f)/60.0f);
	}
	
	/**
	 * Here t is divided directly by 3600 or 60, so it is taken as seconds, unlike the millisecond
	 * input of pace. Values below 1 are raised to 1 so the division never uses zero.
	 */
	public static String paceString(int fitnessID, float dist, int count, long t){
		if(t<1){t=1;}
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")? String.format("%.1f", DistK(dist)/(t/3600.0f)) :  String.format("%.0f", count/(t/60.0f));
	}
	
	
	/**
	 * dt is in milliseconds and has no guard: with dt 0 the float division gives Infinity, or NaN
	 * when the numerator is also 0, rather than throwing. For example, dCount 12 over dt 6000 is
	 * 0.1 min, giving 120.
	 */
	public static float speed(int fitnessID, long dt, float dDist, int dCount){
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")? DistK(dDist)/(dt/1000.0f/3600.0f) : dCount/(dt/1000.0f/60.0f);
	}
	
	/**
	 * Meters in, kilometers out, or miles through the 0.621 factor when isKm is false: 1000 gives
	 * 1.0 or 0.621.
	 */
	public static float DistK(float dist){
		if(isKm==false) dist = dist*0.621f; // Convert to mile
		return dist/1000.0f;
	}
	
	public static String DistKString(float dist){
		if(isKm==false) dist = dist*0.621f; // Convert to mile
		return String.format("%.1f", dist/1000.0f);
	}
	
	public static String getWeightUnit(){
		return isKm?"kg":"lbs";
	}
	
	/**
	 * Takes kilograms, and NaN becomes 0 so it prints "0.0". In pound mode, 80 becomes 80 ×
	 * 2.2046225 ≈ 176.4.
	 */
	public static String WeightString(float mweight){
		if(Float.isNaN(mweight)) mweight=0;
		if(isKm==false) mweight = mweight*2.2046225f; // Convert to lbs
		return String.format("%.1f", mweight);
	}
	
	public static String WeightStringInt(float mweight){
		if(Float.isNaN(mweight)) mweight=0;
		if(isKm==false) mweight = mweight*2.2046225f; // Convert to lbs
		return String.format("%.0f", mweight);
	}
		
	// For input only
	public static String WeightString(String mweight){
		// Text that is not numeric makes parseFloat throw NumberFormatException. Locale.US always
		// writes a period as the decimal separator, which Float.parseFloat reads back whatever the
		// device locale.
		float weightF = Float.parseFloat(mweight);
		if(isKm==false) weightF = weightF*2.2046225f; // Convert to lbs
		return String.format(Locale.US, "%.1f", weightF);
	}
	
	/**
	 * Reads the string as kilograms with no unit check and divides by height in meters twice: 80
	 * with height 178 gives 80 / 1.78 / 1.78 ≈ 25.2.
	 */
	public static Float BMIFloat(String mweightS){
		float weightKg = Float.parseFloat(mweightS);
		float heightM = height/100.0f;
		float bmi = weightKg/heightM/heightM;
		return bmi;
	}
	
	/**
	 * Unlike the String overload, this takes weight in the display unit and first turns pounds
	 * back into kilograms when isKm is false. A null argument fails when it is unboxed.
	 */
	public static Float BMIFloat(Float weightF){
		if(isKm==false) weightF = weightF/2.2046225f; // Convert to kg
		float heightM = height/100.0f;
		float bmi = weightF/heightM/heightM;
		return bmi;
	}
	
	// Based on input data
	// For Display
	public static Float WeightFloat(String mweightS){
		// Reads the string as kilograms and returns it in the display unit: pounds when isKm is
		// false, unchanged otherwise.
		float weightF = Float.parseFloat(mweightS);
		if(isKm==false) weightF = weightF*2.2046225f; // Convert to lbs
		return weightF;
	}
	
	/**
	 * The reverse of WeightFloat: reads the display unit and returns kilograms, so 176.4 in pound
	 * mode becomes about 80.
	 */
	public static Float WeightFloat2(String mweightS){
		float weightF = Float.parseFloat(mweightS);
		if(isKm==false) weightF = weightF/2.2046225f; // Convert to kg
		return weightF;
	}
}
