/*
 * Shows one list row per workout type with its latest logged entry, lets the user add entries or
 * open a type's history, and toggles automatic exercise detection. Each row is a semicolon-joined
 * string built by updateUI and held by the adapter, and the click handlers, getFitnessOrder and
 * onActivityResult parse those same fields back by position, so they all share one field order.
 * Opening a row starts the item screen for a result; when it reports changes, that row is rebuilt
 * and the day's totals are recomputed from the rows and written to tuple type 12. The start/stop
 * button keeps its state both in shared preferences and in Config, and restarts
 * SensorListenerService when the device has a gyroscope but no step counter.
 */
package com.obdenor.fitnessmate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.obdenor.fitnessmate.alertdialog.ManualAddAlertDialog;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FitnessFragment extends Fragment {
	private ListView listView;
	private WorkoutArrayAdapter workoutArrayAdapter;
	private Button addFitness, armband;
	
	/**
	 * Set from getActivity() in onCreateView and null until then, so the other members that use it
	 * need the view to exist first.
	 */
	private Context context = null;
	
	private WorkoutDBUtil workoutDBUtil;
	private WorkoutItemDBUtil workoutItemDBUtil;
	
	private SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_fitness, container, false);
		
		context = getActivity();
		
		workoutItemDBUtil = new WorkoutItemDBUtil(context);
		workoutDBUtil = new WorkoutDBUtil(context);
		
	    ArrayList<String> values = new ArrayList<String>();
	    workoutArrayAdapter = new WorkoutArrayAdapter(context, values);
		// The same list is handed to the manual-add dialog on every click of the add button.
		final List<Integer> list = workoutDBUtil.getSortedTuples();

		// Walks the sorted ids from last to first, adding each row with reordering, so list.get(0)
		// is the last id handed to the adapter; the list must hold at least FITNESS_NUM ids.
		for (int fitnessID=Config.FITNESS_NUM-1; fitnessID>=0; fitnessID --) {
			updateUI(list.get(fitnessID), true);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// Add fitness button 
		//////////////////////////////////////////////////////////////////////////////////
		addFitness = (Button) rootView.findViewById(R.id.edit);
		addFitness.setText("+");
		addFitness.setOnClickListener( new View.OnClickListener() {
			public void onClick(View arg0) {
				new ManualAddAlertDialog(context, list);				
			}
		});
		
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		//////////////////////////////////////////////////////////////////////////////////
		// Automatic detection controls
		//////////////////////////////////////////////////////////////////////////////////
		armband = (Button) rootView.findViewById( R.id.floating_button );
		SensorManager mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        
        // Without a gyroscope the button is hidden but still takes its layout space, since
        // INVISIBLE is used rather than GONE.
        if (gyroSensor==null) {
        	armband.setVisibility(View.INVISIBLE);
        }
       	
        // Restores the label and background from the saved flag so the button matches its state
        // whenever the view is recreated.
        boolean isFitnessStarted = sp.getBoolean("isFitnessStarted", false);
        if( isFitnessStarted ) {
        	armband.setBackgroundResource( R.drawable.stop_button );
        	armband.setText( getString(R.string.action_stop) );
        }
        else {
        	armband.setBackgroundResource( R.drawable.start_button );
        	armband.setText( getString(R.string.action_start) );
        }
		armband.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// save flag value to preference
				boolean isFitnessStarted = sp.getBoolean("isFitnessStarted", false);
				// commit() writes synchronously, so the new value is stored before the service
				// restart below.
				sp.edit().putBoolean( "isFitnessStarted", !isFitnessStarted ).commit();
				
				// save flag value to global config
				Config.isFitnessStarted = !isFitnessStarted;
				
				if( !isFitnessStarted ) {
					armband.setBackgroundResource( R.drawable.stop_button );
					armband.setText( getString(R.string.action_stop) );
					
					// show alert dialog that is related to armband
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					SensorManager mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			        Sensor gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			        
			        // If the device does not have a gyroscope
			        if (gyroSensor==null) {
			        	alertDialogBuilder.setTitle(R.string.notSupported);
						alertDialogBuilder.setIcon(R.drawable.ic_launcher);
						alertDialogBuilder.setMessage(R.string.noGyro);			        	
			        }
			        else {
			        	alertDialogBuilder.setTitle(getString(R.string.fitness)+" "+getString(R.string.automatic)+" "+getString(R.string.detection));
			        	alertDialogBuilder.setIcon(R.drawable.armband);
				        alertDialogBuilder.setMessage(getString(R.string.armband_txt));
			        }
			        alertDialogBuilder.setNegativeButton( getString(R.string.close_name), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
					});
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();											
										
					// The service is stopped and started again only when a gyroscope exists and
					// pedoCheck() finds no hardware step counter; with a step counter nothing is
					// restarted.
					if (gyroSensor!=null&&!pedoCheck()){
						context.stopService(new Intent(context, SensorListenerService.class));
						context.startService(new Intent(context, SensorListenerService.class));
					}
				} else {	
					// Stopping also clears Config.isRep before the same conditional service
					// restart.
					Config.isRep = false;
					armband.setBackgroundResource( R.drawable.start_button );
					armband.setText( getString(R.string.action_start) );	
					SensorManager mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			        Sensor gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);					
					
					if (gyroSensor!=null&&!pedoCheck()){
						context.stopService(new Intent(context, SensorListenerService.class));
						context.startService(new Intent(context, SensorListenerService.class));
					}
				}
			}
		});

		//////////////////////////////////////////////////////////////////////////////////
		// Setup List View
		//////////////////////////////////////////////////////////////////////////////////
		
		listView = (ListView) rootView.findViewById(R.id.listView1);
		// Adds an empty, selectable footer, so the list has one more position than the adapter has
		// rows.
		listView.addFooterView(new View(context), null, true);
		listView.setAdapter(workoutArrayAdapter);
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Field 0 is the type id and field 2 the uncheck count, as written by updateUI;
				// e.g. a row starting "3;Name;2;" opens type 3 with a count of 2.
				String[] splits = workoutArrayAdapter.getValue(position).split(";");
				int fitnessID = Integer.parseInt(splits[0]);
				int unCheckCount = Integer.parseInt(splits[2]);
				int totalSet = (int) workoutItemDBUtil.getTodaySum(fitnessID, 4);
				
				Intent histScreen = new Intent(context.getApplicationContext(), WorkoutItemActivity.class);
    			histScreen.putExtra("fitnessIdx", fitnessID);		
    			histScreen.putExtra("uncheckCount", unCheckCount);		
    			histScreen.putExtra("totalSet", totalSet);			
    			// The reply comes back through onActivityResult, which acts on any result that
    			// carries data.
    			startActivityForResult(histScreen, 100);
    			
    			Config.traingFitnessIdx = fitnessID;
			}
			
		});
		return rootView;
	}
	
	/**
	 * Reads the id in field 0 of each of the first FITNESS_NUM adapter rows, giving the types in
	 * their displayed order; the adapter must already hold that many rows.
	 */
	public int[] getFitnessOrder() {
		int[] order = new int[Config.FITNESS_NUM];
		
		for (int i = 0 ; i < Config.FITNESS_NUM; i++) {
           	order[i] = Integer.parseInt(workoutArrayAdapter.getValue(i).split(";")[0]);
		}
		
		return order;
	}
	
	/**
	 * Rebuilds one type's row from its last recorded tuple and passes it to the adapter, either
	 * with reordering or in place; types whose score kind is "ACT" are skipped and get no row
	 * update.
	 */
	public void updateUI(int fitnessID, boolean isReorder) {
		if( !Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("ACT") ) {
			String date, time, duration, score, speed, calorie, durationString, uncheckCount;

			WorkoutItemDBTuple lastTuple = workoutItemDBUtil.getLastTupleDay(fitnessID);
			if( lastTuple!=null ) {
				date = lastTuple.getStartDateString();
				time = lastTuple.getStartTimeString();
				duration = lastTuple.getDurationString();
				score = lastTuple.getScoreString();
				speed = Config.paceString(fitnessID, 
						lastTuple.getDistance(), lastTuple.getCount(), lastTuple.getDuration()) 
						+ Config.getSpeedUnit(fitnessID);
				calorie =  lastTuple.getCalorieWithUnitString();
				durationString = Long.toString(lastTuple.getDuration());
				if (fitnessID == 7) uncheckCount = Integer.toString(lastTuple.getCount()); // count is used as uncheckCount
				else if(fitnessID == 9) { // Sleep 
					time = lastTuple.getStartTimeStringItalic();
					uncheckCount = Integer.toString((int) workoutItemDBUtil.getTodaySum(fitnessID, 4));
					speed = Utility.sleepTime(lastTuple.getDuration());
				
					// Moves the start time back by the duration and formats it into the calorie
					// slot, so sleep rows show that earlier time there instead of calories; the
					// tuple object itself is changed.
					lastTuple.setStartTime(lastTuple.getStartTime()-lastTuple.getDuration());
					calorie = lastTuple.getStartTimeStringItalic();
				}
				else uncheckCount = Integer.toString((int) workoutItemDBUtil.getTodaySum(fitnessID, 4));
			}
			else {
				uncheckCount = "0";
				// A single space instead of an empty string keeps every field present after
				// split(";"), which drops trailing empty strings, so indexes up to 9 stay valid
				// for readers.
				durationString = calorie = speed = score = duration = time = date = " ";
			}
			
			// Field order: 0 id, 1 name, 2 uncheck count, 3 date, 4 time, 5 duration, 6 score, 7
			// speed, 8 calorie, 9 raw duration; every reader indexes by these positions.
			String DEL=";";
			String input = fitnessID + DEL + getString(Config.FITNESS_NAME[fitnessID]) + DEL +
					uncheckCount + DEL + date + DEL + time + DEL + duration + DEL + score + DEL +
					speed + DEL + calorie + DEL + durationString + DEL;
			
			if(isReorder) {
				workoutArrayAdapter.update(fitnessID, input);
			} else {
				workoutArrayAdapter.updateWithoutReorder(fitnessID, input);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(data!=null) {
			// getInt returns 0 for a missing key, so a result without numUpdate changes nothing.
			int numUpdate = data.getExtras().getInt("numUpdate");
			int fitID = data.getExtras().getInt("fitnessIdx");
			
			if( numUpdate>0 ) {
				// Refreshes only the changed row in place, then recomputes the day's totals from
				// all adapter rows.
				updateUI(fitID, false);
				
				// check repetition and distance
					int repSum = 0;
					float distSum = 0;
					float calSum = 0;
					long timeSum = 0;
	
					for (int i=0; i<workoutArrayAdapter.getCount(); i++) {
						String s = workoutArrayAdapter.getValue(i);
						String [] splits = s.split(";");
						// Rows whose field 2 is "0" are left out of every total.
						if( !splits[2].equalsIgnoreCase("0") ) {
							int fitnessID = Integer.parseInt(splits[0]);
							if( Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("REPS") ) {
								repSum += Integer.parseInt(splits[6]);
							} else {
								float distInst = 0;
								try {
									distInst = Float.parseFloat(splits[6]);
								}
								catch(Exception e) {
									try {
										// A score that fails Float.parseFloat is read again in
										// French number format, where a comma is the decimal mark;
										// e.g. "1,5" becomes 1.5. If both fail, the distance
										// counts as 0.
										Number number = NumberFormat.getInstance(Locale.FRANCE).parse(splits[6]);
										distInst = (float) number.doubleValue();
									}
									catch(ParseException je) {}
								}
								// Brings the distance to metres, first turning miles into
								// kilometres; e.g. 2.0 miles gives 2.0 × 1.60934 × 1000 ≈ 3218.7.
								if( !Config.isKm ) distInst *= 1.60934f;
								distInst *= 1000.0f;
								distSum += distInst;
							}
							
							// Drops the last four characters of the calorie field before parsing;
							// e.g. a 9-character field parses its first 5.
							calSum += Float.parseFloat(splits[8].substring(0, splits[8].length()-4));
							// Field 9 holds the duration as a plain number, so it sums without
							// formatting.
							timeSum += Long.parseLong(splits[9]);
						}
					}
					
					// Tuple type 12 holds the totals. Today's is rewritten when any time was summed and
					// deleted when the total is zero; without one today (id -1) nothing changes.
					long fitTupleId = workoutItemDBUtil.getTodaySum(12, 4) == 0 ? -1 : workoutItemDBUtil.getLastTupleId(12);
					if(timeSum!=0) { 
						workoutItemDBUtil.updateTupleFit(fitTupleId, repSum, distSum, calSum, timeSum);
					}
					else {
						workoutItemDBUtil.deleteTuple((int)fitTupleId);
					}
					((MainActivity)getActivity()).updateFragment(1, 12, false);
			}
		}
	}

	/**
	 * Scrolls back to the first row; does nothing until onCreateView has set listView.
	 */
	public void scorllToTop() {
		if (listView != null) {
			listView.smoothScrollToPosition(0);
		}
	}
	
	// true when the device has a usable hardware step counter
	@SuppressLint("InlinedApi")
	private boolean pedoCheck(){
     
          boolean hasStepDetector = false;

          // Needs an API level above JELLY_BEAN_MR2 and a device not flagged by
          // Utility.isSpecialDevice(); otherwise it returns false without asking the package
          // manager.
          if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !Utility.isSpecialDevice()){

               hasStepDetector = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
          }

          return hasStepDetector;
	}
}
