/*
 * Builds and shows a modal dialog that previews heart-rate zones for an age picked on a seek bar,
 * and can save that age together with a switch setting. The constructor reads the saved switch
 * state and Config.age, builds a five-row table of colour, percentage, name and bpm range, and
 * keeps the bpm cells in texts so the seek bar listener can rewrite them when the age changes.
 * Nothing is stored until OK is pressed: the switch state is then always written, and the age only
 * when the switch is on.
 */
package com.obdenor.fitnessmate.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdenor.fitnessmate.Config;
import com.obdenor.fitnessmate.R;
import com.obdenor.fitnessmate.Utility;

public class HRZAlertDialog {

	private Switch sw;
	/**
	 * Bpm cells indexed like the zone arrays (0 is the top zone, 4 the lowest); filled by the row
	 * loop and read by the seek bar listener.
	 */
	private TextView[] texts = new TextView[5];
	private int age;
	private TextView tvHRMax;
	private SharedPreferences.Editor edit;
	/**
	 * Together these give a seek bar range of 0 to 80, where progress p maps to age p + 5; for
	 * example, progress 25 means age 30.
	 */
	static final int ageMin = 5;
	static final int ageUnit = 1;
	static final int ageMax = 85;

	@SuppressLint("InflateParams")
	public HRZAlertDialog(final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.HRZ));
		alert.setIcon(R.drawable.ic_flag_black_24dp);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tablelayout2, null);
		TableLayout tl = (TableLayout) layout
				.findViewById(R.id.tableLayout1);
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		edit = sharedPrefs.edit();
		// Working copy of the age; Config.age is only changed on OK with the switch on.
		age = Config.age;
		sw = (Switch) layout.findViewById(R.id.switch1);
		sw.setText(context.getString(R.string.HRZ) + " UI");
		if (sharedPrefs.getBoolean("HRZUI", false))
			sw.setChecked(true);
		else
			sw.setChecked(false);
		String[] HRColor = new String[] { Config.FITNESS_COLOR[11],
				Config.FITNESS_COLOR[10], Config.FITNESS_COLOR[12],
				Config.FITNESS_COLOR[7], Config.FITNESS_COLOR[9] };
		String[] HRMaxPct = new String[] { "> 80%", "70-80%", "60-70%",
				"50-60%", "< 50%" };
		String[] HRName = new String[] { context.getString(R.string.HRZ_peak),
				context.getString(R.string.HRZ_cardio),
				context.getString(R.string.HRZ_fatburnzone),
				context.getString(R.string.HRZ_warmup),
				context.getString(R.string.HRZ_resting) };
		// One range string per zone, in the same index order as HRColor, HRMaxPct and HRName.
		String[] HRBpm = Utility.heartRateZoneRangeInfo(age);
		tvHRMax = (TextView) layout.findViewById(R.id.textView0);
		tvHRMax.setText(Html.fromHtml("<b>" + context.getString(R.string.HRZ_max) +
						"</b> = 220 - <b><font color=#33b5e5>" + age
						+ "</font></b> ("
						+ context.getString(R.string.pref_user_age).toLowerCase() +
						") = <b>" + (220 - age)
						+ "</b> <small><i><font color=#c0c0c0>bpm</font></i></small>"));
		SeekBar seekbars = (SeekBar) layout.findViewById(R.id.seekBar);
		seekbars.setMax((ageMax - ageMin) / ageUnit);
		// Reduces to age - 5, so age 30 gives progress 25. This runs before the listener is
		// attached, so no callback fires while texts is still empty.
		seekbars.setProgress((age - ageMin) * (ageMax - ageMin)
				/ (ageMax - ageMin));
		seekbars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged = 0;

			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				progressChanged = progress;
				// Inverse of the mapping above: progress 25 gives age 30 and a maximum of 220 - 30
				// = 190 bpm.
				age = progressChanged * ageUnit + ageMin;
				tvHRMax.setText(Html.fromHtml("<b>" + context.getString(R.string.HRZ_max) +
								"</b> = 220 - <b><font color=#33b5e5>" + age
								+ "</font></b> ("
								+ context.getString(R.string.pref_user_age).toLowerCase()
								+ ") = <b>" + (220 - age)
								+ "</b> <small><i><font color=#c0c0c0>bpm</font></i></small>"));
				String[] HRBpm = Utility.heartRateZoneRangeInfo(age);
				for (int i = 0; i < texts.length; i++)
					texts[i].setText(HRBpm[i]);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The loop counts down and inserts each row at index 3. Each insert pushes the earlier
		// rows down, so the finished order is zone 0 first and zone 4 last, below the rows already
		// in the layout.
		for (int current = 4; current >= 0; current--) {
			TableRow tr = new TableRow(context);
			TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			// One params object is shared by the row and all four of its cells.
			tableRowParams.setMargins(10, 8, 10, 8);
			tr.setLayoutParams(tableRowParams);

			TextView colorView = new TextView(context);
			colorView.setBackgroundColor(Color.parseColor(HRColor[current]));
			colorView.setLayoutParams(tableRowParams);
			tr.addView(colorView);

			TextView pctView = new TextView(context);
			pctView.setText(HRMaxPct[current]);
			pctView.setLayoutParams(tableRowParams);
			tr.addView(pctView);

			TextView nameView = new TextView(context);
			nameView.setText(HRName[current]);
			nameView.setLayoutParams(tableRowParams);
			tr.addView(nameView);

			TextView bpmView = new TextView(context);
			bpmView.setText(HRBpm[current]);
			texts[current] = bpmView;
			bpmView.setLayoutParams(tableRowParams);
			tr.addView(bpmView);

			tl.addView(tr, 3);

		}

		TextView tv = (TextView) layout.findViewById(R.id.textView3);
		tv.setText(Html.fromHtml(" <a href=http://en.wikipedia.org/wiki/Heart_rate#Haskell_and_Fox>"
				+ context.getString(R.string.type_name) + "*</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		TextView tv1 = (TextView) layout.findViewById(R.id.textView2);
		tv1.setText(context.getString(R.string.HRZ_max) + "%");
		alert.setView(layout);
		// With this off, the dialog is closed only through its buttons, so the OK path is the only
		// one that saves.
		alert.setCancelable(false);
		alert.setNegativeButton(context.getString(R.string.close_name),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alert.setPositiveButton(context.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (sw.isChecked()) {
							edit.putBoolean("HRZUI", true).commit();
							Config.age = age;
							// The age is stored as a string under the same key as the user-age
							// preference.
							edit.putString("prefUserAge", Integer.toString(age))
									.commit();
						} else {
							edit.putBoolean("HRZUI", false).commit();
						}
					}
				});
		// The dialog is shown from the constructor, so creating an instance is enough to display
		// it.
		alert.create().show();

	}
}
