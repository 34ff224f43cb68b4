/*
 * Shows a list of workout entries, each a semicolon-separated string whose first field is an
 * integer ID, in rows of the workout_arrayadaptor layout. Callers change the backing list through
 * the value methods. Only update and updateWithoutReorder match entries by that leading ID and
 * call notifyDataSetChanged themselves. getView splits each string when a row is drawn, picks the
 * icon from Config.FITNESS_IMG by ID, and branches on the ID and the count field to fill the
 * label, goal badge, date and second line. htmlFormat builds the styled label from text spans.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.TextView;

import java.util.ArrayList;

public class WorkoutArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * The same list reference is handed to the ArrayAdapter base class, so edits made through
	 * these methods change what the adapter shows.
	 */
	private ArrayList<String> values;
	private LayoutInflater mInflater;
	
	public WorkoutArrayAdapter(Context inContext, ArrayList<String> inValues) {
		super(inContext, R.layout.workout_arrayadaptor, inValues);
		context = inContext;
		values = inValues;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Unlike update and updateWithoutReorder, these list edits do not notify the adapter, so the
	 * list redraws only after notifyDataSetChanged is called.
	 */
	public void clearValue() {
		values.clear();
		return;
	}
	
	public void addValue(String inValue) {
		values.add(inValue);
		return;
	}

	public String getValue(int position) {
		return values.get(position);
	}
	
	public void removeValue(int position) {
		values.remove(position);
	}
	
	public void addHead(String inValue) {
		values.add(0, inValue);
		return;
	}
	
	/**
	 * Removes the first entry whose leading field equals fitnessID, then puts newValue at the
	 * head, so an updated entry moves to the top. With no match nothing is removed and the list
	 * grows by one. For example, ["3;…","7;…","5;…"] with update(7, v) becomes [v,"3;…","5;…"].
	 * Every entry's first field must parse as an int, or parseInt throws.
	 */
	public void update(int fitnessID, String newValue) {
		// find corresponding entry in the list
		for (int i=0; i<values.size(); i++) {
			String[] splits = values.get(i).split(";");
			int id = Integer.parseInt(splits[0]);

			if (id == fitnessID) {
				// remove that entry
				values.remove(i);
				// Stopping here removes only one entry and avoids reading on after the indexes
				// have shifted.
				break;
			}
		}

		// add the update to the head
		values.add(0, newValue);

		// notify adaptor
		notifyDataSetChanged();
	}

	/**
	 * Replaces the matching entry in place and keeps the list order. If no entry matches, the new
	 * value is added at the end.
	 */
	public void updateWithoutReorder(int fitnessID, String newValue) {
		// The list size serves as a "not found" marker. With four entries and no match, position
		// stays 4 and the value is appended.
		int position = values.size();
		for (int i=0; i<values.size(); i++) {
			String[] splits = values.get(i).split(";");
			int id = Integer.parseInt(splits[0]);

			if (id == fitnessID) {
				position = i;
				break;
			}
		}

		if (position == values.size()) values.add(newValue);
		else values.set(position, newValue);

		// notify adaptor
		notifyDataSetChanged();
	}
	
	/**
	 * Sets the label to the text in bold colored spans. If score is non-empty it appends a gray "
	 * | " and then the bold score. If unit is non-empty it appends " "+unit in italic at 0.8 size.
	 * For example, ("Run","5.2","km") shows "Run | 5.2 km", and passing "" for both shows only the
	 * bold name.
	 */
	private void htmlFormat(String text, String score, String unit, TextView textView) {
	    Spannable WordToSpan = new SpannableString(text);  
	    WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4500")), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    WordToSpan.setSpan(new RelativeSizeSpan(1f), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    WordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, WordToSpan.length(), 0);
	    // setText replaces whatever a recycled row held, and the appends below build on it.
	    textView.setText(WordToSpan);  

	    if (!score.equalsIgnoreCase("")) {
	    	WordToSpan = new SpannableString(" | ");  
	    	WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#C0C0C0")), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    WordToSpan.setSpan(new RelativeSizeSpan(1f), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    textView.append(WordToSpan);
		
		    WordToSpan = new SpannableString(score);  
		    WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4500")), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    WordToSpan.setSpan(new RelativeSizeSpan(1f), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    WordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, WordToSpan.length(), 0);
		    textView.append(WordToSpan);
	    }
		
	    if (!unit.equalsIgnoreCase("")) {
	    	WordToSpan = new SpannableString(" " + unit);  
	    	WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4500")), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    WordToSpan.setSpan(new RelativeSizeSpan(0.8f), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    WordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, WordToSpan.length(), 0);
		    textView.append(WordToSpan);
	    }
	}
	
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
    	View _rowView = rowView;
        // A recycled row is reused and a layout is inflated only when none is given. Because of
        // this, each branch below sets every child view, including clearing the badge with a
        // transparent resource.
        if (rowView == null)
        	_rowView = mInflater.inflate(R.layout.workout_arrayadaptor, null);
        
		ImageView imageView = (ImageView)_rowView.findViewById(R.id.icon);
		TextView label = (TextView)_rowView.findViewById(R.id.label);
		TextView rowDate = (TextView)_rowView.findViewById(R.id.date); 
		TextView rowRecord = (TextView)_rowView.findViewById(R.id.record);
		ImageView imageView1 = (ImageView)_rowView.findViewById(R.id.imageView1);

		// parse string
		String value = values.get(position);
		String[] splits = value.split(";"); 		
		int fitnessID = Integer.parseInt(splits[0]);
		String label_name = splits[1];
		int uncheckCount = Integer.parseInt(splits[2]);
		String date = splits[3];
		String day = splits[4];
		String time = splits[5];
		String score = splits[6];
		String scoreRatio = splits[8];

		// icon
    	try{
    		// If loading the full image runs out of memory, it requests garbage collection and
    		// retries with a bitmap downsampled for 60x60. If that also fails, the row is returned
    		// without its text being filled.
    		imageView.setImageResource(Config.FITNESS_IMG[fitnessID]);
    	} catch (OutOfMemoryError e) {
    		System.gc();
    		try{
    			imageView.setImageBitmap(Utility.decodeSampledBitmapFromResource(context.getResources(), Config.FITNESS_IMG[fitnessID], 60, 60));		
    		} catch (OutOfMemoryError e_inner) {
    			return _rowView; 
    		}
    	}

		// content
		if (uncheckCount > 0) {
			// A positive count gives a white row, the day in upper case and an ID-specific label
			// and badge. Zero or below gives a plain label, a light gray row and the full date.
			if (fitnessID == 7) {
				htmlFormat(label_name, Integer.toString(uncheckCount), "steps", label);
				
				// goal achievement
				if (uncheckCount >= Config.walkGoal)
					imageView1.setImageResource(R.drawable.goal_achieved);
				else
					imageView1.setImageResource(R.drawable.goal);
			} else if (fitnessID == 8) {
				htmlFormat(label_name, "", "", label);
				imageView1.setImageResource(android.R.color.transparent);
			} else if (fitnessID == 13) {
				htmlFormat(label_name, "", "", label);
				imageView1.setImageResource(android.R.color.transparent);
			} else if (fitnessID == 9) {
				// For ID 9 the goal counts as met only when field 9 lies within the sleep goal, inclusive.
				if (Float.parseFloat(splits[9]) >= Config.sleepGoalMin && Float.parseFloat(splits[9]) <= Config.sleepGoalMax)
					imageView1.setImageResource(R.drawable.goal_achieved);
				else
					imageView1.setImageResource(R.drawable.goal);
				
				// append time
				label.setText(Html.fromHtml("<font color=#FF4500><b>" + label_name + "</b></font><font color=#C0C0C0> | </font><font color=#FF4500>" + time + "</font>"));
			} else if (fitnessID == 10) {
				// The badge shows goal_achieved when the score is at or above Config.travelGoal,
				// and the plain goal drawable otherwise.
				if (Float.parseFloat(score) >= Config.travelGoal)
					imageView1.setImageResource(R.drawable.goal_achieved);
				else
					imageView1.setImageResource(R.drawable.goal);
				
				htmlFormat(label_name, score, Config.getDistUnit(), label);
			} else if (fitnessID == 11) {
				if (Integer.parseInt(score) >= Config.placeGoal)
					imageView1.setImageResource(R.drawable.goal_achieved);
				else
					imageView1.setImageResource(R.drawable.goal);
				
				htmlFormat(label_name, score, "places", label);
			} else if (fitnessID == 12) {
				if (Float.parseFloat(splits[9]) >= Config.fitnessGoal)
					imageView1.setImageResource(R.drawable.goal_achieved);
				else
					imageView1.setImageResource(R.drawable.goal);
				
				// append time
				label.setText(Html.fromHtml("<font color=#FF4500><b>" + label_name + "</b></font><font color=#C0C0C0> | </font><font color=#FF4500>" + time + "</font>"));
			} else {
				// Other IDs take their unit from Config.getScoreUnit and show no badge.
				htmlFormat(label_name, score, Config.getScoreUnit(fitnessID), label);
				imageView1.setImageResource(android.R.color.transparent);
			}
			
			// The background is set in both branches so a recycled row never keeps the previous
			// entry's shade.
			_rowView.setBackgroundColor(0xFFFFFFFF);
			rowDate.setText(day.toUpperCase());
		} else {
			label.setText(label_name);
			_rowView.setBackgroundColor(0xFFFAFAFA);
			rowDate.setText(date);
			imageView1.setImageResource(android.R.color.transparent);
		}
		
		// Spanned text keeps its span colors, including the font colors produced by Html.fromHtml.
		// So this gray shows only on the unspanned label of the zero-count branch.
		label.setTextColor(Color.parseColor("#909090"));
		
		// second line
		if (!date.equalsIgnoreCase(" ")) {
			// In the else branch the count is zero, so this shows "<time>  |  0 steps".
			if (fitnessID == 7) { //walking
				if (uncheckCount != 0)
					rowRecord.setText(time + "  |  " + scoreRatio);
				else 
					rowRecord.setText(time + "  |  " + uncheckCount + " steps");
			} else if (fitnessID == 8) {
				rowRecord.setText(scoreRatio + " " + context.getString(R.string.left).toLowerCase());
			} else if (fitnessID == 13) { //heart rate
				// The boolean preference "HRZUI", false by default, chooses between the two
				// Utility formatters for scoreRatio.
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (sharedPrefs.getBoolean("HRZUI", false))
					rowRecord.setText(Utility.heartRateZoneNoColor(context, scoreRatio) + " bpm");
				else
					rowRecord.setText(Utility.getHBStat(context, scoreRatio) + " bpm");
			} else if (fitnessID == 9) {
				// This joins field 7 and the day field with " ~ ".
				rowRecord.setText(splits[7] + " ~ " + splits[4]);
			} else if (fitnessID == 10) {
				if (uncheckCount > 0)
					rowRecord.setText(time + "  |  " + scoreRatio);
				else
					rowRecord.setText(time + "  |  " + score + " " + Config.getDistUnit());
			} else if (fitnessID == 11) { // locations
				if (uncheckCount > 0)
					rowRecord.setText(time + "  |  " + scoreRatio);
				else
					rowRecord.setText(time + "  |  " + score + " places");
			} else if (fitnessID == 12) {
				rowRecord.setText(splits[7] + " + " + score + " " + Config.getDistUnit());
			} else if (uncheckCount > 0) {
				rowRecord.setText(time + "  |  " + scoreRatio);
			} else {
				rowRecord.setText(time + "  |  " + score + " " + Config.getScoreUnit(fitnessID));
			}

			// The record line is drawn slightly lighter when the count is zero.
			if (uncheckCount == 0)
				rowRecord.setTextColor(Color.parseColor("#C0C0C0"));
			else
				rowRecord.setTextColor(Color.parseColor("#B0B0B0"));
		} else {
			// A date field that is exactly one space clears both the date and the second line.
			rowDate.setText("");
			rowRecord.setText("");
		}
		
		// IDs 8 and 13 never show a date, overriding any date set above.
		if (fitnessID == 8 || fitnessID == 13)
			rowDate.setText("");
		
		return _rowView;
	}
}
