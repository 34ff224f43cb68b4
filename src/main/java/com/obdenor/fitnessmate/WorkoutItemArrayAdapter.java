/*
 * Renders semicolon-separated workout records as list rows, one per string, and changes what each
 * column shows according to the fitness type set by setFitnessID. getView splits the row's record
 * and fills five value/unit label pairs for that type. It then decides whether to show or blank
 * the date by comparing with the row above, and sizes a divider from day-of-week numbers looked up
 * in the DoW map. The list given to the constructor is also the adapter's backing list, so the
 * mutators change what the list view displays; only some of them call notifyDataSetChanged.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class WorkoutItemArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private ArrayList<String> values;
	private LayoutInflater mInflater;
	/**
	 * Selects the row layout branch in getView; it must be set before rows are drawn, because it
	 * defaults to 0 and 0 falls into the generic branch.
	 */
	private int fitnessID;
	/**
	 * Rows at positions below this count use the "(+)" marked date style; later rows use the plain
	 * date style.
	 */
	private int totalSet;
	/**
	 * Maps short weekday names in the device locale to Calendar day constants, which dayOfWeekNum
	 * uses to order rows.
	 */
	private Map<String, Integer> DoW;
	/**
	 * Scratch distances in metres for the commute test in the GPS branch; they are reset for each
	 * row that reaches that test.
	 */
	private double dist1, dist2;

    public WorkoutItemArrayAdapter(Context context, ArrayList<String> values) {
		super(context, R.layout.activity_workoutitem, values);
		this.context = context;
		this.values = values;
        Calendar calendar = Calendar.getInstance();
        DoW = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // getDisplayNames may return null for a locale, so US names are used as a fallback to keep
        // DoW non-null for dayOfWeekNum.
        if (DoW == null) DoW = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
    public int getValueCounts() {
    	return values.size();
    }
    
	/**
	 * Unlike removeValue or addHead, this does not notify the view, so the caller must refresh the
	 * list afterwards.
	 */
	public void clearValue() {
		values.clear();
	}

	public void addValue(String inValue) {
		values.add(inValue);
	}

	public String getValue(int position) {
		return values.get(position);
	}

	public void removeValue(int position) {
		values.remove(position);
		notifyDataSetChanged();
	}
	
	public void addHead(String inValue) {
		values.add(0, inValue);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the old entry and puts the new value at index 0, so the updated record moves to the
	 * top rather than staying in place.
	 */
	public void update(int position, String newValue) {
		values.remove(position);
		values.add(0, newValue);
		notifyDataSetChanged();
	}
	
	public void setFitnessID(int i) {
		fitnessID = i;
	}

    public int getTotalSet() {
        return totalSet;
    }

    public void setTotalSet(int i) {
        totalSet = i;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        // Recycled rows keep whatever text, colors and sizes the previous record set, so each
        // branch below sets the labels it uses.
        if (rowView == null) rowView = mInflater.inflate(R.layout.workoutitem_arrayadaptor, null);

		TextView date = (TextView) rowView.findViewById(R.id.date);
		TextView duration = (TextView) rowView.findViewById(R.id.duration);
		TextView score = (TextView) rowView.findViewById(R.id.score);
		TextView speed = (TextView) rowView.findViewById(R.id.speed);
		TextView calorie = (TextView) rowView.findViewById(R.id.calorie);

		TextView date_sub = (TextView) rowView.findViewById(R.id.date2);
		TextView duration_sub = (TextView) rowView.findViewById(R.id.duration2);
		TextView score_sub = (TextView) rowView.findViewById(R.id.score2);
		TextView speed_sub = (TextView) rowView.findViewById(R.id.speed2);
		TextView calorie_sub = (TextView) rowView.findViewById(R.id.calorie2);

		String s = values.get(position);
		// Field 0 is always the date text, "date (weekday)"; the meaning of the other fields
		// depends on fitnessID.
		String[] splits = s.split(";");
		
		boolean mondayDivider = false;
		
		if (fitnessID == 7) { // Step
            calorie.setText(splits[5]);
            calorie_sub.setText("cal");
            int step = Integer.parseInt(splits[4]);
            // Step counts above the walk goal get the success color, counts under 2500 get the
            // fail color, and anything else gets the neutral gray.
            if (step > Config.walkGoal)
                speed.setTextColor(Color.parseColor("#93c47d")); // success
            else if (step < 2500)
                speed.setTextColor(Color.parseColor("#e06666")); // fail
            else
                speed.setTextColor(Color.parseColor("#AA000000"));
			speed.setText(NumberFormat.getNumberInstance().format(step));
			speed_sub.setText("steps");
			score.setText(splits[3]);
			score_sub.setText(Config.getDistUnit());
			duration.setText(splits[2]);
            duration_sub.setText("min");
		} else if (fitnessID == 8) { // BMI
			float diff = 0;
			String diffStr = "0";
			// The last row has no following entry to compare with, so its change stays "0".
			if (position != values.size()-1) {
				String[] splits2 = values.get(position+1).split(";");
				diff = Float.parseFloat(splits[3]) - Float.parseFloat(splits2[3]); 
				diffStr = String.format(Locale.US, "%.1f", Math.abs(diff));				
			}	
			
			if (diff > 0) {
				// Large changes drop the decimal when it is zero: a difference of 12.0 gives
				// "12.0", and cutting off the last two characters leaves "▲12".
				if (diffStr.substring(diffStr.length()-1).equalsIgnoreCase("0") && diff > 10) {
					score.setText(Html.fromHtml("<font color=#e06666>\u25b2" + diffStr.substring(0, diffStr.length()-2) + "</font>"));
				} else {
					score.setText(Html.fromHtml("<font color=#e06666>\u25b2" + diffStr + "</font>"));
				}
			} else if (diff == 0) {
				score.setText(Html.fromHtml("<font color=#AA000000>" + diffStr + "</font>"));
			} else {
				if (diffStr.substring(diffStr.length()-1).equalsIgnoreCase("0") && diff < -10) {
					score.setText(Html.fromHtml("<font color=#93c47d>\u25bc" + diffStr.substring(0, diffStr.length()-2) + "</font>"));
				} else {
					score.setText(Html.fromHtml("<font color=#93c47d>\u25bc" + diffStr + "</font>"));
				}
			}
			
			score_sub.setText(Config.getWeightUnit());
			speed.setText(splits[5]);
			speed_sub.setText("");
			duration.setText(splits[3]);
			duration_sub.setText(Config.getWeightUnit());
			calorie.setText(Utility.getBMIStat(context, splits[5]));
            calorie.setTextSize(12);
			calorie_sub.setText(Utility.getBMIStatRange(splits[5]));
		} else if (fitnessID == 13) { // RT
			String diffStr = "0";
			if (position != values.size()-1) {
				String[] splits2 = values.get(position+1).split(";");
				// Heart rate change compared with the next entry in the list, e.g. 72 against 68
				// shows "+4" and 65 against 70 shows "-5".
				int diff = Integer.parseInt(splits[2]) - Integer.parseInt(splits2[2]);
				if (diff > 0) { // positive
					diffStr = "+" + Integer.toString(diff);
				} else {
					diffStr = Integer.toString(diff);
				}
			}

			speed.setText(diffStr);
			speed_sub.setText("bpm");
			score.setText(splits[2]);
			score_sub.setText("bpm");
			// The last two characters of field 1 are shown lowercased as the unit label and the
			// rest as the value, so the field must hold at least two characters.
			duration.setText(splits[1].substring(0, splits[1].length()-2));
			duration_sub.setText(splits[1].substring(splits[1].length()-2, splits[1].length()).toLowerCase());
			
			int heartrate = Integer.parseInt(splits[2]);
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// When the HRZUI preference is on, zone text comes from Utility; otherwise fixed
			// thresholds of 60 and 90 bpm pick low, normal or high.
			if (sharedPrefs.getBoolean("HRZUI", false)) {
				calorie.setText(Html.fromHtml(Utility.heartRateZone(context, splits[2])));
				calorie_sub.setText(Utility.heartRateZoneRange(splits[2]));
			} else {
				if (heartrate < 60) { // low
					calorie.setText(Html.fromHtml("<font color=#93c47d>" + context.getString(R.string.low) + "</font>"));
					calorie_sub.setText("<60");
				} else if (heartrate > 90) { 
					calorie.setText(Html.fromHtml("<font color=#e06666>" + context.getString(R.string.high) + "</font>"));
					calorie_sub.setText(">90");
				} else { // normal
					calorie.setText(context.getString(R.string.normal)); 
					calorie_sub.setText("60~90");
				}
			}
            calorie.setTextSize(12);
		} else if (fitnessID == 9) { // Sleep
			duration.setText(splits[2].substring(0, splits[2].length()-2));
			duration_sub.setText(splits[2].substring(splits[2].length()-2, splits[2].length()));
			score.setText(splits[1].substring(0, splits[1].length()-2));
			score_sub.setText(splits[1].substring(splits[1].length()-2, splits[1].length()));
			float time = Float.parseFloat(splits[3]);
			// Hours inside the configured sleep goal get the success color, under 6 or over 10 get
			// the fail color, and the rest stay neutral.
			if (time >= Config.sleepGoalMin && time <= Config.sleepGoalMax) {
				speed.setTextColor(Color.parseColor("#93c47d"));
			} else if (time < 6 || time > 10) {
				speed.setTextColor(Color.parseColor("#e06666"));
			} else {
				speed.setTextColor(Color.parseColor("#AA000000"));
			}
			speed.setText(splits[3]);
			speed_sub.setText("hrs");
			calorie.setText(splits[5]);
			calorie_sub.setText("cal");
		} else if (fitnessID == 10 || fitnessID == 14) { // GPS, GPR
			score.setText(splits[3]);
			// Distances above 30 in the current distance unit are shown in the fail color.
			if (Float.parseFloat(splits[3]) > 30) {
				score.setTextColor(Color.parseColor("#e06666"));
			} else {
				score.setTextColor(Color.parseColor("#AA000000"));
			}
			score_sub.setText(Config.getDistUnit());
			duration.setText(splits[5]);
			duration_sub.setText("cal");
			// Field 1 is split on a space; its second part becomes the main text and its first
			// part the small label, so it needs at least one space.
			String[] str2 = splits[1].split(" ");
			speed.setText(str2[1]);
            speed.setTextSize(11);
            speed.setTextColor(Color.parseColor("#A0A0A0"));
			speed_sub.setText(str2[0]);
            speed_sub.setTextSize(11);
			calorie.setText("");
			calorie_sub.setText("");

			ImageView icon=(ImageView)rowView.findViewById(R.id.imageView1);
			// The icon is always reset here, so a recycled row never keeps a commute icon from an
			// earlier record.
			if (Integer.parseInt(splits[7]) == Config.MOT_AIRPLANE) {
				icon.setImageResource(R.drawable.flight);
			} else {
				icon.setImageResource(R.drawable.route);
			}
			
			String[] loc = splits[4].split(",");
			// Only GPS rows (type 10) with at least six coordinates are tested: if points 2,3 lie
			// within 1000 m of work and points 4,5 within 1000 m of home, the commute-to-work icon
			// is used; the mirrored case uses the commute-to-home icon.
			if (loc.length > 5 && fitnessID == 10) { // commute between home and work
				dist1 = GisMath.getDistMeter(Config.workLat, Config.workLng, Double.parseDouble(loc[2]), Double.parseDouble(loc[3]));
				if (dist1 < 1000) {
					dist2 = GisMath.getDistMeter(Config.homeLat, Config.homeLng, Double.parseDouble(loc[4]), Double.parseDouble(loc[5]));
					if (dist2 < 1000)
						icon.setImageResource(R.drawable.commute_to_work);
				} else {
					dist1 = GisMath.getDistMeter(Config.workLat, Config.workLng, Double.parseDouble(loc[4]), Double.parseDouble(loc[5]));
					if (dist1 < 1000) {
						dist2 = GisMath.getDistMeter(Config.homeLat, Config.homeLng, Double.parseDouble(loc[2]), Double.parseDouble(loc[3]));
						if (dist2 < 1000)
							icon.setImageResource(R.drawable.commute_to_home);
					}
				}
			}
		} else if (fitnessID == 11) { // geozone
			// Field 2 holds the hours spent in the zone and field 5 the calories, each drawn with
			// a smaller gray unit line below.
			htmlFormat(splits[2], "\nhrs", score);
			htmlFormat(splits[5], "\ncal", duration);

            calorie.setText("");
			String[] str2 = splits[1].split(" ");
			speed.setText(str2[1]);
			speed_sub.setText(str2[0]);
			speed.setTextSize(10);
			speed.setTextColor(Color.parseColor("#A0A0A0"));
			speed_sub.setTextSize(10);
			speed_sub.setTextColor(Color.parseColor("#A0A0A0"));

			TextView tv = (TextView) rowView.findViewById(R.id.tv1);
			// a recycled row may still show a home or work label
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tv.setBackgroundResource(0);
			// Field 4 holds latitude, longitude, something unused here, and an address string;
			// fewer than four parts falls back to the "MAP" label.
			String[] addrs = splits[4].split(",");
			if (addrs.length >= 4) {
				String addr = Utility.addressParse(addrs[3]);
				if (!addr.equalsIgnoreCase("")) {
					tv.setText(addr);
					tv.setBackgroundResource(R.drawable.address_rect);
					GradientDrawable bgShape = (GradientDrawable) tv.getBackground();
					String hex;
					float hrs = Float.parseFloat(splits[2]);
					// background alpha fades as the stay gets longer
					if (hrs < 1) {
						hex = "#36000000";
					} else if (hrs > 5) {
						hex = "#22000000";
					} else {
						// Between 1 and 5 hours the alpha falls linearly: 2 hours gives -10 + 59 =
						// 49, which is hex 31, so "#31000000"; the end values 54 and 34 match the
						// fixed 0x36 and 0x22 used outside that range.
						hex = String.format("#%02x000000", Math.max(0, (int)(-5 * hrs + 59)));
					}
					bgShape.setColor(Color.parseColor(hex));

					// A stay within 150 m of the saved home or work location replaces the address
					// text with that name and icon.
					if (GisMath.getDistMeter(Config.homeLat, Config.homeLng, Double.parseDouble(addrs[0]), Double.parseDouble(addrs[1])) < 150) { // home
						tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home, 0, 0, 0);
						tv.setText(context.getString(R.string.home_name));
					} else if (GisMath.getDistMeter(Config.workLat, Config.workLng, Double.parseDouble(addrs[0]), Double.parseDouble(addrs[1])) < 150) { // work
						tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.work, 0, 0, 0);
						tv.setText(context.getString(R.string.work_name));
					} else {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				} else {
					tv.setText("MAP");
				}
			} else {
				tv.setText("MAP");
			}
		} else {
			score.setText(splits[3]);
			score_sub.setText(Config.getScoreUnit(fitnessID));
			duration.setText(splits[2]);
			duration_sub.setText("min");
			
			// Type 12 shows field 4 as a distance; every other type shows it with that type's
			// speed unit.
			if (fitnessID == 12) {
				speed.setText(splits[4]);
				speed_sub.setText(Config.getDistUnit());
			} else {
				speed.setText(splits[4]);
				speed_sub.setText(Config.getSpeedUnit(fitnessID));
			}
			score.setText(splits[3]);
			score_sub.setText(Config.getScoreUnit(fitnessID));
			calorie.setText(splits[5]);
			calorie_sub.setText("cal");			
		}
		
		// Alternates white and light-gray backgrounds by position.
		if (position % 2 == 0)
			rowView.setBackgroundColor(Color.WHITE);
		else
			rowView.setBackgroundColor(Color.parseColor("#F9F9F9"));
		
		if (position < totalSet) {
			boolean needToErase = false;
			// For GPS, geozone and types below 7, a row with the same date text as the row above
			// has its date blanked, so each date appears once per group.
			if (fitnessID == 10 || fitnessID == 11 || fitnessID < 7) {
				if (position != 0 && values.size() > 1) {
					String[] splits2 = values.get(position-1).split(";");
					if (splits[0].equalsIgnoreCase(splits2[0]))
						needToErase = true;
				} else {
					// Reached at position 0 or when the list holds a single entry; the thin
					// divider is then used instead of the day-change divider.
					mondayDivider = true;
				}
			}

			if (needToErase) {
				date.setText("");
				date_sub.setText("");
			} else {
				if (fitnessID == 11) {
					date.setText(Html.fromHtml("<b><font color=#FF4500>" + "(+)" + "</font></b> "
							+ getDayOfWeek(splits[0])
							+ "<br><font color=#D0D0D0><small>" + getDate(splits[0]) + "</small></font>"));
					date_sub.setText("");
				} else if (fitnessID == 8 || fitnessID == 13) { // BMI or RT
					if (position == 0) {
						partOfString("(+) ", getDayOfWeek(splits[0]), date);	
					} else {
						date.setText(getDayOfWeek(splits[0]));
					}
					date_sub.setText("  " + getDate(splits[0]));
				} else {
					partOfString("(+) ", getDayOfWeek(splits[0]), date);
					date_sub.setText("  " + getDate(splits[0]));
				}
			}
		} else {
			boolean needToErase = false;
			// Here the thin divider is the default for these types and is cancelled only when the
			// date repeats the row above.
			if (fitnessID <= 6 || fitnessID == 10 || fitnessID == 11) {
				mondayDivider = true;
				if (position != 0 && values.size() > 1) {			
					String[] splits2 = values.get(position-1).split(";");
					if (splits[0].equalsIgnoreCase(splits2[0])) {	
						needToErase = true;
						mondayDivider = false;
					}
				}
			}

			if (needToErase) {
				date.setText("");
				date_sub.setText("");
			} else {
				if (fitnessID == 11) {
					htmlFormat(getDayOfWeek(splits[0]), "\n" + getDate(splits[0]), date);
					date_sub.setText("");
				} else {
					date.setText(getDayOfWeek(splits[0]));
					date_sub.setText(getDate(splits[0]));
				}							
			}
		}

		View divider = rowView.findViewById(R.id.divider);
		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) divider.getLayoutParams();
		// A day-change divider is 20 pixels high; mondayDivider, when set, overrides it to 6, and
		// otherwise the divider collapses to 0.
		if (dividerCheck(splits[0], position)) {
			parms.height = 20;	
		} else {
			parms.height = 0;
		}
		if (mondayDivider) {
			parms.height = 6;
		}
		divider.setLayoutParams(parms);

	    return rowView;
	}

    /**
     * Takes the second space-separated token and strips its first and last characters, so "(Mon)"
     * becomes "MON".
     */
    private String getDayOfWeek(String date) {
    	String s = date.split(" ")[1];
    	return s.substring(1, s.length()-1).toUpperCase(); 
    }
    
    private String getDate(String date) {
    	return date.split(" ")[0];
    }
    
    /**
     * Returns true at position 0 whenever the list has more than one entry; otherwise it is true
     * when this row's weekday number is greater than the row above's, e.g. Saturday (7) after
     * Monday (2) signals that a new week has started.
     */
    private boolean dividerCheck(String date, int position) {
    	boolean result = false;
    	if (date.length() > 0) {
    		// Unlike getDayOfWeek, the name is not uppercased, because DoW keys use the locale's
    		// own capitalization.
    		String str = date.split(" ")[1];
    		str = str.substring(1, str.length()-1);

    		if (values.size() > 1) {
    			if (position == 0) {
    				result = true;
    			} else {
    				String date2 = values.get(position-1).split(";")[0];
    				String str2 = date2.split(" ")[1];
    				str2 = str2.substring(1, str2.length()-1);
    				int dow2 = dayOfWeekNum(str2);
    				int dow = dayOfWeekNum(str);
    				if (dow > dow2)
    					result = true;
    				else if (dow == 6 && dow != 6)
    					result = true;
    			}
    		}
    	}
    	return result;
    }

	/**
	 * Draws str1 bold in the accent color, then appends str2 with the TextView's default style.
	 */
	private void partOfString(String str1, String str2, TextView tv)
    {
		SpannableString WordToSpan = new SpannableString(str1);        
		WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4500")), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(WordToSpan);

		SpannableString WordToSpan1 = new SpannableString(str2);  
        tv.append(WordToSpan1); 
    }
	
	/**
	 * Draws str1 in dark gray at 95% size and appends str2 in light gray at 80% size; callers pass
	 * str2 starting with a newline so it forms a second line.
	 */
	private void htmlFormat(String str1, String str2, TextView tv_gz)
    {
        Spannable WordToSpan = new SpannableString(str1);
        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#AA000000")), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordToSpan.setSpan(new RelativeSizeSpan(0.95F), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_gz.setText(WordToSpan);

        Spannable WordToSpan1 = new SpannableString(str2);
        WordToSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#D0D0D0")), 0, WordToSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordToSpan1.setSpan(new RelativeSizeSpan(0.80f), 0, WordToSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        tv_gz.append(WordToSpan1);
    }
	
    private int dayOfWeekNum(String str) {
    	int returnVal = 0;
    	// Names missing from DoW, such as weekdays stored under another locale, give 0, which
    	// sorts before every real day.
    	if (DoW.get(str) != null) returnVal = DoW.get(str);
    	return returnVal;
    }
    
	/**
	 * Replaces the entry in place without moving it, unlike update, and refreshes the view.
	 */
	public void updateValue(int position, String newEntry) {
		values.set(position, newEntry);
		notifyDataSetChanged();
	}
}
