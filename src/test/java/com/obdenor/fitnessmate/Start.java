/*
 * Launches the app's launcher activity inside Robolectric and prints what its first screen shows;
 * it has no assertions. start() reads the launcher component from the manifest, takes the activity
 * through its lifecycle and drains the main looper. It then prints the activity and the first
 * service it started, and hands the window's decor view to print(), which walks the view tree
 * depth first and prints each visible, non-empty text.
 */
package com.obdenor.fitnessmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity and this
 * prints the texts that the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// The class name comes from the manifest, so asSubclass throws ClassCastException if the
		// launcher is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Runs work posted to the main thread during setup, so views filled by posted tasks hold
		// their text before printing.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + launch.getComponent().getShortClassName() + ", service: "
				+ shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getShortClassName());
		print(activity.getWindow().getDecorView(), "");
	}

	// A list prints every row of its adapter, also those scrolled out of the screen.
	private static void print(View view, String indent) {
		// A view that is not visible hides its whole subtree, because its children are never
		// visited.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built fresh with a null convertView, which is how rows off the
				// screen still print.
				View row = list.getAdapter().getView(i, null, list);
				if (row.getClass() == View.class) continue;
				print(row, indent + "  ");
				System.out.println(indent + "  --");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children keep the parent's indent; only adapter rows are indented by two more
			// spaces.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
		}
	}
}
