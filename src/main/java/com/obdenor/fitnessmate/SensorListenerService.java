/*
 * Runs as a long-lived background Android service that turns phone sensors and location fixes into
 * daily activity records: steps, detected repetitive exercises, sleep periods, transport routes
 * and stationary places. onCreate loads user settings, then sets up the step counter, places and
 * routes, motion sensors and alarms in that order. From then on, listener callbacks fill counters
 * held in fields. Those counters are flushed to the workout databases and announced through
 * text-to-speech, notifications and local "updateFragment" broadcasts. Sleep timing, the route
 * string, the peak time and goal ratios are mirrored into shared preferences so they survive the
 * process being killed and restarted by the alarms this service schedules for itself.
 */
package com.obdenor.fitnessmate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The service is its own text-to-speech init listener and its own activity-recognition connection
 * callback, so speech readiness (onInit) and the client connection (onConnected) both come back
 * into this instance.
 */
public class SensorListenerService extends Service implements TextToSpeech.OnInitListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    // duty cycle
    private AlarmManager alarmManager;
    /**
     * Broadcast of the "DutyCycle" action, fired every wakeupPeriod. On APIs above KitKat it is
     * armed with one-shot setExact, so dutyReceiver must re-arm it on every tick or the cycle
     * stops.
     */
    private PendingIntent pendingIntentRev;
    private BroadcastReceiver dutyReceiver;
    /**
     * Minimum interval in milliseconds for network location requests: 300000 ms, so at most one
     * network fix every five minutes.
     */
    private static final long defaultUpdateTime = 300000;
    /**
     * Period of the duty-cycle alarm in milliseconds (2 s between checks that the motion listener
     * is still registered).
     */
    private static final long wakeupPeriod = 2000;
    /**
     * Delay in milliseconds between a screen-off broadcast and the re-registration of the motion
     * listener in screenOffReceiver.
     */
    public static final int SCREEN_OFF_RECEIVER_DELAY = 500;

    // Gyro Sensor
    private float pitchValue, speechRateValue, referenceDist;
    /**
     * Accelerometer listener, created only when the step counter or the gyroscope path is
     * unavailable; it then serves as step source and as sleep detector.
     */
    private AccelEventListener myAccelListener;
    /**
     * Gyroscope listener, created only when fitness detection is supported. When both listeners
     * exist, this one is the primary and is the one the duty cycle and screen-off handling keep
     * registered.
     */
    private GyroEventListener mySensorListener;
    /**
     * sampleFreq and sampleFreq2 hold SensorManager delay constants (GAME or FASTEST), not rates
     * in hertz. fitnessID is the id of the exercise currently being counted.
     */
    private int sampleFreq, sampleFreq2, fitnessID;
    /**
     * startTime is the wall-clock start of the current exercise. referenceTime is the travel time
     * in milliseconds at which the next speed check is due.
     */
    private long startTime, referenceTime;
    private Sensor gyroSensor, accelSensor;
    private SensorManager mySensorManager;
    /**
     * One-shot listeners that measure the real delivery rate of the gyroscope and accelerometer,
     * then unregister themselves.
     */
    private SensorEventListener freqEstimater, freqEstimater2;
    /**
     * isFirstUpdate stays true from updateOnStart until the first counted repetition. updateOnStop
     * reads it to skip sessions with no reps.
     */
    private boolean isFirstUpdate, newBest;
    private long sampleCount, sampleTime, sampleCount2, sampleTime2;
    /**
     * travelSpeedState remembers the last spoken speed cue: -1 after "speed down", 1 after "speed
     * up", 0 otherwise, so the same cue is not repeated every five seconds.
     */
    private int travelCount, travelSpeedState;
    private float travelDist, travelSpeedAvg, travelSpeedPrev;
    /**
     * stdReps, avgReps and maxScore are the user's history for the current exercise, loaded from
     * the workout summary in updateOnStart.
     */
    private float travelCal, stdReps, avgReps, maxScore;
    private long travelTime;
    /**
     * wakeupCount is the number of stillness-to-motion breaks counted during the current sleep; it
     * is stored as the count of the sleep record.
     */
    private int wakeupCount, runCountTemp;
    /**
     * Running sum of Utility.wakeupCUSUM values during a sleep. Once it passes 70000,
     * updateOnSleep ends or discards the sleep.
     */
    private float wakeupTime;
    /**
     * sleepTime holds the sleep start in epoch milliseconds while isSleep is true. After a
     * recorded wake-up it is reassigned to the sleep length in seconds. sleepStartTime is when the
     * latest stillness began, and positivePeakTime is a sensor timestamp in nanoseconds handed to
     * the motion listeners.
     */
    private long sleepTime, sleepStartTime, positivePeakTime;
    private boolean isSleep;

    // Pedometer
    private Sensor stepCounterSensor;
    private SensorEventListener stepCounterListener;
    /**
     * pedoCache is the last cumulative step-counter reading, and 0 means no baseline yet. distPedo
     * is the per-step distance. pedoCal and pedoDist accumulate steps not yet written to the
     * database.
     */
    private float pedoCache = 0, distPedo, pedoCal, pedoDist;
    /**
     * pedoTupleId is the database row of today's walking record (id 7). pedoTime is the sensor
     * timestamp of the last counted step event, in nanoseconds.
     */
    private long pedoDuration, pedoTupleId, pedoTime;
    /**
     * pedoCount counts steps since the last database flush and returns to 0 after each flush.
     * pedoTotal counts all of today's steps and drives the goal notification and progress bar.
     */
    private int pedoCount, pedoTotal;
    /**
     * Cleared once the walk-goal notification has been shown, so it fires at most once per day;
     * the midnight reset sets it again.
     */
    private boolean walkNoti = true;

    //Location related
    private GisPlace place;
    private GisRoute route;
    /**
     * Row id of the open stationary-place record, or -1 when no place is open. Several methods
     * test for -1 before updating.
     */
    private long placeId;
    /**
     * Persisted route state: start time, start latitude, start longitude, end time, end latitude
     * and end longitude, comma-separated with a trailing comma. An empty string means no route in
     * progress.
     */
    private String routeString;
    /**
     * Place list refreshes are throttled: a refresh happens when the place end time moves more
     * than placeUpdateTimeThreshold past lastPlaceUpdateTime.
     */
    private long lastPlaceUpdateTime, placeUpdateTimeThreshold;
    private LocationManager locationManager;
    private LocationListener locationListenerWiFi, locationListenerGPS;
    /**
     * True while a short GPS request is active. It stops repeated triggers, and gpsTurnoff checks
     * it before removing updates.
     */
    private boolean isGPStriggered;
    /**
     * lastGoodFix is the time of the last fix with accuracy within 150 m. lastLocationFix is the
     * time of the last network fix. sensorTime is the motion listener's sensor time at the
     * previous network fix, starting at -1 so the first comparison never matches.
     */
    private long lastGoodFix = 0, lastLocationFix = 0, sensorTime = -1, sensorTimeNow;
    /**
     * isFirstPlace makes the very first accurate fix open a place at once, with no start-detection
     * delay. isForegroundEnabled mirrors the "isForegroundEnabled" preference.
     */
    private boolean isFirstPlace, isForegroundEnabled;

    // Fitness update
    private boolean fitNoti = true;
    /**
     * Minutes of fitness activity counted today. It is compared with Config.fitnessGoal to show
     * the goal notification once.
     */
    private float fitTotal = 0;

    // Database
    private WorkoutItemDBUtil workoutItemDBUtil;
    private LocationDBUtil locationDBUtil;
    private WorkoutDBUtil workoutDBUtil;

    // Misc
    private long timeDurationMSPedo;
    /**
     * The service itself, kept final so anonymous listeners and runnables can use it as a Context.
     */
    final Context context = this;
    /**
     * Last ongoing notification built. It is used by startForeground and reposted under id 1 by
     * updateNotificationState.
     */
    private Notification noti;

    // Shared Preference
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor edit;
    /**
     * While true, speakOut, speakOutAdd and speakOutAddBypass stay silent, so an urgent
     * announcement is not flushed by a rep count; waitSpeak clears it.
     */
    private boolean isSpeak;

    private BroadcastReceiver arReceiver;
    private ActivityRecognitionClient arclient;
    /**
     * True between startAR and stopAR. arTurnoff checks it so activity recognition is stopped only
     * if still running.
     */
    private boolean isARtriggered;
    /**
     * PendingIntent for ActivityRecognitionService, created in onConnected and reused by stopAR to
     * remove the updates.
     */
    private PendingIntent pIntent;
    /**
     * Daily broadcast of the "resetWorkoutUI" action, handled by resetUIReceiver shortly after
     * midnight.
     */
    private PendingIntent pendingIntentDay;
    private BroadcastReceiver resetUIReceiver;

    /**
     * Settings are loaded into the static Config fields before any setup because the setup methods
     * read them. pedoSetup must precede sensorSetup, which reads Config.supportWalk. locSetup must
     * precede initNotification, which dereferences route. alarmSetup must follow sensorSetup
     * because it picks its receiver by which motion listener exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        workoutItemDBUtil = new WorkoutItemDBUtil(this);
        workoutDBUtil = new WorkoutDBUtil(this);
        locationDBUtil = new LocationDBUtil(this);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sharedPrefs.edit();
        // These preferences are stored as strings, so they are parsed here; a value that is not a
        // number throws NumberFormatException and aborts onCreate.
        Config.height = Float.parseFloat(sharedPrefs.getString("prefUserHeight", "178"));
        Config.weight = Float.parseFloat(sharedPrefs.getString("prefUserWeight", "80"));
        Config.age = Integer.parseInt(sharedPrefs.getString("prefUserAge", "37"));
        Config.language = Integer.parseInt(sharedPrefs.getString("TTSLanguage", "0"));
        Config.isVolumOn = sharedPrefs.getBoolean("prefVoiceFeedback", true);
        isForegroundEnabled = sharedPrefs.getBoolean("isForegroundEnabled", false);
        Config.isKm = sharedPrefs.getBoolean("prefDistanceUnit", false);
        Config.isNotiEnabled = sharedPrefs.getBoolean("prefNotification", false);
        Config.isFitnessStarted = sharedPrefs.getBoolean("isFitnessStarted", false);
        // -1 marks an unset home or work location; initNotification measures the current place
        // against these coordinates with a 150 m radius.
        Config.homeLat = sharedPrefs.getFloat("homeLat", -1f);
        Config.homeLng = sharedPrefs.getFloat("homeLng", -1f);
        Config.workLat = sharedPrefs.getFloat("workLat", -1f);
        Config.workLng = sharedPrefs.getFloat("workLng", -1f);

        mHandler = new Handler();
        // State persisted by earlier runs is restored so a route, a sleep in progress and the
        // accumulated wake-up score carry over a process restart.
        routeString = sharedPrefs.getString("routeString", "");
        positivePeakTime = sharedPrefs.getLong("positivePeakTime", 0);
        isSleep = sharedPrefs.getBoolean("isSleep", false);
        sleepTime = sharedPrefs.getLong("sleepTime", 0);
        sleepStartTime = sharedPrefs.getLong("sleepStartTime", 0);
        wakeupTime = sharedPrefs.getFloat("wakeupTime", 0f);
        wakeupCount = 0;

        // The run count is read from a separately named preference file, not the default one. Only
        // a first or second run that has never saved a peak time counts as first run; that
        // triggers the welcome speech in onInit and lets the first accurate fix open a place at
        // once.
        runCountTemp = getSharedPreferences("com.obdenor.fitnessmate", Context.MODE_PRIVATE).getInt("runcount", 0);
        if ((runCountTemp <= 1) && (positivePeakTime == 0)) {
            isFirstRun = true;
            isFirstPlace = true;
        } else {
            isFirstRun = false;
            isFirstPlace = false;
        }

        // Both fix timers start at now, so onStartCommand waits its full 54 and 27 minutes before
        // forcing GPS or re-requesting network updates.
        lastGoodFix = lastLocationFix = System.currentTimeMillis();

        mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Without a gyroscope, or on a device flagged by Utility.isSpecialDevice, the service
        // always runs in the foreground under notification id 1, the same id
        // updateNotificationState later reposts.
        if (gyroSensor == null) isForegroundEnabled = true;
        if (Utility.isSpecialDevice()) isForegroundEnabled = true;

        if (isForegroundEnabled) {
            enableForeground();
            if (noti != null) startForeground(1, noti);
        }

        // Register to receive onResume messages
        LocalBroadcastManager.getInstance(this).registerReceiver(onResumeMsg, new IntentFilter("onResume"));
        pedoSetup();
        locSetup();
        sensorSetup();
        alarmSetup();
        // Today's fitness minutes are taken from the selector-1 sum of record 12 divided by 60. If
        // the goal is already passed, fitNoti is cleared so no goal notification is shown again
        // today.
        fitTotal = workoutItemDBUtil.getTodaySum(12, 1) / 60f;
        if (fitTotal > Config.fitnessGoal) fitNoti = false;

        pitchValue = 1f;
        speechRateValue = 1f;
        // onInit runs later, asynchronously, once the speech engine is ready; speech settings and
        // the welcome phrase are applied there.
        tts = new TextToSpeech(context, this);
        mHandler = new Handler();

        initNotification();

        isARtriggered = false;

        // Handles labels broadcast while activity recognition is running. "In Vehicle" only stops
        // recognition and keeps the car mode set by routeTest. "On Bicycle" also stores the bike
        // mode, which makes routeTest keep triggering GPS and onStopRoute record the route as id
        // 14.
        arReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("Activity").equalsIgnoreCase("In Vehicle")) {
                    stopAR();
                } else if (intent.getStringExtra("Activity").equalsIgnoreCase("On Bicycle")) {
                    stopAR();
                    edit.putInt("routeMode", Config.MOT_BIKE).commit();
                }
            }
        };

        // The screen-off receiver is registered on the service context and is unregistered in
        // finalizeService.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Sets up two alarms and their receivers. The first is the 2 s duty cycle, which re-registers
     * the primary motion listener whenever that listener has paused itself. The second is the
     * daily reset at 00:00:05. Above KitKat, both use one-shot setExact and are re-armed by their
     * receivers; older APIs use setRepeating, so those receivers do not re-arm.
     */
    private void alarmSetup() {
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        pendingIntentRev = PendingIntent.getBroadcast(this, 0, new Intent("DutyCycle"), 0);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wakeupPeriod, pendingIntentRev);
        } else{
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), wakeupPeriod, pendingIntentRev);
        }

        // sensorSetup always creates at least one listener, so one branch applies. When both
        // exist, the gyroscope listener is the one kept alive.
        if (mySensorListener != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                dutyReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wakeupPeriod, pendingIntentRev);
                        if (!mySensorListener.isActive) mySensorManager.registerListener(mySensorListener, gyroSensor, sampleFreq);
                    }
                };
            } else {
                dutyReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!mySensorListener.isActive) mySensorManager.registerListener(mySensorListener, gyroSensor, sampleFreq);
                    }
                };
            }
        } else if (myAccelListener != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                dutyReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wakeupPeriod, pendingIntentRev);
                        if (!myAccelListener.isActive) mySensorManager.registerListener(myAccelListener, accelSensor, sampleFreq2);
                    }
                };
            } else {
                dutyReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!myAccelListener.isActive) mySensorManager.registerListener(myAccelListener, accelSensor, sampleFreq2);
                    }
                };
            }
        }
        registerReceiver(dutyReceiver, new IntentFilter("DutyCycle"));

        // Request code 1 keeps this PendingIntent separate from the duty-cycle one (code 0).
        pendingIntentDay = PendingIntent.getBroadcast(this, 1, new Intent("resetWorkoutUI"), 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 5);
        long startTime = calendar.getTimeInMillis();
        // If today's 00:00:05 has already passed, the alarm moves one day ahead: a service started
        // at 14:00 first fires at 00:00:05 the next day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) startTime += AlarmManager.INTERVAL_DAY;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntentDay);
        } else{
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_DAY, pendingIntentDay);
        }

        // Runs just after midnight and closes out the previous day. It writes a summary of
        // walking, fitness, transport and stationary time, and opens a new walking record. Each
        // goal ratio is a moving average, 0.8 × old + 0.2 × (100 if the goal was met, else 0).
        // Example: an old ratio of 50 with the goal met becomes 0.8 × 50 + 0.2 × 100 = 60.
        resetUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntentDay);
                }

                // Commit walking
                int walkID = 7;
                // Unsaved steps are flushed into the old walking row before it is read back, so
                // the summary appended below includes them.
                if (pedoCount != 0) workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration / 1000, pedoDist, pedoCal, false);
                pedoCount = 0;
                pedoDuration = 0;
                pedoDist = 0;
                pedoCal = 0;
                walkNoti = true;
                pedoTotal = 0;
                WorkoutItemDBTuple tuple = workoutItemDBUtil.getTuple(pedoTupleId);
                // The previous day's walking total goes into the summary table. A new walking row
                // for the new day is then inserted and registered as the temporary tuple.
                workoutDBUtil.appendTuple(pedoTupleId, walkID, tuple.getDuration(), tuple.getCount(), tuple.getDistance(), (System.currentTimeMillis()) / 1000);
                float percent1 = sharedPrefs.getFloat("walk_goalRatio", 0);
                float percent2 = 0;
                if (tuple.getCount() >= Config.walkGoal) percent2 = 100;
                edit.putFloat("walk_goalRatio", 0.8f * percent1 + 0.2f * percent2).commit();
                pedoTupleId = workoutItemDBUtil.insertTuple(walkID, System.currentTimeMillis() / 1000, 0, 0, 0f, 0f, "");
                workoutDBUtil.appendTempTuple(pedoTupleId, walkID, System.currentTimeMillis() / 1000);

                // Commit fitness
                fitNoti = true;
                fitTotal = 0;
                int fitnessID = 12;
                // Selector 4 is used throughout as the number of records; a fitness summary is
                // written only if yesterday had at least one session.
                int count = (int) workoutItemDBUtil.getYesterdaySum(fitnessID, 4);
                if (count > 0) {
                    tuple = workoutItemDBUtil.getLastTuple(fitnessID);
                    workoutDBUtil.appendTuple(tuple.getId(), fitnessID, tuple.getDuration(), tuple.getCount(), tuple.getDistance(), (System.currentTimeMillis()) / 1000);
                    percent1 = sharedPrefs.getFloat("fitness_goalRatio", 0);
                    percent2 = 0;
                    // Durations are stored in seconds, so dividing by 60 gives minutes to compare
                    // with Config.fitnessGoal.
                    if (tuple.getDuration() / 60 >= Config.fitnessGoal) percent2 = 100;
                    edit.putFloat("fitness_goalRatio", 0.8f * percent1 + 0.2f * percent2).commit();
                }

                // Commit transport
                fitnessID = 10;
                count = (int) workoutItemDBUtil.getYesterdaySum(fitnessID, 4);
                if (count > 0) {
                    tuple = workoutItemDBUtil.getLastTuple(fitnessID);
                    // The transport summary sums yesterday's duration and distance over all
                    // transport records, but takes the start time of the last one.
                    long duration = (long) workoutItemDBUtil.getYesterdaySum(fitnessID, 1);
                    float distance = workoutItemDBUtil.getYesterdaySum(fitnessID, 3);
                    workoutDBUtil.appendTuple(tuple.getId(), fitnessID, duration, count, distance, tuple.getStartTime());
                    percent1 = sharedPrefs.getFloat("transport_goalRatio", 0);
                    percent2 = 0;
                    if (Config.DistK(distance) >= Config.travelGoal) percent2 = 100;
                    edit.putFloat("transport_goalRatio", 0.8f * percent1 + 0.2f * percent2).commit();
                }

                // Commit stationary
                fitnessID = 11;
                count = (int) workoutItemDBUtil.getYesterdaySum(fitnessID, 4);
                if (count > 0) {
                    tuple = workoutItemDBUtil.getLastTuple(fitnessID);
                    long duration = (long) workoutItemDBUtil.getYesterdaySum(fitnessID, 1);

                    float calorie = tuple.getCalorie();
                    // Stored durations are seconds. Above 72000 s (20 h), 25200000 ms (7 h) is
                    // costed at the sleep rate (id 9) and the rest at the stationary rate. Above
                    // 54000 s (15 h), 90% of the time is costed. Example: a 21 h stay gives 14 h
                    // stationary plus 7 h sleep.
                    if (tuple.getDuration() > 72000) {
                        calorie = Utility.calorieCal(11, 0, tuple.getDuration() * 1000 - 25200000, Config.weight) + Utility.calorieCal(9, 0, 25200000, Config.weight);
                    } else if (tuple.getDuration() > 54000) {
                        calorie = Utility.calorieCal(11, 0, (long) (tuple.getDuration() * 1000 * 0.9f), Config.weight);
                    }
                    if (tuple.getDuration() > 54000)
                        workoutItemDBUtil.updateTuplePlace(tuple.getId(), tuple.getStartTime(), tuple.getDuration(), calorie, null);
                    workoutDBUtil.appendTuple(tuple.getId(), fitnessID, duration, count, 0, tuple.getStartTime());
                    // If the current place is still being extended past midnight, a new place
                    // record is opened at the current time, lasting 1000 ms, so the new day gets
                    // its own row.
                    if (place.extendDetect(System.currentTimeMillis())) {
                        long tempTime = System.currentTimeMillis();
                        place.setStartTime(tempTime);
                        place.setEndTime(1000 + tempTime);
                        onStartPlace();
                    }

                    percent1 = sharedPrefs.getFloat("stationary_goalRatio", 0);
                    percent2 = 0;
                    if (count >= Config.placeGoal) percent2 = 100;
                    edit.putFloat("stationary_goalRatio", 0.8f * percent1 + 0.2f * percent2).commit();
                }

                // Asks the UI to refresh fragment 2 rows 0–6 and 14, and fragment 1 rows 7–13.
                for (int i=0; i<7; i++) updateFragment(2, i, false);
                updateFragment(2, 14, false);
                for (int i=7; i<=13; i++) updateFragment(1, i, false);

                // Re-register the step counter listener
                if (pedoCheck()) {
                    Handler pedoHandler = new Handler();
                    pedoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mySensorManager.unregisterListener(stepCounterListener);
                            mySensorManager.registerListener(stepCounterListener, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }, 5000);
                }

                // Foreground mode is dropped every night and persisted as off; the
                // network-location watchdog in locSetup switches it back on if sensor time stops
                // advancing.
                if (isForegroundEnabled) stopForeground(true);
                edit.putBoolean("isForegroundEnabled", false).commit();
                isForegroundEnabled = false;
                System.gc();
            }
        };
        registerReceiver(resetUIReceiver, new IntentFilter("resetWorkoutUI"));
    }


    ////////////////////// Text to Speech /////////////////////////////////

    private TextToSpeech tts;
    private boolean isFirstRun;
    /**
     * Posted 500 or 1000 ms after an urgent phrase to lift the isSpeak block, so counting speech
     * can resume without cutting the phrase off.
     */
    private final Runnable waitSpeak = new Runnable() {
        @Override
        public void run() {
            isSpeak = false;
        }
    };
    private Handler mHandler;

    /**
     * Applies the current rate and pitch and picks the language by the "TTSLanguage" index into
     * Config.localeList. If that language is missing or unsupported, index 0 is used and persisted
     * instead. Exceptions are logged, not rethrown, so a failing engine leaves the service running
     * without speech.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                tts.setSpeechRate(speechRateValue);
                tts.setPitch(pitchValue);

                Config.language = Integer.parseInt(sharedPrefs.getString("TTSLanguage", "0"));
                int result = tts.setLanguage(Config.localeList[Config.language]);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "Initilization Failed!"+Config.language);
                    Config.language = 0;
                    edit.putString("TTSLanguage", "0"); edit.commit();
                    tts.setLanguage(Config.localeList[Config.language]);
                }
                speechRateValue = 1f;
                pitchValue = 1f;
                // The welcome phrase is spoken once per process and only on a first run, as
                // decided in onCreate.
                if (isFirstRun) {
                    speakOutUrgent(Config.getWelcomeTxt(Config.language));
                    isFirstRun = false;
                }
            } else Log.e("TTS", "Initilization Failed!");
        } catch (Exception e) {
            Log.e("TTS", "Initilization Failed due to exception!"+e.getMessage());
        }
    }

    /**
     * Flushes the speech queue and ignores isSpeak. If speak does not return SUCCESS, the engine
     * is shut down and rebuilt, and onInit then reapplies language, rate and pitch.
     */
    private void speakOutUrgent(String txt){
        if (Config.isVolumOn) {
            tts.setSpeechRate(speechRateValue);
            tts.setPitch(pitchValue);
            int code = tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
            if (code != TextToSpeech.SUCCESS) {
                tts.stop();
                tts.shutdown();
                tts = null;
                tts = new TextToSpeech(context, this);
            }
        }
    }

    /**
     * Used for rep counts and distances; QUEUE_FLUSH means only the newest number is heard when
     * reps come faster than speech.
     */
    private void speakOut(String txt) {
        if ((!isSpeak) && (Config.isVolumOn) && (tts != null)) {
            tts.setSpeechRate(speechRateValue);
            tts.setPitch(pitchValue);
            tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Appends 500 ms of silence and then the text after whatever is already queued, so a daily
     * total follows the stop summary instead of replacing it.
     */
    private void speakOutAdd(String txt){
        if ((!isSpeak) && (Config.isVolumOn)) {
            tts.setSpeechRate(speechRateValue);
            tts.setPitch(pitchValue);
            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            tts.speak(txt, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * updateOnSleep calls this with an empty string to flush pending speech before queuing the
     * sleep report 7 s later.
     */
    private void speakOutUrgentBypass(String txt){
        if (Config.isVolumOn) {
            tts.setSpeechRate(speechRateValue);
            tts.setPitch(pitchValue);
            int code = tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
            if (code != TextToSpeech.SUCCESS) {
                tts.stop();
                tts.shutdown();
                tts = null;
                tts = new TextToSpeech(context, this);
            }
        }
    }

    /**
     * Queued like speakOutAdd; the sleep report uses it for its sentences so they play in order.
     */
    private void speakOutAddBypass(String txt){
        if ((!isSpeak) && (Config.isVolumOn)) {
            tts.setSpeechRate(speechRateValue);
            tts.setPitch(pitchValue);
            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
            tts.speak(txt, TextToSpeech.QUEUE_ADD, null);
        }
    }

    // Return a value between 0 and 2
    private float changePitch(float avg, float std, float reps) {
        float pitch = 1f;
        if (std==0) std = avg / 2;
        if (reps > avg && avg!=0 && std!=0) {
            pitch = Math.min(1.8f, 1 + 0.5f/std*(reps - avg));
        }
        return pitch;
    }

    // Return a value between 0.5 and 3
    private float changeSpeechRate(float timeDiffMS) {
        float speechRate;
        if (timeDiffMS < 400) speechRate = 3f;
        else if (timeDiffMS > 2000) speechRate = 0.5f;
        else if (timeDiffMS > 1000) speechRate = 1f - (timeDiffMS - 1000) * 0.5f / 1000f;
        else speechRate = 3 - (timeDiffMS - 400) * 2f / 600f;
        return speechRate;
    }

    //////////////// Sensor //////////////////////////////////////////////////

    private void sensorSetup() {
        Config.supportFitness = true;
        mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroSensor != null) {
            dataFreqEstimate();
        } else {
            Config.supportFitness = false; // phone doesn't have gyro
        }

        if (Config.supportFitness && !pedoCheck() && !Config.isFitnessStarted) Config.supportFitness = false;
        if (Config.supportFitness) {
            mySensorListener = new GyroEventListener(context);
            mySensorListener.setOnMotionListener(new GyroEventListener.OnMotionListener() {
                @Override
                public void onStart(int fitnessIDIn, int travelCountIn) {
                    // An id of -1 means the listener could not name the exercise, so no session is
                    // opened.
                    if (fitnessIDIn != -1) {
                        fitnessID = fitnessIDIn;
                        startTime = System.currentTimeMillis();
                        updateOnStart(fitnessID, travelCountIn);
                        Config.isRep = true;
                    }
                }
                @Override
                public void onUpdate(boolean updated, long timeDuration) {
                    updateOnRep(updated, timeDuration);
                }
                @Override
                public void onStop() {
                    updateOnStop();
                    Config.isRep = false;
                }
                @Override
                public void onPause() {
                    // The listener pauses itself by being unregistered; the next duty-cycle tick
                    // registers it again once its isActive flag is false.
                    mySensorManager.unregisterListener(mySensorListener);
                }
                @Override
                public void onWakeup(long duration) {
                    updateOnWakeup(duration);
                    // Without a hardware step counter, a wake-up also restarts the accelerometer
                    // listener so steps are counted from the accelerometer.
                    if (!Config.supportWalk && myAccelListener != null && !myAccelListener.isActive) {
                        myAccelListener.forceWakeup();
                        mySensorManager.registerListener(myAccelListener, accelSensor, sampleFreq2);
                    }
                }
                @Override
                public void onSleep(long duration) {
                    updateOnSleep(duration);
                }
            });
        }

        if (!Config.supportWalk || !Config.supportFitness) {
            accelSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            myAccelListener = new AccelEventListener(context);
            myAccelListener.setOnAccelListener(new AccelEventListener.OnAccelListener() {
                @Override
                public void onPause() {
                    // The accelerometer stays registered while the gyroscope listener is active,
                    // and is paused only when no gyroscope listener is running.
                    if (mySensorListener == null) {
                        mySensorManager.unregisterListener(myAccelListener);
                    } else if (!mySensorListener.isActive) {
                        mySensorManager.unregisterListener(myAccelListener);
                    }
                }
                @Override
                public void onWakeup(long duration) {
                    // Sleep and wake events from the accelerometer are used only when the
                    // gyroscope listener is absent, so one source drives sleep detection.
                    if (!Config.supportFitness) updateOnWakeup(duration);
                }
                @Override
                public void onSleep(long duration) {
                    if (!Config.supportFitness) updateOnSleep(duration);
                }
                @Override
                public void onStep(long count, long timeDuration) {
                    // Accelerometer steps are ignored during an exercise and whenever the hardware
                    // step counter is the step source.
                    if (Config.isRep || Config.supportWalk) return;
                    // The per-step duration has a floor of 250 ms before distance and calories are
                    // derived from it.
                    if (timeDuration < 250) timeDuration = 250;
                    distPedo = Utility.distCal(7, timeDuration, Config.height);
                    pedoCount += count;
                    pedoDuration += timeDuration * count;
                    pedoDist += distPedo * count;
                    pedoCal += Utility.calorieCalPedo(distPedo, timeDuration, Config.height, Config.weight) * count;

                    // Walk goal met
                    pedoTotal += count;
                    if (pedoTotal > Config.walkGoal && walkNoti) {
                        createNotification(getString(R.string.walk_goal_met) + " " + Config.walkGoal + " steps", getString(R.string.noti_ment), 7);
                        walkNoti = false;
                    }

                    // Write to database when pedoCount reaches 100 (pedometer) or 2 (activity)
                    if (Config.isActivityOn) {
                        if ((pedoCount % 2 == 0) && (pedoCount != 0)) {
                            workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration / 1000, pedoDist, pedoCal, true);
                            pedoCount = 0; pedoDuration = 0; pedoDist = 0; pedoCal = 0;
                            updateFragment(1, 7, false);
                            if ((Config.currentFragment == 0) && (Config.currentControlButton == 3)) updateFragment(0, 0, true);
                        }
                    } else {
                        if ((pedoCount % 100 == 0) && (pedoCount != 0)) {
                            workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration / 1000, pedoDist, pedoCal, true);
                            pedoCount = 0; pedoDuration = 0; pedoDist = 0; pedoCal = 0;
                        }
                    }
                }
            });
            dataFreqEstimate2();
        }
    }


    // Estimate the freq of sensor, trigger gyroSensor listenter after that
    private void dataFreqEstimate() {
        sampleCount = 0;
        sampleFreq = SensorManager.SENSOR_DELAY_GAME;
        freqEstimater = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor event, int accuracy) {
            }

            @Override
            public void onSensorChanged(final SensorEvent event) {
                if (sampleCount == 225) sampleTime = event.timestamp;
                if (sampleCount++ == 245) {
                    mySensorManager.unregisterListener(freqEstimater);
                    // Event timestamps are nanoseconds; the two divisions by 1000 turn the span
                    // into whole milliseconds, with the remainder truncated.
                    float freq = 1000f / (((event.timestamp - sampleTime) / 1000 / 1000) / 20f);
                    if ((freq < 40) && (sampleFreq != SensorManager.SENSOR_DELAY_FASTEST)) {
                        sampleCount = 0;
                        sampleFreq = SensorManager.SENSOR_DELAY_FASTEST;
                        mySensorManager.registerListener(freqEstimater, gyroSensor, sampleFreq);
                    }
                    else if (mySensorListener != null){
                        // The first timestamp ever seen becomes the stored peak time and is
                        // persisted; later runs reuse the saved value.
                        if (positivePeakTime == 0) {
                            positivePeakTime = event.timestamp;
                            edit.putLong("positivePeakTime", positivePeakTime).commit();
                        }
                        mySensorListener.setFreqParameters(freq, positivePeakTime);
                    }
                }
            }
        };
        mySensorManager.registerListener(freqEstimater, gyroSensor, sampleFreq); //SENSOR_DELAY_GAME
    }

    /**
     * Accelerometer version of the rate estimate: it skips 55 samples, times samples 55 to 75 and
     * retries at FASTEST below 30 Hz. It also passes the last sample's z, x and y components, in
     * that order, to the accelerometer listener.
     */
    private void dataFreqEstimate2() {
        sampleCount2 = 0;
        sampleFreq2 = SensorManager.SENSOR_DELAY_GAME;
        freqEstimater2 = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor event, int accuracy) {
            }

            @Override
            public void onSensorChanged(final SensorEvent event) {
                if (sampleCount2 == 55) sampleTime2 = event.timestamp;
                if (sampleCount2++ == 75) {
                    mySensorManager.unregisterListener(freqEstimater2);
                    float freq = 1000f / (((event.timestamp - sampleTime2) / 1000 / 1000) / 20f);
                    if ((freq < 30) && (sampleFreq2 != SensorManager.SENSOR_DELAY_FASTEST)) {
                        sampleCount2 = 0;
                        sampleFreq2 = SensorManager.SENSOR_DELAY_FASTEST;
                        mySensorManager.registerListener(freqEstimater2, accelSensor, sampleFreq2);
                    }
                    else if (myAccelListener != null){
                        if (positivePeakTime == 0) {
                            positivePeakTime = event.timestamp;
                            edit.putLong("positivePeakTime", positivePeakTime).commit();
                        }
                        myAccelListener.setFreqParameters(freq, positivePeakTime, event.values[2], event.values[0], event.values[1]);
                    }
                }
            }
        };
        mySensorManager.registerListener(freqEstimater2, accelSensor, sampleFreq2); //SENSOR_DELAY_GAME
    }



    /**
     * Runs when motion resumes. Sleep is recognised only when the preceding stillness lasted at
     * least 60 minutes and at most Config.maxSleepTime hours, and Utility.sleepCUSUM over that
     * span exceeds 4,200,000 (35 × 60 × 2000) with density above 0.3. Example: for 2 h of
     * stillness (7,200,000 ms), density 0.3 needs only 2,160,000, so the first threshold decides.
     */
    private void updateOnWakeup(long duration) {
        long sleepElapsed = System.currentTimeMillis()-sleepStartTime;
        if ((sleepElapsed/1000/60 >= 60) && (sleepElapsed <= Config.maxSleepTime*3600*1000)) {
            long startTime = System.currentTimeMillis()-sleepElapsed;
            float cusum = Utility.sleepCUSUM(startTime, sleepElapsed);
            float density = cusum/sleepElapsed;
            if ((cusum > 35f*60*2000)&&(density > 0.3)) {
                // The sleep start time and the notification are set only on the transition into
                // sleep; later qualifying wake-ups keep the original start.
                if (!isSleep) {
                    isSleep = true;
                    System.out.println("Sleep at "+Utility.getStartTimeString(startTime/1000)+","+String.format("%.3f", density));
                    sleepTime = startTime;
                    edit.putLong("sleepTime", sleepTime).commit();
                    initNotification();
                }
                isSleep = true;
                edit.putBoolean("isSleep", true).commit();
                savePositivePeakTime();

                // Zero out the memory of previous partial sleep
                if (System.currentTimeMillis()-sharedPrefs.getLong("lastWakeupTime", 0)>60*60*1000) {
                    wakeupTime = 0;
                    edit.putFloat("wakeupTime", 0f).commit();
                }
            }
        }
    }

    /**
     * Persists the peak time from whichever listener drives sleep detection; 0 is never saved, so
     * a valid stored value is not overwritten.
     */
    private void savePositivePeakTime() {
        long positivePeakTimeSave;
        if (Config.supportFitness) positivePeakTimeSave = mySensorListener.getPositivePeakTime();
        else positivePeakTimeSave = myAccelListener.getPositivePeakTime();
        if (positivePeakTimeSave != 0) edit.putLong("positivePeakTime", positivePeakTimeSave).commit();
    }

    /**
     * Runs when stillness begins, with the length of the motion that just ended. Durations that
     * are negative or longer than Config.maxSleepTime hours are ignored. While asleep, each such
     * break counts as a wake-up and adds to wakeupTime. Once wakeupTime passes 70000, the sleep
     * ends: it is recorded if its length lies within Config.minSleepTime–maxSleepTime hours,
     * otherwise discarded.
     */
    private void updateOnSleep(long duration) {
        if ((duration < 0) || (duration > Config.maxSleepTime*3600*1000)) return;
        long startTime = System.currentTimeMillis();
        sleepStartTime = startTime;
        if (isSleep) {
            wakeupCount++;
            wakeupTime += Utility.wakeupCUSUM(startTime, duration);
            edit.putFloat("wakeupTime", wakeupTime).commit();
            edit.putLong("lastWakeupTime", sleepStartTime).commit();
            savePositivePeakTime();
        }
        if (wakeupTime > 70000.0) {
            if (isSleep) {
                if (((startTime-sleepTime)/1000f/3600 > Config.maxSleepTime)||((startTime-sleepTime)/1000f/3600 < Config.minSleepTime)) { // too long or too short(abnormal)
                    System.out.println("out of sleep min/max = "+(startTime-sleepTime)/1000f/3600);
                    isSleep = false;
                    wakeupTime = 0;
                    edit.putBoolean("isSleep", false).commit();
                    edit.putFloat("wakeupTime", 0f).commit();
                    edit.putLong("sleepStartTime", sleepStartTime).commit();
                    savePositivePeakTime();
                    initNotification();
                } else {
                    float cal = Utility.calorieCal(9, 0, startTime - sleepTime, Config.weight);
                    // The sleep record stores its length three ways: seconds as duration, wake-ups
                    // as count, and milliseconds / 3600 as distance. Example: 8 h is 28,800,000
                    // ms, stored as 8000 and read back below as 8000 × 3.6 = 28,800 s.
                    long newTupleId = workoutItemDBUtil.insertTuple(9, startTime / 1000, (startTime - sleepTime) / 1000, wakeupCount, (startTime-sleepTime)/3600f, cal, "");
                    workoutDBUtil.appendTuple(newTupleId, 9, (startTime - sleepTime) / 1000, wakeupCount, (startTime-sleepTime)/3600f, startTime / 1000);
                    wakeupCount = 0;
                    wakeupTime = 0;
                    isSleep = false;
                    edit.putBoolean("isSleep", false).commit();
                    edit.putFloat("wakeupTime", 0f).commit();
                    edit.putLong("sleepStartTime", sleepStartTime).commit();
                    savePositivePeakTime();
                    float percent1 = sharedPrefs.getFloat("sleep_goalRatio", 0);
                    float percent2 = 0;
                    float sleepHours = (startTime - sleepTime)/1000f/3600;
                    // Example: 7 h of sleep with a goal range of 6–9 h scores 100 in the moving
                    // average.
                    if (sleepHours >= Config.sleepGoalMin && sleepHours <= Config.sleepGoalMax) percent2 = 100;
                    edit.putFloat("sleep_goalRatio", 0.8f * percent1 + 0.2f * percent2).commit();

                    // Start place Detection
                    if (place.extendDetect(System.currentTimeMillis())) {
                        place.setStartTime(System.currentTimeMillis());
                        place.setEndTime(System.currentTimeMillis());
                        onUpdatePlace();
                        updateFragment(1, 11, false);
                    }
                    initNotification();

                    // trim previous place to sleep time of today
                    if (placeId != -1) {
                        WorkoutItemDBTuple tupleLast = workoutItemDBUtil.getPrevTuple(11, placeId);
                        if (tupleLast != null) {
                            long newDuration = sleepTime - 1000*tupleLast.getStartTime(); // in millisecond
                            long prevEndTime = 1000*(tupleLast.getStartTime()+tupleLast.getDuration());
                            if (newDuration < 0) {
                                System.out.println("newDuration is < 0:"+newDuration);
                            } else if (Math.abs(sleepTime-prevEndTime) > 4*60*60*1000) {
                                System.out.println("diffTime > 4hr:"+(sleepTime-prevEndTime)/1000/3600);
                            } else {
                                float newCalorie = Utility.calorieCal(11, 0, newDuration, Config.weight);
                                workoutItemDBUtil.updateTuplePlace(tupleLast.getId(), tupleLast.getStartTime(), newDuration / 1000, newCalorie, null);
                            }
                        }
                    }

                    updateFragment(1, 9, false);
                    updateFragment(0, 0, true);
                    System.out.println("Wakeup at "+Utility.getStartTimeString(startTime/1000)+" "+String.format("%.1f", (startTime-sleepTime)/1000f/3600));

                    speechRateValue = 1f;
                    pitchValue = 1f;
                    speakOutUrgentBypass("");
                    // From here on sleepTime holds the sleep length in seconds, both in the field
                    // and in the preference, for use by the delayed report.
                    sleepTime = (startTime - sleepTime)/1000;
                    edit.putLong("sleepTime", sleepTime).commit();
                    Handler sleepHandler = new Handler();
                    // After 7 s the sleep length is spoken, but only when the hour of day is from
                    // 6 to 22. A notification compares it with the stored average. With fewer than
                    // 5 past sleeps the comparison text is blank. A difference of 2 h or more is
                    // also spoken.
                    sleepHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Speak about sleep
                            int timeofday = Utility.getTimeOfDay(System.currentTimeMillis());
                            boolean isSpeakOK = true;
                            if ((timeofday < 6) || (timeofday > 22)) isSpeakOK = false;
                            if (isSpeakOK) {
                                speakOutAddBypass(Config.sleepTimeTxt(Config.language));
                                speakOutAddBypass(Config.sleepTimeTxt2(Config.language));
                                speakOutAddBypass(Config.sleepTimeTTS(sleepTime, Config.language));
                            }
                            WorkoutDBTuple tuple = workoutDBUtil.getTuple(9);
                            if (tuple != null) {
                                long diff = sleepTime - (long) (tuple.getAvgDist()*3.6f);
                                String contentTxt = " than usual";
                                if (diff > 0) contentTxt = "(+)"+Utility.normalTime(diff)+contentTxt;
                                else contentTxt = "(-)"+Utility.normalTime(-diff)+contentTxt;
                                if (tuple.getTotalWorkout() < 5) contentTxt = " ";
                                createNotification(getString(R.string.sleep)+": "+Utility.normalTime(sleepTime), contentTxt, 9);
                                if ((Math.abs(diff) >= 2 * 3600) && (tuple.getTotalWorkout() >= 5) && isSpeakOK)
                                    speakOutAddBypass(Config.sleepTimeTTS2(diff, Config.language));
                            }
                        }
                    }, 7000);
                }
            } else {
                // The wake-up score passed its limit while no sleep was active, so the state is
                // simply reset.
                isSleep = false;
                wakeupTime = 0;
                edit.putBoolean("isSleep", false).commit();
                edit.putFloat("wakeupTime", 0f).commit();
                edit.putLong("sleepStartTime", sleepStartTime).commit();
                savePositivePeakTime();
            }
        }
    }

    /**
     * Ends an exercise session. Rep exercises with no counted rep, and distance exercises shorter
     * than Config.getMinDist(), are dropped. Otherwise the session is announced, saved as its own
     * record and summary, and added to today's fitness total (record 12), which may raise the
     * fitness-goal notification.
     */
    private void updateOnStop() {
        if (Config.FITNESS_SCORE[fitnessID].equals("REPS") ? isFirstUpdate : (travelDist < Config.getMinDist())) return;
        speechRateValue = 1f;
        speakOut(Config.getStopTxt(fitnessID, getString(Config.FITNESS_NAME[fitnessID]), newBest, travelCount, travelDist, Config.language));
        int totalRep = (int) workoutItemDBUtil.getTodaySum(fitnessID, 2);
        float totalDist = workoutItemDBUtil.getTodaySum(fitnessID, 3);
        int totalSet = (int) workoutItemDBUtil.getTodaySum(fitnessID, 4);
        // The daily total is spoken only when earlier sessions of this exercise exist today; it
        // adds this session to their sums.
        if (totalSet > 0) speakOutAdd(Config.getStopTxtTotal(fitnessID, Config.language, travelCount + totalRep, travelDist + totalDist));
        long newTupleId = workoutItemDBUtil.insertTuple(fitnessID, startTime/1000, Math.round(travelTime/1000f), travelCount, travelDist, travelCal, "");
        workoutDBUtil.appendTuple(newTupleId, fitnessID, Math.round(travelTime/1000f), travelCount, travelDist, startTime/1000);
        updateFragment(2, fitnessID, true);
        // Distance exercises reset the rep counter; rep exercises keep it, and updateOnStart
        // replaces it with the count passed in.
        if (Config.FITNESS_SCORE[fitnessID].equals("DIST")) travelCount = 0;

        // Update fitness duration for tempTuple
        int fitnessIDNew = 12;
        int countToday = (int) workoutItemDBUtil.getTodaySum(fitnessIDNew, 4);
        if (countToday == 0) {
            long fitTupleId = workoutItemDBUtil.insertTuple(fitnessIDNew, startTime/1000, travelTime/1000, travelCount, travelDist, travelCal, "");
            workoutDBUtil.appendTempTuple(fitTupleId, fitnessIDNew, startTime/1000);
        }
        else {
            long fitTupleId = workoutItemDBUtil.getLastTupleId(fitnessIDNew);
            workoutItemDBUtil.updateTuplePedo(fitTupleId, travelCount, travelTime/1000, travelDist, travelCal, true);
        }

        updateFragment(1, fitnessIDNew, false);
        updateFragment(0, 0, true);

        // Fitness goal met
        fitTotal += travelTime/1000/60f;
        if (fitTotal > Config.fitnessGoal && fitNoti) {
            createNotification(getString(R.string.fitness) +": "+ (int)fitTotal + " min", getString(R.string.noti_ment), 12);
            fitNoti = false;
        }
    }

    /**
     * Called from the listener's onStart after fitnessID is set, because it loads history by that
     * field. Counting speech is blocked for 1 s while the exercise name is announced. For Czech or
     * Turkish defaults, the resource locale is switched to US just long enough to read the name,
     * then restored. Counters are then seeded with the count passed in, and the first speed check
     * is due at 5000 ms.
     */
    private void updateOnStart(int fitnessIdx, int travelCountIn) {
        isSpeak = true;
        mHandler.postDelayed(waitSpeak, 1000);
        speechRateValue = 1.5f;
        pitchValue = 1f;
        if (Locale.getDefault().getLanguage().equals("cs") || Locale.getDefault().getLanguage().equals("tr")) {
            Locale orgLocal = getResources().getConfiguration().locale;
            Configuration config = new Configuration();
            config.locale = Locale.US;
            getResources().updateConfiguration(config, null);
            String usFitnessName = getResources().getString(Config.FITNESS_NAME[fitnessIdx]);
            config.locale = orgLocal;
            getResources().updateConfiguration(config, null);
            speakOutUrgent(usFitnessName + " " + getString(R.string.detected));
        }
        else speakOutUrgent(getString(Config.FITNESS_NAME[fitnessIdx]) + " " + getString(R.string.detected));
        isFirstUpdate = true;
        travelCount = travelCountIn;
        travelTime = 0;
        travelCal = 0;
        travelDist = 0;
        referenceTime = 5000;
        referenceDist = Config.getMinDist();
        WorkoutDBTuple tuple = workoutDBUtil.getTuple(fitnessID);
        stdReps = tuple.getStdRep();
        avgReps = tuple.getAvgRep();
        maxScore = tuple.getMaxScoreValue();
        newBest = false;
        pitchValue = 1f;
        speechRateValue = 1f;
    }

    // For repetitive activities
    private void updateOnRep(boolean updated, long timeDurationMS) {
        if (updated) {
            float dist = Utility.distCal(fitnessID, timeDurationMS, Config.height);
            float calorie = Utility.calorieCal(fitnessID, dist, timeDurationMS, Config.weight);
            float travelSpeedIn = Config.speed(fitnessID, timeDurationMS, dist, 1);
            if (isFirstUpdate) {
                travelCount += 1;
                travelTime = travelCount * timeDurationMS;
                travelDist = travelCount * dist;
                travelCal = travelCount * calorie;
                isFirstUpdate = false;
                travelSpeedAvg = travelSpeedIn;
                travelSpeedPrev = travelSpeedIn;
                travelSpeedState = 0;
            } else {
                travelCount += 1;
                travelTime += timeDurationMS;
                travelDist += dist;
                travelCal += calorie;
            }
            pitchValue = changePitch(avgReps, stdReps, travelCount);
            if ((Config.FITNESS_SCORE[fitnessID].equals("DIST"))&&(!Config.isTraining)) {
                if (travelDist > referenceDist) {
                    referenceDist += Config.getMinDist();
                    speechRateValue = 1f;

                    // Setting maxScore to 10000 after the first new-best announcement keeps it
                    // from repeating in the same session; newBest is then reported in the stop
                    // summary.
                    if (Config.DistK(travelDist) > maxScore) {
                        if (maxScore!=0) {
                            isSpeak = true; mHandler.postDelayed(waitSpeak, 500);
                            speakOutUrgent(Config.getNewBestTxt(Config.language)+Config.DistKString(travelDist)+" "+Config.getDistUnit());
                        } else speakOut(Config.DistKString(travelDist)+" "+Config.getDistUnit());
                        maxScore = 10000;
                        newBest = true;
                    }
                    else speakOut(Config.DistKString(travelDist)+" "+Config.getDistUnit());
                }
                // Every 5 s of travel time, the previous window's average speed is compared with
                // this window's moving average (0.2 × new + 0.8 × old). A drop larger than
                // Config.getMinSpeedDiff() says "speed down", a rise says "speed up", and the
                // current average starts the next window.
                if (travelTime > referenceTime) {
                    referenceTime += 5000;
                    if (travelSpeedPrev - travelSpeedAvg > Config.getMinSpeedDiff()) {
                        if (travelSpeedState != -1) speakOut("speed down!");
                        travelSpeedState = -1;
                    } else if (travelSpeedPrev - travelSpeedAvg < -Config.getMinSpeedDiff()) {
                        if (travelSpeedState != 1) speakOut("speed up!");
                        travelSpeedState = 1;
                    } else travelSpeedState = 0;
                    travelSpeedPrev = travelSpeedAvg;
                    travelSpeedAvg = travelSpeedIn;
                } else travelSpeedAvg = 0.2f * travelSpeedIn + 0.8f * travelSpeedAvg;
            } else {
                speechRateValue = changeSpeechRate(timeDurationMS);
                // Counts are spoken modulo 100, except each hundredth rep, which is spoken in
                // full: 137 is spoken as "37" and 200 as "200". The rep just past the best is
                // marked as a new best; when there is no history (maxScore 0), rep 1 sets newBest
                // without speaking.
                if (travelCount % 100 == 0) {
                    speakOut(Integer.toString(travelCount));
                } else if (travelCount == maxScore + 1) {
                    if (maxScore!=0) {
                        isSpeak = true; mHandler.postDelayed(waitSpeak, 500);
                        speakOutUrgent(Config.getNewBestTxt(Config.language));
                    }
                    newBest = true;
                } else {
                    speakOut(Integer.toString(travelCount%100));
                }
            }
        }
    }



    /**
     * Releases sensor and location listeners, the speech engine and the receivers registered in
     * onCreate and alarmSetup. Called from onDestroy and before restartService kills the process.
     */
    private void finalizeService() {
        if (mySensorListener != null) mySensorManager.unregisterListener(mySensorListener);
        if (myAccelListener != null) mySensorManager.unregisterListener(myAccelListener);
        if (stepCounterSensor != null) mySensorManager.unregisterListener(stepCounterListener);
        if (locationListenerWiFi != null) locationManager.removeUpdates(locationListenerWiFi);
        if (locationListenerGPS != null) locationManager.removeUpdates(locationListenerGPS);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        unregisterReceiver(dutyReceiver);
        unregisterReceiver(resetUIReceiver);
        unregisterReceiver(screenOffReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onResumeMsg);
    }

    /**
     * When the task is swiped away, the service is started again 500 ms later; request code 3 is
     * the same one restartService uses.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            ((AlarmManager) getSystemService(ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()+500, PendingIntent.getService(this, 3, new Intent(this, SensorListenerService.class), 0));
        } else {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500,
                    PendingIntent.getService(this, 3, new Intent(this, SensorListenerService.class), 0));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finalizeService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every start schedules the next start 28 minutes later. Request code 2 and
     * FLAG_UPDATE_CURRENT make each call replace the previous alarm. The older-API branch uses
     * non-wakeup RTC time. Each start also persists the peak and sleep times, retries GPS after 54
     * minutes without a good fix during hours 6–22, and re-requests network updates after 27
     * minutes without any fix.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()+ 28*60*1000, PendingIntent.getService(getApplicationContext(), 2, new Intent(this, SensorListenerService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 28*60*1000,
                    PendingIntent.getService(getApplicationContext(), 2, new Intent(this, SensorListenerService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        long positivePeakTimeSave;
        if (Config.supportFitness) positivePeakTimeSave = mySensorListener.getPositivePeakTime();
        else positivePeakTimeSave = myAccelListener.getPositivePeakTime();
        if (positivePeakTimeSave != 0) edit.putLong("positivePeakTime", positivePeakTimeSave).commit();
        if (sleepStartTime > 0) edit.putLong("sleepStartTime", sleepStartTime).commit();

        // Triggers GPS when there was no good fix for 54 min
        if (System.currentTimeMillis() - lastGoodFix > 54*60*1000) {
            int timeofday = Utility.getTimeOfDay(System.currentTimeMillis());
            if ((timeofday > 5) && (timeofday < 23)) {
                triggerGPS();
                lastGoodFix = System.currentTimeMillis();
            }
        }
        // Re-requests network location when there was no fix for 27 min
        if (System.currentTimeMillis() - lastLocationFix > 27*60*1000) {
            if (locationListenerWiFi!=null) locationManager.removeUpdates(locationListenerWiFi);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, defaultUpdateTime, 0, locationListenerWiFi);
            lastLocationFix = System.currentTimeMillis();
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /**
     * Builds the minimum-priority ongoing notification used for startForeground; tapping it opens
     * MainActivity as a single-top activity. Older APIs build it with getNotification.
     */
    private void enableForeground() {
        String titleTxt = getString(R.string.app_name)+" is On";
        String contentTxt = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(titleTxt)
                    .setContentText(contentTxt)
                    .setContentIntent(pIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_noti)
                    .build();
            noti = notificationBuilder.build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            noti = notificationBuilder.setContentTitle(titleTxt)
                    .setContentText(contentTxt)
                    .setContentIntent(pIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_noti)
                    .getNotification();
        }
    }

    /**
     * Step total and route distance at the last notification refresh; the network listener
     * compares them to skip refreshes when nothing changed.
     */
    private int lastPedoUpdate;
    private float lastRouteUpdate;
    /**
     * Does nothing unless notifications are enabled in settings or the service is in the
     * foreground. Otherwise it posts the status text under id 1, replacing the foreground
     * notification, with today's steps as info and a progress bar toward the walk goal.
     */
    private void updateNotificationState(String content, long timeStart) {
        if (!Config.isNotiEnabled && !isForegroundEnabled) return;
        String titleTxt = getString(R.string.app_name)+" is On";
        String contentTxt = content;
        lastPedoUpdate = pedoTotal;
        lastRouteUpdate = route.getTotalDist();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(titleTxt)
                    .setContentText(contentTxt)
                    .setContentIntent(pIntent)
                    .setContentInfo(pedoTotal+" steps")
                    .setWhen(timeStart)
                    .setProgress(Config.walkGoal, pedoTotal, false)
                    .setSmallIcon(R.drawable.ic_noti)
                    .build();
            noti = notificationBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, noti);
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            noti = notificationBuilder.setContentTitle(titleTxt)
                    .setContentText(contentTxt)
                    .setContentIntent(pIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_noti)
                    .getNotification();
        }
    }

    /**
     * Picks one status line in priority order: an active route (mode and elapsed time), then sleep
     * once it has lasted Config.minSleepTime hours, then the open place, named home or work when
     * within 150 m of those points. Otherwise the line is empty.
     */
    private void initNotification() {
        if (!Config.isNotiEnabled && !isForegroundEnabled) return;
        if (route.isStarted()) {
            int routeMode = route.getTransportMode2(sharedPrefs.getInt("routeMode", Config.MOT_UNKNOWN));
            String mode = getString(R.string.transport)+" : ";
            if (routeMode == Config.MOT_BIKE) mode = getString(R.string.bike)+" : ";
            else if (routeMode == Config.MOT_AIRPLANE) mode = "Flight : ";
            updateNotificationState(mode + Utility.normalTime((System.currentTimeMillis() - route.getStartTime())/1000), System.currentTimeMillis());
        } else if (isSleep) {
            if (((System.currentTimeMillis()-sleepTime)/1000f/3600) >= Config.minSleepTime) {
                updateNotificationState(getString(R.string.sleep) + " : " + Utility.normalTime((System.currentTimeMillis() - sleepTime)/1000), System.currentTimeMillis());
            } else {
                updateNotificationState("", 0);
            }
        }
        else if (placeId != -1) {
            if (System.currentTimeMillis() - place.getEndTime() > 30*60*1000) { // NA if last update more than 30 mins
                updateNotificationState("", 0);
            } else {
                String addr = place.getAddr();
                if (GisMath.getDistMeter(Config.homeLat, Config.homeLng, place.avgLat(), place.avgLng()) < 150) {
                    addr = getString(R.string.home_name);
                } else if (GisMath.getDistMeter(Config.workLat, Config.workLng, place.avgLat(), place.avgLng()) < 150) {
                    addr = getString(R.string.work_name);
                }
                updateNotificationState("@ " + addr + " : " + Utility.normalTime((System.currentTimeMillis() - place.getStartTime())/1000), System.currentTimeMillis());
            }
        } else {
            updateNotificationState("", 0);
        }
    }


    ///////////////// Acitivty update to fragments /////////////////////////////
    private void updateFragment(int fragmentIdx, int listIdx, boolean mode) {
        Intent intent = new Intent("updateFragment");
        intent.putExtra("fragmentIdx", fragmentIdx);
        intent.putExtra("listIdx", listIdx);
        intent.putExtra("mode", mode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs when the UI resumes. It writes unsaved steps, refreshes the place row if its end moved
     * more than 5 minutes since the last refresh, and switches the speech language if the
     * preference changed. The fallback to index 0 matches onInit.
     */
    private BroadcastReceiver onResumeMsg = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Walk session
            if (pedoCount!=0) {
                workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration / 1000, pedoDist, pedoCal, false);
                pedoCount = 0; pedoDuration = 0; pedoDist = 0; pedoCal = 0;
                if (Config.currentControlButton == 3) updateFragment(0, 0, true);
                updateFragment(1, 7, false);
            }

            // Place session
            if ((place != null)&&(place.extendDetect(0))&&(place.getEndTime()-lastPlaceUpdateTime>5*60*1000)) {
                updateFragment(1, 11, false);
                lastPlaceUpdateTime = place.getEndTime();
                placeUpdateTimeThreshold = 5*60*1000;
            }

            int language = Integer.parseInt(sharedPrefs.getString("TTSLanguage", "0"));
            if ((Config.language!=language)&&(tts!=null)) {
                int result = tts.setLanguage(Config.localeList[language]);
                if (result==TextToSpeech.LANG_MISSING_DATA||result==TextToSpeech.LANG_NOT_SUPPORTED) {
                    Config.language = 0;
                    edit.putString("TTSLanguage", "0").commit();
                    tts.setLanguage(Config.localeList[0]);
                } else Config.language = language;
            }
        }
    };


    //////////////////// Pedometer /////////////////////////////////////////

    private void pedoSetup() {
        // goal setting
        WorkoutDBTuple tuple = workoutDBUtil.getTuple(7);
        int count = 0;
        if (tuple.getTotalWorkout()!=0) count = tuple.getTotalRep()/tuple.getTotalWorkout();
        if (count>10000) Config.walkGoal = 12500;
        else if (count<7500) Config.walkGoal = 7500;
        else Config.walkGoal = 10000;
        Config.walkGoalIdeal = Config.walkGoal;
        Config.calGoal = Utility.getIdealCal();
        Config.weightGoal = Utility.getIdealWeightForGoal(Config.height);
        if (!sharedPrefs.getBoolean("automaticGoal", true)) {
            Config.walkGoal = sharedPrefs.getInt("walkGoal", Config.walkGoal);
            Config.calGoal = sharedPrefs.getInt("calGoal", Config.calGoal);
            Config.weightGoal = sharedPrefs.getInt("weightGoal", Config.weightGoal);
            Config.fitnessGoal = sharedPrefs.getInt("fitnessGoal", Config.fitnessGoal);
        }

        // check if steps already started before run again
        boolean isSameDay = false;
        WorkoutItemDBTuple lastWalk = workoutItemDBUtil.getLastTuple(7);
        if (lastWalk!=null) {
            // Dates are compared as yyyyMMdd strings in the default time zone, so a restart on the
            // same day keeps adding to the existing walking row and its step total.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            isSameDay = fmt.format(new Date(1000*(lastWalk.getStartTime()))).equals(fmt.format(new Date(System.currentTimeMillis())));
        }
        if (!isSameDay) {
            pedoTupleId = workoutItemDBUtil.insertTuple(7, System.currentTimeMillis() / 1000, 0, 0, 0f, 0f, "");
            workoutDBUtil.appendTempTuple(pedoTupleId, 7, System.currentTimeMillis() / 1000);
            pedoTotal = 0; lastPedoUpdate = pedoTotal;
        } else {
            pedoTupleId = lastWalk.getId();
            pedoTotal = lastWalk.getCount(); lastPedoUpdate = pedoTotal;
            if (pedoTotal > Config.walkGoal) walkNoti = false;
        }

        if (!pedoCheck()) {
            Config.supportWalk = false;
            stepCounterSensor = null;
        } else {
            Config.supportWalk = true;
            mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            stepCounterSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            stepCounterListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor event, int accuracy) {
                }

                @Override
                public void onSensorChanged(final SensorEvent event) {
                    // TYPE_STEP_COUNTER reports steps since boot, so only the difference from the
                    // last reading is counted. The first event only sets the baseline and counts
                    // nothing.
                    int diff = (int) (event.values[0] - pedoCache);
                    if (pedoCache == 0) {
                        pedoCache = event.values[0];
                        pedoTime = event.timestamp;
                        return;
                    }
                    // A negative difference or one of 10000 or more drops the event and leaves the
                    // baseline unchanged.
                    if ((diff < 0) || (diff >= 10000))
                        return; // In case SensorListener restarted, pedoCache will initalize
                    else pedoCache = event.values[0];
                    // The baseline has already moved, so steps taken during an exercise are
                    // discarded rather than counted later.
                    if (!Config.isRep) {
                        // Per-step time is the event gap in ms divided by the step count: 20 steps
                        // over 10 s gives 500 ms. A batch of more than 100 steps at under 30 ms
                        // each only moves the timestamp and is not counted. The per-step time is
                        // then clamped to 250–1000 ms.
                        timeDurationMSPedo = (event.timestamp - pedoTime) / 1000000L;
                        if (diff != 0) timeDurationMSPedo /= diff;
                        if ((diff > 100) && (timeDurationMSPedo > 0) && (timeDurationMSPedo < 30)) {
                            pedoTime = event.timestamp;
                            return;
                        }
                        if (timeDurationMSPedo > 1000) timeDurationMSPedo = 1000;
                        else if (timeDurationMSPedo < 250) {
                            timeDurationMSPedo = 250;
                        }
                        distPedo = Utility.distCal(7, timeDurationMSPedo, Config.height);
                        pedoCount += diff;
                        pedoDuration += timeDurationMSPedo * diff;
                        pedoDist += distPedo * diff;
                        pedoCal += Utility.calorieCalPedo(distPedo, timeDurationMSPedo, Config.height, Config.weight) * diff;
                        pedoTime = event.timestamp;

                        // Walk goal met
                        pedoTotal += diff;
                        if (pedoTotal > Config.walkGoal && walkNoti) {
                            createNotification(getString(R.string.walk_goal_met) + " " + Config.walkGoal + " steps", getString(R.string.noti_ment), 7);
                            walkNoti = false;
                        }

                        // Write by period or by bout
                        if (Config.isActivityOn) {
                            if ((pedoCount % 2 == 0) && (pedoCount != 0)) {
                                workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration / 1000, pedoDist, pedoCal, false);
                                pedoCount = 0; pedoDuration = 0; pedoDist = 0; pedoCal = 0;
                                updateFragment(1, 7, false);
                                if ((Config.currentFragment == 0) && (Config.currentControlButton == 3)) updateFragment(0, 0, true);
                            }
                        } else {
                            if ((pedoCount % 100 == 0) && (pedoCount != 0)) {
                                workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration / 1000, pedoDist, pedoCal, false);
                                pedoCount = 0; pedoDuration = 0; pedoDist = 0; pedoCal = 0;
                            }
                        }
                    }
                }
            };
            mySensorManager.registerListener(stepCounterListener, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * The hardware step counter is used only above API 18 (JELLY_BEAN_MR2), on devices not flagged
     * as special, and when the package manager reports the step-counter feature.
     */
    private boolean pedoCheck() {
        boolean hasStepCounter = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && (!Utility.isSpecialDevice())) {
            PackageManager PM = this.getPackageManager();
            hasStepCounter = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        }
        return hasStepCounter;
    }


    /////////////////// Places //////////////////////////////////////////////////////////////

    private void locSetup() {
        route = new GisRoute();
        place = new GisPlace();
        placeId = -1;
        lastPlaceUpdateTime = 0;
        placeUpdateTimeThreshold = 5*60*1000;

        // Restore today's last place from the database
        int count = (int)workoutItemDBUtil.getTodaySum(11, 4);
        if(count > 0) {
            WorkoutItemDBTuple placeLast = workoutItemDBUtil.getLastTuple(11);
            place.placeInit(placeLast);
            placeId = placeLast.getId();
            if (placeLast.getEndTime()*1000 > sharedPrefs.getLong("routeEndTime", 0)) route.routeInit2(placeLast);
        }
        if(!routeString.equalsIgnoreCase("")) route.routeInit(routeString);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        isGPStriggered = false;

        locationListenerGPS = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onLocationChanged(Location location) {
                // GPS stops as soon as a fix is accepted as a route waypoint, or, with no route
                // running, once a fix is better than 100 m. Every GPS fix is also offered to place
                // detection.
                boolean checkPoint = route.waypointTest(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
                if (checkPoint) {
                    locationManager.removeUpdates(locationListenerGPS);
                    isGPStriggered = false;
                } else if ((!route.isStarted()) && (location.getAccuracy() < 100)) {
                    locationManager.removeUpdates(locationListenerGPS);
                    isGPStriggered = false;
                    initNotification();
                }
                placeTest(location);
            }
        };

        locationListenerWiFi = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onLocationChanged(Location location) {
                lastLocationFix = System.currentTimeMillis();
                boolean cachedFixAvailable = false;
                // A network fix coarser than 150 m is replaced, when possible, by a recent
                // last-known fix from the gps, network or "fused" providers, in that order.
                if (location.getAccuracy()>150) {
                    cachedFixAvailable = getCachedFix(LocationManager.GPS_PROVIDER, location);
                    if (!cachedFixAvailable) cachedFixAvailable = getCachedFix(LocationManager.NETWORK_PROVIDER, location);
                    if (!cachedFixAvailable) cachedFixAvailable = getCachedFix("fused", location);
                }
                if (!cachedFixAvailable) {
                    location.setAltitude(-1); // marks a fix that did not come from the cache
                    routeTest(location);
                    placeTest(location);
                }
                // Sensor-time watchdog: if the motion listener reports the same sensor time at two
                // network fixes (at least five minutes apart), sensing is treated as stalled.
                // Foreground mode is turned on and persisted, and the service is restarted: the
                // whole process when no activity is shown, a stop and start otherwise.
                if (mySensorListener !=null) sensorTimeNow = mySensorListener.getSensorTime();
                else sensorTimeNow = myAccelListener.getSensorTime();
                if (sensorTimeNow == sensorTime) {
                    if (!isForegroundEnabled) {
                        edit.putBoolean("isForegroundEnabled", true).commit(); isForegroundEnabled = true;
                    }
                    if (!Config.isActivityOn) restartService();
                    else restartService2();
                }
                else sensorTime = sensorTimeNow;
                // The status notification is rebuilt only when steps, route distance or a
                // significant place give it something new to show.
                if (pedoTotal != lastPedoUpdate) initNotification();
                else if (route.isStarted()) { if (route.getTotalDist() != lastRouteUpdate) initNotification(); }
                else if (place.isSignficant()) initNotification();
            }

            // Uses a provider's last-known fix if it is within 150 m. It feeds place detection
            // when it is under 4 minutes older than the new fix, and route detection under 4
            // minutes (6 for gps). Returning true means the coarse fix is dropped. Example: a gps
            // fix 5 minutes older updates the route only.
            private boolean getCachedFix(String provider, Location location) {
                Location lastLoc = locationManager.getLastKnownLocation(provider);
                if ((lastLoc != null)&&(lastLoc.getAccuracy() <= 150)) {
                    long timeDiff = location.getTime() - lastLoc.getTime();
                    if (timeDiff < 4*60*1000) {
                        placeTest(lastLoc);
                    }
                    int threshold = 4*60*1000;
                    if (provider.equalsIgnoreCase("gps")) threshold = 6*60*1000;
                    if (timeDiff < threshold) {
                        routeTest(lastLoc);
                        return true;
                    }
                }
                return false;
            }
        };
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, defaultUpdateTime, 0, locationListenerWiFi);
    }

    /**
     * Feeds a fix to route detection and acts on the result code. Code 1 sets car mode, starts
     * activity recognition, persists the route and may escalate to 4. Code 3 persists the route, 5
     * discards it, and 2 records it, with a notification when Config.DistK of the distance exceeds
     * 30. Code 4 asks for GPS. Any other code triggers GPS only after a fix coarser than 5 km and
     * no good fix for 15 minutes.
     */
    private void routeTest(Location location) {
        int resultCode = route.routeTest(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
        if (resultCode == 1) {
            edit.putInt("routeMode", Config.MOT_CAR).commit();
            startAR();
            if (route.needWayPoint()) resultCode = 4;
            routeString = route.getStartTime()+","+route.getStartLat()+","+route.getStartLng()+","+route.getEndTime()+","+route.getEndLat()+","+route.getEndLng()+",";
            edit.putString("routeString", routeString).commit();
        }
        if (resultCode == 5) { // discard route
            routeString = "";
            edit.putString("routeString", routeString).commit();
            edit.putInt("routeMode", Config.MOT_UNKNOWN).commit();
        } else if (resultCode==3) {
            routeString = route.getStartTime() + "," + route.getStartLat() + "," + route.getStartLng() + "," + route.getEndTime() + "," + route.getEndLat() + "," + route.getEndLng() + ",";
            edit.putString("routeString", routeString).commit();
        } else if (resultCode == 2) { // stop transport
            if (Config.DistK(route.getTotalDist()) > 30) {
                if (route.isAirplane()) {
                    createNotification(
                            "Flight" + ": " + Config.DistKString(route.getTotalDist()) + " " + Config.getDistUnit(),
                            getString(R.string.noti_ment), 0);
                } else {
                    createNotification(
                            getString(R.string.long_transport) + " " + Config.DistKString(route.getTotalDist()) + " " + Config.getDistUnit(),
                            getString(R.string.noti_ment), 10);
                }
            }
            onStopRoute();
        } else if (resultCode==4 ) { // trigger GPS
            boolean needGPSfix = true;
            // Only fixes not taken from the cache carry altitude -1. For those, a GPS fix under 6
            // minutes old that is accepted as a waypoint saves turning GPS on.
            if (location.getAltitude()==-1) {
                Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLoc != null) {
                    if (location.getTime()-lastLoc.getTime() < 6*60*1000) {
                        if (route.waypointTest(lastLoc.getTime(), lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getAccuracy())) needGPSfix = false;
                    }
                }
            }
            if (needGPSfix) triggerGPS();
        } else if (!isGPStriggered) {
            if (location.getAccuracy()>5000) {
                if (System.currentTimeMillis() - lastGoodFix > 15*60*1000) {
                    triggerGPS();
                    lastGoodFix = System.currentTimeMillis();
                }
            }
        }
        int routeMode = sharedPrefs.getInt("routeMode", Config.MOT_UNKNOWN);
        // In bike mode, every network fix restarts GPS while the route still looks like cycling,
        // so bike routes get dense waypoints.
        if (!isGPStriggered && routeMode==Config.MOT_BIKE && route.isBike()) triggerGPS();
    }

    /**
     * Stores the route's start, waypoints and end as raw location rows; the record's meta holds
     * the start and end row ids, and its count field holds the transport mode. Transport (id 10)
     * becomes a temporary tuple. Bike (id 14) gets a summary with max speed and also counts toward
     * today's fitness minutes and goal. routeEndTime is saved so locSetup does not rebuild this
     * route from an older place.
     */
    private void onStopRoute() { // called when route is stopped
        int routeMode = route.getTransportMode2(sharedPrefs.getInt("routeMode", Config.MOT_UNKNOWN));
        int fitnessID = 10;
        if (routeMode == Config.MOT_BIKE) fitnessID = 14;
        long startId = locationDBUtil.insertTuple(route.getStartTime() / 1000, route.getStartLat(), route.getStartLng(), 0f, 0f, 0f);
        LocationPlace point;
        for (int i=0; i<route.getWaypoints().size(); i++) {
            point = route.getWaypoints().get(i);
            locationDBUtil.insertTuple(point.getTime()/1000,(float)point.getLatitude(),(float)point.getLongitude(),0,(float)point.getAccuracy(),0);
        }
        route.getWaypoints().clear();
        long endId = locationDBUtil.insertTuple(route.getEndTime() / 1000, route.getEndLat(), route.getEndLng(), 0f, 0f, 0f);
        String meta = startId + "," + endId; // pointer to start/end route location raw tuple
        float calorie = Utility.calorieCal(fitnessID, route.getTotalDist(), route.getDuration(), Config.weight);
        long newTupleId = workoutItemDBUtil.insertTuple(fitnessID, route.getStartTime() / 1000, Math.round(route.getDuration()/1000f), routeMode, route.getTotalDist(), calorie, meta);
        if (fitnessID == 10) {
            workoutDBUtil.appendTempTuple(newTupleId, fitnessID, route.getStartTime() / 1000);
            updateFragment(1, fitnessID, false);
        } else {
            workoutDBUtil.appendTuple(newTupleId, fitnessID, Math.round(route.getDuration()/1000f), route.getMaxSpeed(), route.getTotalDist(), route.getStartTime() / 1000);
            updateFragment(2, fitnessID, true);

            // Update fitness duration
            int fitnessIDNew = 12;
            int countToday = (int) workoutItemDBUtil.getTodaySum(fitnessIDNew, 4);
            if (countToday == 0) {
                long fitTupleId = workoutItemDBUtil.insertTuple(fitnessIDNew, route.getStartTime() / 1000, route.getDuration()/1000, 0, route.getTotalDist(), calorie, "");
                workoutDBUtil.appendTempTuple(fitTupleId, fitnessIDNew, route.getStartTime() / 1000);
            }
            else {
                long fitTupleId = workoutItemDBUtil.getLastTupleId(fitnessIDNew);
                workoutItemDBUtil.updateTuplePedo(fitTupleId, 0, route.getDuration() / 1000, route.getTotalDist(), calorie, true);
            }
            updateFragment(1, fitnessIDNew, false);

            // Fitness goal met
            fitTotal += route.getDuration()/1000/60f;
            if (fitTotal > Config.fitnessGoal && fitNoti) {
                createNotification(getString(R.string.fitness) +": "+ (int)fitTotal + " min", getString(R.string.noti_ment), 12);
                fitNoti = false;
            }
        }
        updateFragment(0, 0, true);
        routeString = "";
        edit.putString("routeString", routeString).commit();
        edit.putInt("routeMode", Config.MOT_UNKNOWN).commit();
        edit.putLong("routeEndTime", route.getEndTime()).commit();
    }

    /**
     * GPS is requested only when WiFi is not connected and the GPS provider exists and is enabled,
     * and gpsTurnoff ends it after 30 s unless a good fix stopped it first.
     */
    private void triggerGPS() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mWifi == null) || (!mWifi.isConnected())) {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                isGPStriggered = true;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);
                mHandler.postDelayed(gpsTurnoff, 30*1000);
            }
        }
    }

    private final Runnable gpsTurnoff = new Runnable() {
        @Override
        public void run() {
            if (isGPStriggered) {
                locationManager.removeUpdates(locationListenerGPS);
                isGPStriggered = false;
            }
        }
    };


    /**
     * Posted 33 s after startAR, so activity recognition runs at most that long unless a vehicle
     * or bicycle label stops it sooner.
     */
    private final Runnable arTurnoff = new Runnable() {
        @Override
        public void run() {
            if (isARtriggered) {
                stopAR();
            }
        }
    };

    /**
     * Drives place detection from fixes within 150 m. A fix that does not match the current place
     * may end it and starts a new candidate there. A matching fix starts or extends the place.
     * List refreshes come at doubling intervals: 5, then 10, then 20 minutes of place time. The
     * very first place waits 150000 ms (2.5 minutes) before its first refresh.
     */
    private void placeTest(Location location) {
        if (location.getAccuracy() > 150) return;
        lastGoodFix = System.currentTimeMillis();
        if (isFirstPlace) {
            place.placeInitInstant(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
            onStartPlace();
            lastPlaceUpdateTime = place.getEndTime();
            placeUpdateTimeThreshold = 150000;
            isFirstPlace = false;
        } else if(!place.placeTest(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy())) { //no match
            if (place.endDetect(location.getTime())) {
                onStopPlace();
                lastPlaceUpdateTime = place.getEndTime();
                placeUpdateTimeThreshold = 5*60*1000;
            }
            place.reStart(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
            if (place.startDetect(location.getTime())) {
                onStartPlace();
                lastPlaceUpdateTime = place.getEndTime();
                placeUpdateTimeThreshold = 5*60*1000;
            }
        } else { // match
            if (place.startDetect(location.getTime())) {
                onStartPlace();
                lastPlaceUpdateTime = place.getEndTime();
                placeUpdateTimeThreshold = 5*60*1000;
            } else if (place.extendDetect(location.getTime())) {
                onUpdatePlace();
                if (place.getEndTime()-lastPlaceUpdateTime>placeUpdateTimeThreshold) {
                    updateFragment(1, 11, false);
                    lastPlaceUpdateTime = place.getEndTime();
                    placeUpdateTimeThreshold *= 2;
                }
            }
        }
    }

    /**
     * Closes the open place using the same long-stay calorie rules as the midnight reset, with 20
     * h and 15 h as the limits. Stays over 20 minutes also request the address again, with the
     * record id carried in the altitude field for handleGetAddressResult.
     */
    private void onStopPlace() {
        if (placeId!=-1) {
            float calorie = Utility.calorieCal(11, 0, place.getDurationSafe(), Config.weight);
            if (place.getDurationSafe() > 20*60*60*1000) {
                calorie = Utility.calorieCal(11, 0, place.getDurationSafe() - 7 * 60 * 60 * 1000, Config.weight) + Utility.calorieCal(9, 0, 7 * 60 * 60 * 1000, Config.weight);
            } else if (place.getDurationSafe() > 15*60*60*1000) {
                calorie = Utility.calorieCal(11, 0, (long) (place.getDurationSafe() * 0.9f), Config.weight);
            }
            if (place.getDurationSafe() > 20 * 60 * 1000) {
                workoutItemDBUtil.updateTuplePlace(placeId, place.getStartTime() / 1000, place.getDurationSafe() / 1000, calorie, null);
                Location location = new Location("gps");
                location.setLatitude(place.avgLat());
                location.setLongitude(place.avgLng());
                location.setAccuracy((float) place.avgAcc());
                location.setAltitude(placeId); // id of the record
                GetAddressAsyncTask asyncTask = new GetAddressAsyncTask(this);
                asyncTask.execute(location);
            } else workoutItemDBUtil.updateTuplePlace(placeId, place.getStartTime() / 1000, place.getDurationSafe() / 1000, calorie, null);
            placeId = -1;
            updateFragment(1, 11, false);
        }
    }

    /**
     * An update touching zero rows means the record no longer exists, so the place is reset and no
     * record is left open.
     */
    private void onUpdatePlace() {
        if (placeId!=-1) {
            float calorie = Utility.calorieCal(11, 0, place.getDurationSafe(), Config.weight);
            int row = workoutItemDBUtil.updateTuplePlace(placeId, place.getStartTime() / 1000, place.getDurationSafe() / 1000, calorie, null);
            if (row == 0) {
                place.placeReset();
                placeId = -1;
            }
        }
    }

    /**
     * Inserts the place record with meta "lat,lng,accuracy,MAP" and shows "Unknown Place" until
     * the asynchronous address lookup calls handleGetAddressResult.
     */
    private void onStartPlace() {
        int fitnessIdx = 11;
        place.setAddr("Unknown Place");
        String meta = place.avgLat() + "," + place.avgLng() + "," + place.avgAcc() + "," + "MAP";
        float calorie = Utility.calorieCal(fitnessIdx, 0, place.getDurationSafe(), Config.weight);
        placeId = workoutItemDBUtil.insertTuple(fitnessIdx, place.getStartTime() / 1000, place.getDurationSafe() / 1000, 0, 0f, calorie, meta);

        Location location = new Location("gps");
        location.setLatitude(place.avgLat());
        location.setLongitude(place.avgLng());
        location.setAccuracy((float) place.avgAcc());
        location.setAltitude(placeId); // id of the record
        GetAddressAsyncTask asyncTask = new GetAddressAsyncTask(this);
        asyncTask.execute(location);
        updateFragment(1, fitnessIdx, false);
        updateFragment(0, 0, true);
    }

    /**
     * Picks the icon by id, with 0 used for flights, and adds sound for walk, transport, flight
     * and fitness. Every call posts under notification id 0, so a new one replaces the previous
     * one; id 1 belongs to the status notification. The sleep notification also shows yesterday's
     * step total.
     */
    public void createNotification(String title, String txt, int fitnessID) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Integer img;
        if (fitnessID == 7) img = R.drawable.walk_noti;
        else if (fitnessID == 9) img = R.drawable.sleep_noti;
        else if (fitnessID == 10) img = R.drawable.transport_noti;
        else if (fitnessID == 0) img = R.drawable.flight_noti;
        else if (fitnessID == 11) img = R.drawable.stationary_noti;
        else if (fitnessID == 12) img = R.drawable.fitness_noti;
        else img = R.drawable.sleep_noti;

        Notification noti;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            noti = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(txt)
                    .setContentIntent(pIntent)
                    .setSmallIcon(img)
                    .getNotification();
        } else if (fitnessID == 9) {
            int numCount = (int) workoutItemDBUtil.getYesterdaySum(7, 2);
            noti = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(txt)
                    .setContentIntent(pIntent)
                    .setContentInfo(getString(R.string.yesterday)+" "+numCount+" steps")
                    .setSmallIcon(img)
                    .build();
        } else {
            noti = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(txt)
                    .setContentIntent(pIntent)
                    .setSmallIcon(img)
                    .build();
        }

        if (fitnessID == 7 || fitnessID == 10 || fitnessID == 0 || fitnessID == 12) {
            noti.defaults |= Notification.DEFAULT_SOUND;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, noti);
    }

    /**
     * Receives the address found for a place record and appends it, with coordinates and accuracy,
     * to that record's meta; if a place is open, it also updates the displayed address.
     */
    public void handleGetAddressResult(int tupleId, String address, Location loc) {
        workoutItemDBUtil.appendTupleMeta(tupleId,loc.getLatitude()+","+loc.getLongitude()+","+loc.getAccuracy()+","+address);
        if (placeId!=-1) {
            place.setAddr(address);
            initNotification();
        }
    }

    /**
     * Schedules a start 30 s ahead under request code 3, releases everything and then kills its
     * own process, so the restart begins from a fresh onCreate.
     */
    private void restartService() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30 * 1000, PendingIntent.getService(getApplicationContext(), 3, new Intent(this, SensorListenerService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 30 * 1000,
                    PendingIntent.getService(getApplicationContext(), 3, new Intent(this, SensorListenerService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        finalizeService();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void restartService2() { //To restart service while activity is on
        context.stopService(new Intent(context, SensorListenerService.class));
        context.startService(new Intent(context, SensorListenerService.class));
    }

    /**
     * Runs only when Play services reports SUCCESS. The client connects, and onConnected then
     * requests 1 s activity updates. The labels arrive by broadcast at arReceiver, and arTurnoff
     * stops everything 33 s later.
     */
    private void startAR() {
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resp == ConnectionResult.SUCCESS) {
            arclient = new ActivityRecognitionClient(this, this, this);
            arclient.connect();
            isARtriggered = true;
            mHandler.postDelayed(arTurnoff, 33*1000);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obdenor.fitnessmate.ACTIVITY_RECOGNITION_DATA");
            if (arReceiver != null) registerReceiver(arReceiver, filter);
        }
    }

    /**
     * Any exception while removing updates, disconnecting or unregistering (for example a receiver
     * that was not registered) is swallowed, and the flag is cleared in every case.
     */
    private void stopAR() {
        if (isARtriggered) {
            try {
                if (arclient != null) {
                    arclient.removeActivityUpdates(pIntent);
                    arclient.disconnect();
                    arclient = null;
                }
                if (arReceiver != null) unregisterReceiver(arReceiver);
            } catch (Exception e) {
            }
        }
        isARtriggered = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    /**
     * Activity updates are requested every 1000 ms and go to ActivityRecognitionService through
     * the PendingIntent kept in pIntent for stopAR.
     */
    @Override
    public void onConnected(Bundle arg0) {
        Intent intent = new Intent(this, ActivityRecognitionService.class);
        pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        arclient.requestActivityUpdates(1 * 1000, pIntent);
    }

    @Override
    public void onDisconnected() {
    }


    /**
     * 500 ms after the screen turns off, the primary motion listener is unregistered and
     * registered again, the gyroscope in preference to the accelerometer.
     */
    public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (mySensorListener != null) {
                            mySensorManager.unregisterListener(mySensorListener);
                            mySensorManager.registerListener(mySensorListener, gyroSensor, sampleFreq);
                        } else if (myAccelListener != null) {
                            mySensorManager.unregisterListener(myAccelListener);
                            mySensorManager.registerListener(myAccelListener, accelSensor, sampleFreq2);
                        }
                    }
                };
                Handler h = new Handler();
                h.postDelayed(r, SCREEN_OFF_RECEIVER_DELAY);
            }
        }
    };
}
