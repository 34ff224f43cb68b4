/*
 * Hosts the tab bar and a ViewPager, keeping the two in step. It counts launches in shared
 * preferences and then starts SensorListenerService. A local receiver turns "updateFragment"
 * broadcasts into row updates on whichever tab's fragment exists and has a view.
 * Config.currentFragment mirrors the visible tab in Config's numbering, where page 0 is 1.
 * onResume announces itself to other components with a local "onResume" broadcast.
 */
package com.obdenor.fitnessmate;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

/**
 * The launcher: the Activity and Fitness tabs (Config.tabNames 1 and 2; the summary, 0, has no
 * fragment here), and the link between SensorListenerService and the tabs.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	// The pages follow Config.tabNames from index 1.
	private static final int FIRST_TAB = 1;

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Page 0 is the Activity tab, and every other page is the Fitness tab.
				return position == 0 ? new ActivityFragment() : new FitnessFragment();
			}

			@Override
			public int getCount() {
				// Three tab names give 2 pages.
				return Config.tabNames.length - FIRST_TAB;
			}
		});

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = FIRST_TAB; i < Config.tabNames.length; i++)
			actionBar.addTab(actionBar.newTab().setText(Config.tabNames[i]).setTabListener(this));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swiping selects the matching tab, and onTabSelected moves the pager when a tab
				// is tapped.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// The receiver expects fragmentIdx, listIdx and mode extras; it is unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateFragmentMsg, new IntentFilter("updateFragment"));
		// the app's runs, which SensorListenerService.onCreate reads to tell a first run
		SharedPreferences runs = getSharedPreferences("com.obdenor.fitnessmate", Context.MODE_PRIVATE);
		// commit writes synchronously, so the new count is stored before the service starts.
		runs.edit().putInt("runcount", runs.getInt("runcount", 0) + 1).commit();
		startService(new Intent(this, SensorListenerService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current page is converted to Config numbering, so page 0 becomes 1.
		Config.currentFragment = viewPager.getCurrentItem() + FIRST_TAB;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("onResume"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateFragmentMsg);
		super.onDestroy();
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
		Config.currentFragment = tab.getPosition() + FIRST_TAB;
		FitnessFragment fitness = getFitnessFragment();
		// The Fitness list scrolls to the top only when tab 2 is chosen and its fragment exists.
		if (Config.currentFragment == 2 && fitness != null) fitness.scorllToTop();
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	// FragmentPagerAdapter tags each page's fragment so, also after the activity is re-created.
	private Fragment getPage(int fragmentIdx) {
		// The tag is "android:switcher:<pager id>:<position>", so fragmentIdx 2 looks up position
		// 1.
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (fragmentIdx - FIRST_TAB));
	}

	public ActivityFragment getActivityFragment() {
		return (ActivityFragment) getPage(1);
	}

	public FitnessFragment getFitnessFragment() {
		return (FitnessFragment) getPage(2);
	}

	/**
	 * Redoes row listIdx of tab fragmentIdx (1 Activity, 2 Fitness). A tab whose view is not
	 * built yet builds all its rows when it is.
	 */
	public void updateFragment(int fragmentIdx, int listIdx, boolean mode) {
		// Any fragment index other than 1 or 2 is ignored.
		Fragment fragment = fragmentIdx == 1 || fragmentIdx == 2 ? getPage(fragmentIdx) : null;
		if (fragment == null || fragment.getView() == null) return;
		if (fragmentIdx == 1) ((ActivityFragment) fragment).updateUI(listIdx, mode);
		else ((FitnessFragment) fragment).updateUI(listIdx, mode);
	}

	private BroadcastReceiver updateFragmentMsg = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0, 0 and false, and updateFragment ignores fragment index
			// 0.
			updateFragment(intent.getIntExtra("fragmentIdx", 0), intent.getIntExtra("listIdx", 0), intent.getBooleanExtra("mode", false));
		}
	};
}
