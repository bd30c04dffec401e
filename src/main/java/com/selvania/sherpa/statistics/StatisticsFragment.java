/*
 * Shows ski statistics at three levels: a season summary across all recorded runs, one calendar
 * day, and one run. Callers set the mode and the matching data through setters before the view is
 * created, and a list tap pushes a new instance one level deeper onto the current tab's fragment
 * stack. After the first layout pass, updateCurrentStats aggregates the runs into the summary
 * labels. It then asks the cloud function getProfileStats for profile statistics and, depending on
 * the mode, fills either the season trail-coverage bars or the day's favourite, fastest and
 * longest run panel. Map buttons open a web page fragment for the selected day.
 */
package com.selvania.sherpa.statistics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.DrawerMenuItem;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.WebPageFragment;
import com.selvania.sherpa.geopathbuilder.GPCollection;
import com.selvania.sherpa.geopathbuilder.GPTrack;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.codechimp.apprater.AppRater;

/**
 * Each instance renders exactly one level; drilling down never mutates this instance but creates
 * and configures a fresh one.
 */
public class StatisticsFragment extends SherpaFragment {

	TextView screenTitle;
	ImageButton seasonAllRunsButton;
	ImageButton dailySingleRunButton;
	TextView route;
	TextView routeLabel;
	TextView speedUnitLabel;
	TextView maxSpeedLabel;
	TextView avgSpeedLabel;
	TextView verticalUnitLabel;
	TextView ascentLabel;
	TextView descentLabel;
	TextView runsLabel;
	TextView runsValue;
	TextView distanceUnitLabel;
	TextView distanceLabel;
	TextView altitudeUnitLabel;
	TextView minAltitudeLabel;
	TextView maxAltitudeLabel;
	TextView skiTimeLabel;
	LinearLayout viewToggleImageView;
	LinearLayout routeLayout;
	/**
	 * Display label for the day (a localized date string), used as the screen title in day mode
	 * and in map titles.
	 */
	String day;
	ListView statsList;
	ScrollView statsContainerView;
	/**
	 * Either "season", "day" or, for anything else, single-run mode; null is turned into "season"
	 * in onCreateView.
	 */
	String mode;
	/**
	 * Season runs grouped by calendar day, one non-empty list per day, built by addItem; index in
	 * this list is the list row position.
	 */
	ArrayList<ArrayList<GPCollection>> statsDataGroups;
	/**
	 * Runs of one day, set by the parent season screen; row position indexes into this list.
	 */
	ArrayList<GPCollection> statsDataGroupForDay;
	/**
	 * The single run shown in run mode; its first track supplies the route name and all figures.
	 */
	GPCollection singleRunData;
	/**
	 * Shown run number, counted from the end of the day's list, so the last row is run 1.
	 */
	int runNumber;
	String time;
	/**
	 * The "success" map returned by getProfileStats, holding "season_stats" and "daily_stats".
	 */
	HashMap statsData;
	LinearLayout statsMainContentPanel;
	ImageButton heatmapButton;
	ImageButton trailmapButton;
	LinearLayout mapsButtonPanel;
	/**
	 * Day in yyyy-MM-dd form, used as the map URL's startDate and to match a "daily_stats" entry.
	 */
	String mapDate;
	/**
	 * Looked up only in day mode, so it stays null in the other modes, where updateDayTrailStats
	 * is never called.
	 */
	LinearLayout dayModeTrailStatsPanel;
	ImageView statsSeparatorBar;

	/**
	 * Text summary of the day's figures, copied from the formatted labels so the shared text
	 * matches the screen, then handed to the map page.
	 */
	String shareStatsInfo;

	/**
	 * Passes the context to setContext before constructing, so the instance and any adapter that
	 * calls getContext() have it; mode and data still have to be set through the setters before
	 * the view is built.
	 */
	public static SherlockFragment newInstance(Context s) {
		setContext(s);
		StatisticsFragment f = new StatisticsFragment();

		return f;
	}

	/**
	 * Must be called before onCreateView, which reads the mode once to lay out the screen.
	 */
	public void setMode(String m) {
		mode = m;
	}

	public void setStatsDataGroupForDay(
			ArrayList<GPCollection> statsDataGroupForDay) {
		this.statsDataGroupForDay = statsDataGroupForDay;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public void setSingleRunData(GPCollection singleRunData) {
		this.singleRunData = singleRunData;
	}

	public void setRunNumber(int runNumber) {
		this.runNumber = runNumber;
	}

	public void setTime(String timeString) {
		time = timeString;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is inflated without attaching, as the fragment framework adds it to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_statistics,
				container, false);

		mapsButtonPanel = (LinearLayout) rootView
				.findViewById(R.id.maps_button_layout);
		seasonAllRunsButton = (ImageButton) rootView
				.findViewById(R.id.season_all_runs_button);
		dailySingleRunButton = (ImageButton) rootView
				.findViewById(R.id.daily_single_run_button);
		heatmapButton = (ImageButton) rootView.findViewById(R.id.heatmap_button);
		trailmapButton = (ImageButton) rootView.findViewById(R.id.trailmap_button);
		screenTitle = (TextView) rootView.findViewById(R.id.screen_title);
		statsList = (ListView) rootView.findViewById(R.id.stats_list);
		// The adapter reads mode and the data lists live from this fragment, so it can be created
		// before they are filled.
		statsList.setAdapter(new StatsListAdapter(getContext()));

		statsContainerView = (ScrollView) rootView
				.findViewById(R.id.stats_container_view);
		route = (TextView) rootView.findViewById(R.id.route);
		routeLabel = (TextView) rootView.findViewById(R.id.route_label);
		speedUnitLabel = (TextView) rootView.findViewById(R.id.speed_unit_label);
		maxSpeedLabel = (TextView) rootView.findViewById(R.id.max_speed_value);
		avgSpeedLabel = (TextView) rootView.findViewById(R.id.avg_speed_value);
		verticalUnitLabel = (TextView) rootView
				.findViewById(R.id.vertical_unit_label);
		ascentLabel = (TextView) rootView.findViewById(R.id.ascent_value);
		descentLabel = (TextView) rootView.findViewById(R.id.descent_value);
		runsLabel = (TextView) rootView.findViewById(R.id.runs_label);
		runsValue = (TextView) rootView.findViewById(R.id.runs_value);
		distanceUnitLabel = (TextView) rootView
				.findViewById(R.id.distance_unit_label);
		distanceLabel = (TextView) rootView.findViewById(R.id.distance_value);
		altitudeUnitLabel = (TextView) rootView
				.findViewById(R.id.altitude_unit_label);
		minAltitudeLabel = (TextView) rootView
				.findViewById(R.id.min_altitude_value);
		maxAltitudeLabel = (TextView) rootView
				.findViewById(R.id.max_altitude_value);
		skiTimeLabel = (TextView) rootView.findViewById(R.id.run_time_value);
		viewToggleImageView = (LinearLayout) rootView
				.findViewById(R.id.button_layout);
		routeLayout = (LinearLayout) rootView.findViewById(R.id.route_layout);
		statsMainContentPanel = (LinearLayout) rootView
				.findViewById(R.id.stats_main_content_panel);
		statsSeparatorBar = (ImageView) rootView
				.findViewById(R.id.stats_separator_bar);

		// A fragment built without setMode falls back to the season summary.
		if (mode == null)
			mode = "season";

		SherpaApplication app = (SherpaApplication) getActivity()
				.getApplication();

		// Season mode shows the summary with the season/daily toggle and hides the map buttons,
		// because there is no single day to map.
		if (mode.equalsIgnoreCase("season")) {

			app.trackCurrentScreen("Overall Statistics Screen");

			screenTitle.setText("Overall Statistics");
			viewToggleImageView.setBackground(SherpaApplication.getApp()
					.getResources()
					.getDrawable(R.drawable.season_daily_season_active));
			mapsButtonPanel.setVisibility(View.GONE);
			statsSeparatorBar.setVisibility(View.VISIBLE);

		} else if (mode.equalsIgnoreCase("day")) {

			dayModeTrailStatsPanel = (LinearLayout) rootView
					.findViewById(R.id.day_mode_trail_stats_panel);

			app.trackCurrentScreen(day + " Statistics Screen");

			screenTitle.setText(day);
			viewToggleImageView.setBackground(SherpaApplication.getApp()
					.getResources()
					.getDrawable(R.drawable.all_single_all_active));
		} else {

			app.trackCurrentScreen("Run " + runNumber + " - " + time
					+ " Statistics Screen");

			screenTitle.setText("Run " + runNumber + " - " + time);
			viewToggleImageView.setVisibility(View.INVISIBLE);
			seasonAllRunsButton.setVisibility(View.INVISIBLE);
			dailySingleRunButton.setVisibility(View.INVISIBLE);
			routeLayout.setVisibility(View.VISIBLE);
			runsLabel.setVisibility(View.GONE);
			runsValue.setVisibility(View.GONE);
			viewToggleImageView.setVisibility(View.GONE);
			mapsButtonPanel.setVisibility(View.GONE);

		}

		// Values start blank and are filled by updateCurrentStats after the first layout pass, so
		// no stale layout text shows meanwhile.
		route.setText("");
		maxSpeedLabel.setText("");
		avgSpeedLabel.setText("");
		ascentLabel.setText("");
		descentLabel.setText("");
		minAltitudeLabel.setText("");
		maxAltitudeLabel.setText("");
		runsValue.setText("");
		distanceLabel.setText("");
		skiTimeLabel.setText("");

		// The unit suffixes follow the same metric flag that updateCurrentStats uses to convert
		// the values, so the units and numbers agree.
		if (StatsHelper.sharedInstance.isStatsMeasurementMetric()) {
			speedUnitLabel.setText(" /KPH");
			verticalUnitLabel.setText(" /M");
			distanceUnitLabel.setText(" /KM");
			altitudeUnitLabel.setText(" /M");
		} else {
			speedUnitLabel.setText(" /MPH");
			verticalUnitLabel.setText(" /FT");
			distanceUnitLabel.setText(" /MI");
			altitudeUnitLabel.setText(" /FT");
		}

		// Tapping a row opens the next level on the same tab: a day row in season mode leads to a
		// day screen, and anything else leads to a single-run screen.
		statsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TabInfo tab = getTabStack().getCurrentTabInfo();

				SherlockFragment fragment = StatisticsFragment
						.newInstance(getActivity());

				if (mode.equalsIgnoreCase("season")) {
					((StatisticsFragment) fragment).setMode("day");
					// The row position maps directly to a day group, because the adapter's
					// getCount and getView index the same list.
					ArrayList<GPCollection> dayGroup = statsDataGroups
							.get(position);
					((StatisticsFragment) fragment)
							.setStatsDataGroupForDay(dayGroup);

					// Every group holds at least one run, so its first run's time gives the day's
					// date for the title and for mapDate.
					GPCollection collection = dayGroup.get(0);
					DateFormat dateFormat = DateFormat.getDateInstance();
					((StatisticsFragment) fragment).setDay(dateFormat
							.format(new Date(collection.time)));

					((StatisticsFragment) fragment).mapDate = new SimpleDateFormat(
							"yyyy-MM-dd").format(new Date(collection.time));
					
				} else {
					((StatisticsFragment) fragment).setMode("run");
					GPCollection collection = statsDataGroupForDay
							.get(position);
					((StatisticsFragment) fragment)
							.setSingleRunData(collection);
					((StatisticsFragment) fragment).setDay(day);
					// runs are numbered in reverse list order
					((StatisticsFragment) fragment)
							.setRunNumber(statsDataGroupForDay.size() - position);
					DateFormat dateFormat = DateFormat.getTimeInstance();
					((StatisticsFragment) fragment).setTime(dateFormat
							.format(new Date(collection.time)));
				}

				// The new fragment is pushed onto the current tab's stack, so back navigation
				// returns to this level.
				getTabStack().pushFragment(tab, fragment);
			}
		});

		// Shows the summary view in place of the list and swaps the toggle background to the
		// "season"/"all" state for the current mode.
		seasonAllRunsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mode.equalsIgnoreCase("season")) {
					viewToggleImageView
							.setBackground(SherpaApplication
									.getApp()
									.getResources()
									.getDrawable(
											R.drawable.season_daily_season_active));
				} else {
					viewToggleImageView.setBackground(SherpaApplication
							.getApp()
							.getResources()
							.getDrawable(R.drawable.all_single_all_active));
				}

				statsContainerView.setVisibility(View.VISIBLE);
				statsList.setVisibility(View.INVISIBLE);
			}
		});

		// The reverse of the previous toggle: the list replaces the summary and the background
		// shows the "daily"/"single" state.
		dailySingleRunButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mode.equalsIgnoreCase("season")) {
					viewToggleImageView
							.setBackground(SherpaApplication
									.getApp()
									.getResources()
									.getDrawable(
											R.drawable.season_daily_daily_active));
				} else {
					viewToggleImageView
							.setBackground(SherpaApplication
									.getApp()
									.getResources()
									.getDrawable(
											R.drawable.all_single_single_active));
				}

				statsContainerView.setVisibility(View.INVISIBLE);
				statsList.setVisibility(View.VISIBLE);
			}
		});

		heatmapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showMap("heatmap");
			}
		});

		trailmapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showMap("trailmap");
			}
		});

		// Season data has to exist before the layout listener runs updateCurrentStats, which
		// iterates statsDataGroups; loading is skipped when the groups are already built from an
		// earlier view of this instance.
		if (mode.equalsIgnoreCase("season")) {
			if (statsDataGroups == null) {
				// Loads all stats files for the current profile into the helper, which then
				// returns the runs through getSessionRuns.
				StatsHelper.sharedInstance.retrieveStatsFiles("ALL",
						ParseUtility.sharedInstance.getCurrentUserProfileId(), true);
				ArrayList<GPCollection> sessionRuns = StatsHelper.sharedInstance
						.getSessionRuns();

				statsDataGroups = new ArrayList<ArrayList<GPCollection>>();
				// Groups are created in the order each day first appears in sessionRuns, and runs
				// keep their original order within a day.
				for (int i = 0; i < sessionRuns.size(); i++) {
					GPCollection collection = sessionRuns.get(i);
					addItem(collection, statsDataGroups);
				}
			}
		}

		// Measured sizes and attached views are only ready after layout, so the stats update waits
		// for the first global layout.
		try {
			ViewTreeObserver vto = rootView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so the update runs only once; a failure while
					// removing is ignored so the update still happens.
					try {
						getView().getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} catch (RuntimeException rte) {
					}

					updateCurrentStats();
				}

			});
		} catch (RuntimeException rte) {
			rte.printStackTrace();
		}

		// Gives the rating helper a chance to show its dialog on the main activity each time this
		// screen is built.
		AppRater.showRateDialogForCustomEvents(SherpaApplication.getApp()
				.getMainActivity());
		return rootView;
	}

	/**
	 * Builds a map page URL from the map type ("heatmap" or "trailmap"), mapDate, the user's
	 * session token and profile id, then pushes a web page fragment titled with the day.
	 */
	private void showMap(String mapType) {

		// The four %s placeholders are filled in this order: tab, startDate, token and profileId.
		String urlString = SherpaApplication
				.getApp()
				.getResources()
				.getString(R.string.heat_trail_maps_url_prod)
				+ "/runs?tab=%s&startDate=%s&token=%s&profileId=%s";
		urlString = String.format(urlString, mapType, mapDate, ParseUser
				.getCurrentUser().getSessionToken(), ParseUtility.sharedInstance
				.getCurrentUserProfileId());
		String mapTitle;
		
		if (mapType.equalsIgnoreCase("heatmap")) {
			mapTitle = String.format("Heat Map for %s", day);
		} else {
			mapTitle = String.format("Trail Map for %s", day);
		}

		DrawerMenuItem item = new DrawerMenuItem(null, 1, "map", mapTitle, null,
				urlString, 999);

		// The share text is passed along so the map page can share the same day summary that
		// updateCurrentStats built.
		SherlockFragment fragment = WebPageFragment.newInstance(item);
		((WebPageFragment) fragment).setIsMap(true);
		((WebPageFragment) fragment).setShareStatsInfo(shareStatsInfo);
		TabInfo tab = getTabStack().getCurrentTabInfo();

		getTabStack().pushFragment(tab, fragment);
	}

	/**
	 * Puts a run into the group whose first run falls on the same day, month and year in local
	 * time, or into a new group otherwise. For example, runs at 09:00 and 14:00 on one day share a
	 * group, while a run on the next day starts a second group. Because a new group is only made
	 * when none matches, there is at most one group per day.
	 */
	private void addItem(GPCollection collection,
			ArrayList<ArrayList<GPCollection>> dateGroups) {
		Time eventDate = new Time();
		eventDate.set(collection.time);
		int eventDay = eventDate.monthDay;
		int eventMonth = eventDate.month;
		int eventYear = eventDate.year;
		boolean added = false;

		for (int i = 0; i < dateGroups.size(); i++) {
			ArrayList<GPCollection> group = dateGroups.get(i);
			GPCollection firstEvent = group.get(0);
			Time firstEventDate = new Time();
			firstEventDate.set(firstEvent.time);
			int firstEventDay = firstEventDate.monthDay;
			int firstEventMonth = firstEventDate.month;
			int firstEventYear = firstEventDate.year;

			if (firstEventDay == eventDay && firstEventMonth == eventMonth
					&& firstEventYear == eventYear) {
				group.add(collection);
				added = true;
			}
		}

		if (!added) {
			ArrayList<GPCollection> newGroupArrayList = new ArrayList<GPCollection>();
			newGroupArrayList.add(collection);
			dateGroups.add(newGroupArrayList);
		}
	}

	/**
	 * Builds the list rows from the fragment's current mode and data, using the row position as
	 * both the item and its id.
	 */
	private class StatsListAdapter extends BaseAdapter {
		private Context mContext;

		public StatsListAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Season mode counts day groups and other modes count the day's runs; when the relevant
		 * list is null the count is 0 and the list is empty.
		 */
		public int getCount() {
			int ret = 0;

			if (mode != null && mode.equalsIgnoreCase("season")) {
				if (statsDataGroups != null)
					ret = statsDataGroups.size();
			} else {
				if (statsDataGroupForDay != null && statsDataGroupForDay != null)
					ret = statsDataGroupForDay.size();
			}

			return ret;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled row views are reused, and only missing rows are inflated.
			if (view == null) {
				
				LayoutInflater li = (LayoutInflater) SherpaApplication.getApp().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.stats_item, null);
			}

			TextView dayRunLabel = (TextView) view.findViewById(R.id.day_run_label);
			if (mode.equalsIgnoreCase("season")) {
				TextView runsLabel = (TextView) view.findViewById(R.id.runs_label);
				ArrayList<GPCollection> dayGroup = statsDataGroups.get(position);
				// Picks the singular for exactly one run, so 1 gives "1 RUN" and 3 gives "3 RUNS".
				if (dayGroup.size() == 1) {
					runsLabel.setText(Integer.toString(dayGroup.size()) + " RUN");
				} else {
					runsLabel.setText(Integer.toString(dayGroup.size()) + " RUNS");
				}
				
				GPCollection collection = dayGroup.get(0);
				DateFormat dateFormat = DateFormat.getDateInstance();
				dayRunLabel.setText(dateFormat
						.format(new Date(collection.time)));
				
			} else if (mode.equalsIgnoreCase("day")) {
				GPCollection collection = statsDataGroupForDay.get(position);
				DateFormat dateFormat = DateFormat.getTimeInstance();
				// Run numbers count down from the list size, as in the click handler: with 4 runs,
				// row 0 reads "Run 4".
				dayRunLabel.setText("Run " +  Integer.toString(statsDataGroupForDay.size() - position) + " - " + dateFormat
						.format(new Date(collection.time)));				
			}
			return view;
		}
	}

	/**
	 * Gathers the runs for the current mode, combines each run's first track into season, day or
	 * run totals, then converts and formats them by the unit setting. It then requests the profile
	 * stats from the server, whose reply fills the mode-specific panels.
	 */
	private void updateCurrentStats() {

		double maxSpeed = 0;
		double verticalAscent = 0;
		double verticalDescent = 0;
		double totalDistance = 0;
		double minAltitude = 0;
		double maxAltitude = 0;
		double skiTime = 0;
		double speedTotal = 0;
		double pointsTotal = 0;
		double averageSpeed = 0;

		ArrayList<GPCollection> sessionRuns = new ArrayList<GPCollection>();

		if (mode.equalsIgnoreCase("season")) {
			for (int i = 0; i < statsDataGroups.size(); i++) {
				ArrayList<GPCollection> dayArray = statsDataGroups.get(i);
				for (int j = 0; j < dayArray.size(); j++) {
					sessionRuns.add(dayArray.get(j));
				}
			}
		} else if (mode.equalsIgnoreCase("day")) {
			for (int i = 0; i < statsDataGroupForDay.size(); i++) {
				sessionRuns.add(statsDataGroupForDay.get(i));
			}
		} else if (mode.equalsIgnoreCase("run")) {
			// Run mode has exactly one run, and its route label comes from that run's first track
			// name.
			sessionRuns.add(singleRunData);
			route.setText(((GPTrack) singleRunData.getTracks().get(0)).name);
		}

		// The count is the number of runs gathered for the mode, so in run mode it is always 1.
		long runCount = sessionRuns.size();
		runsValue.setText(Long.toString(runCount));

		for (int i = 0; i < sessionRuns.size(); i++) {
			GPCollection runContainer = sessionRuns.get(i);
			// each run collection holds a single track
			GPTrack sessionRun = (GPTrack) runContainer.getTracks().get(0);

			if (sessionRun.getMaxSpeed() > maxSpeed) {
				maxSpeed = sessionRun.getMaxSpeed();
			}

			// A zero minimum counts as "not yet set", so the first run's minimum seeds it; with
			// run minimums 1200 and 1100 the result is 1100.
			if (minAltitude == 0) {
				minAltitude = sessionRun.getMinElevation();
			}

			if (sessionRun.getMinElevation() < minAltitude) {
				minAltitude = sessionRun.getMinElevation();
			}

			if (sessionRun.getMaxElevation() > maxAltitude) {
				maxAltitude = sessionRun.getMaxElevation();
			}

			// Ascent is taken from the GPS helper's lift ascent looked up by track name, while
			// descent, distance, speeds and duration come from the track itself.
			verticalAscent += SherpaApplication.getApp().getGPSHelper()
					.getLiftAscent(sessionRun.name);
			verticalDescent += sessionRun.getTotalDescent();
			totalDistance += sessionRun.getTotalDistance();
			speedTotal += sessionRun.getSpeedTotal();
			pointsTotal += sessionRun.getPointsTotal();
			skiTime += sessionRun.getDuration();
		}

		// The average is weighted by points across all runs rather than averaged per run. Totals
		// of 100 over 10 points and 10 over 5 points give 110/15 = 7.33, not the 6 that averaging
		// the two run means would give. With no points the average stays 0.
		if (pointsTotal != 0) {
			averageSpeed = speedTotal / pointsTotal;
		}

		NumberFormat numberFormatter = NumberFormat.getInstance();
		// Java's NumberFormat keeps only the low-order digits when a value has more than 7 integer
		// digits, and every figure here shows exactly two decimals unless the digits are changed
		// below.
		numberFormatter.setMaximumIntegerDigits(7);
		numberFormatter.setMinimumFractionDigits(2);
		numberFormatter.setMaximumFractionDigits(2);

		if (StatsHelper.sharedInstance.isStatsMeasurementMetric()) {
			// Speeds are multiplied by 3.6 for KPH, so 10 becomes 36.00.
			maxSpeed *= 3.6f;
			maxSpeedLabel.setText(numberFormatter.format(maxSpeed));

			averageSpeed *= 3.6f;
			avgSpeedLabel.setText(numberFormatter.format(averageSpeed));

			// Vertical and altitude values are shown as whole numbers; the formatter is reset to
			// two decimals afterwards for distance.
			numberFormatter.setMinimumFractionDigits(0);
			numberFormatter.setMaximumFractionDigits(0);

			ascentLabel.setText(numberFormatter.format(verticalAscent));
			descentLabel.setText(numberFormatter.format(verticalDescent));
			minAltitudeLabel.setText(numberFormatter.format(minAltitude));
			maxAltitudeLabel.setText(numberFormatter.format(maxAltitude));

			numberFormatter.setMinimumFractionDigits(2);
			numberFormatter.setMaximumFractionDigits(2);

			// Distance is displayed as it is in metric mode and multiplied by 0.621371 for miles.
			distanceLabel.setText(numberFormatter.format(totalDistance));
		} else {

			// Speeds are multiplied by 2.23694 for MPH, so 10 becomes 22.37.
			maxSpeed *= 2.23694f;
			maxSpeedLabel.setText(numberFormatter.format(maxSpeed));

			averageSpeed *= 2.23694f;
			avgSpeedLabel.setText(numberFormatter.format(averageSpeed));

			numberFormatter.setMinimumFractionDigits(0);
			numberFormatter.setMaximumFractionDigits(0);

			// Vertical and altitude values are multiplied by 3.28084 for feet, so 1000 shows as
			// 3,281.
			ascentLabel.setText(numberFormatter.format(verticalAscent * 3.28084f));
			descentLabel.setText(numberFormatter
					.format(verticalDescent * 3.28084f));
			minAltitudeLabel.setText(numberFormatter.format(minAltitude * 3.28084f));
			maxAltitudeLabel.setText(numberFormatter.format(maxAltitude * 3.28084f));

			numberFormatter.setMinimumFractionDigits(2);
			numberFormatter.setMaximumFractionDigits(2);

			distanceLabel.setText(numberFormatter.format(totalDistance * 0.621371f));
		}

		// The summed durations are cast to a long before being passed to the helper's timer
		// formatter.
		skiTimeLabel.setText(StatsHelper.sharedInstance
				.getStringForTimer((long) skiTime));

		// Only day mode builds share text, because only day screens show the map buttons that pass
		// it on.
		if (mode.equalsIgnoreCase("day")) {

			if (StatsHelper.sharedInstance.isStatsMeasurementMetric()) {
				shareStatsInfo = String
					.format("Max Speed: %s KPH, \nAvg Speed: %s KPH, \nVertical Ascent: %s M, \nVertical Descent: %s M, \n# of Runs: %s, \nDistance: %s KM, \nMin Altitude: %s M, \nMax Altitude: %s M, \nRun Time: %s", 
						maxSpeedLabel.getText(), avgSpeedLabel.getText(), ascentLabel.getText(), 
						descentLabel.getText(), runsValue.getText(), distanceLabel.getText(), minAltitudeLabel.getText(), 
						maxAltitudeLabel.getText(), skiTimeLabel.getText());
			} else {
				shareStatsInfo = String
					.format("Max Speed: %s MPH, \nAvg Speed: %s MPH, \nVertical Ascent: %s FT, \nVertical Descent: %s FT, \n# of Runs: %s, \nDistance: %s MILES, \nMin Altitude: %s FT, \nMax Altitude: %s FT, \nRun Time: %s", 
						maxSpeedLabel.getText(), avgSpeedLabel.getText(), ascentLabel.getText(), 
						descentLabel.getText(), runsValue.getText(), distanceLabel.getText(), minAltitudeLabel.getText(), 
						maxAltitudeLabel.getText(), skiTimeLabel.getText());
			}

		}

		// The server call runs only when the server is reachable; otherwise the mode-specific
		// panels stay as laid out.
		if (ParseUtility.sharedInstance.canReachServer(true)) {
			
			SherpaApplication.getApp().showProgress("");
			
			// The cloud function receives the current profile id and replies with a map whose
			// "success" entry holds the profile stats.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId());

			ParseCloud.callFunctionInBackground("getProfileStats",
					params, new FunctionCallback<Object>() {
						public void done(Object object, ParseException e) {
							if (e == null) {
								// A fragment the user has already left is no longer added, and
								// its resources and views are not there to fill.
								if (object != null && isAdded()) {
									HashMap response = (HashMap) object;
									statsData = (HashMap) response.get("success");
									// Season replies add coverage bars and day replies fill the
									// trail panel; run mode ignores the reply.
									if (mode.equalsIgnoreCase("season")) {
										addSeasonStatsProgressBars();
									} else if (mode.equalsIgnoreCase("day")) {
										updateDayTrailStats();
									}
								}
							}
							
							// The progress dialog shown before the call is dismissed in every
							// outcome, including errors and empty replies.
							SherpaApplication.getApp().dismissProgressDialog();
						}
					});
		}
	}

	/**
	 * Parses all eight totals and counts before adding any bar, so a non-numeric value adds no
	 * bars at all. Each bar compares a trail group's covered count against its total.
	 */
	private void addSeasonStatsProgressBars() {
		HashMap seasonData = (HashMap) statsData.get("season_stats");
		if (seasonData != null)
			try {
				int allTrailsTotal = Integer.parseInt(seasonData.get(
						"mountain_trail_total").toString());
				int greenTrailsTotal = Integer.parseInt(seasonData.get(
						"green_trail_total").toString());
				int blueTrailsTotal = Integer.parseInt(seasonData.get(
						"blue_trail_total").toString());
				int blackTrailsTotal = Integer.parseInt(seasonData.get(
						"black_trail_total").toString());

				int allTrailsCount = Integer.parseInt(seasonData.get(
						"mountain_trail_count").toString());
				int greenTrailsCount = Integer.parseInt(seasonData.get(
						"green_trail_count").toString());
				int blueTrailsCount = Integer.parseInt(seasonData.get(
						"blue_trail_count").toString());
				int blackTrailsCount = Integer.parseInt(seasonData.get(
						"black_trail_count").toString());

				addSeasonStatsBar(
						allTrailsTotal,
						allTrailsCount,
						getResources().getDrawable(R.drawable.stats_bar_magenta_dot),
						getResources().getDrawable(R.drawable.stats_bar_magenta_triangle),
						"#B200E3", "Copper Mountain Trails.");

				addSeasonStatsBar(greenTrailsTotal, greenTrailsCount,
						getResources().getDrawable(R.drawable.stats_bar_green_dot),
						getResources().getDrawable(R.drawable.stats_bar_green_triangle),
						"#69B953", "Green Trails.");
				addSeasonStatsBar(blueTrailsTotal, blueTrailsCount,
						getResources().getDrawable(R.drawable.stats_bar_blue_dot),
						getResources().getDrawable(R.drawable.stats_bar_blue_triangle),
						"#3A74CF", "Blue Trails.");
				addSeasonStatsBar(
						blackTrailsTotal,
						blackTrailsCount,
						getResources().getDrawable(R.drawable.stats_bar_black_dot),
						getResources().getDrawable(R.drawable.stats_bar_black_triangle),
						"#000000", "Black Trails.");

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
	}

	/**
	 * Inflates one coverage bar into the main panel, sets its triangle image and colour, and fills
	 * it in once the bar has been laid out, since the fill width depends on the measured bar
	 * width.
	 */
	private void addSeasonStatsBar(final int trailsTotal,
			final int trailsCount, final Drawable dotImage,
			final Drawable triangleImage, final String trailColor,
			final String trailText) {
		LayoutInflater inflater = LayoutInflater.from(SherpaApplication
				.getApp());
		final View statsLayout = inflater.inflate(R.layout.season_mode_stats_bar,
				statsMainContentPanel, false);
		final TextView trailsCoverageLabel = (TextView) statsLayout
				.findViewById(R.id.trails_coverage_label);
		final RelativeLayout trailsStatsBar = (RelativeLayout) statsLayout
				.findViewById(R.id.trails_stats_bar);
		final LinearLayout trailsProgressPanel = (LinearLayout) statsLayout
				.findViewById(R.id.trails_progress_panel);
		final TextView trailsProgressValue = (TextView) statsLayout
				.findViewById(R.id.trails_progress_value);
		final ImageView trailsProgressBar = (ImageView) statsLayout
				.findViewById(R.id.trails_progress_bar);
		final ImageView triangle = (ImageView) statsLayout
				.findViewById(R.id.trails_progress_triangle);
		final ImageView trailsDot1 = (ImageView) statsLayout
				.findViewById(R.id.trails_dot1);
		final ImageView trailsDot2 = (ImageView) statsLayout
				.findViewById(R.id.trails_dot2);
		final ImageView trailsDot3 = (ImageView) statsLayout
				.findViewById(R.id.trails_dot3);
		final ImageView trailsDot4 = (ImageView) statsLayout
				.findViewById(R.id.trails_dot4);

		triangle.setImageDrawable(triangleImage);
		trailsProgressBar.setBackgroundColor(Color.parseColor(trailColor));

		// The bar must be added before a layout pass can measure it; the listener below relies on
		// that pass.
		statsMainContentPanel.addView(statsLayout);

		try {
			ViewTreeObserver vto = statsLayout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removing the listener first keeps the update from running again on later
					// layouts.
					try {
						statsLayout.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} catch (RuntimeException rte) {
						rte.printStackTrace();
					}

					updateSeasonTrailStats(trailsTotal, trailsCount,
							trailsCoverageLabel, trailsProgressValue,
							trailsStatsBar, trailsProgressPanel,
							trailsProgressBar, dotImage, trailsDot1,
							trailsDot2, trailsDot3, trailsDot4, trailColor,
							trailText);
				}

			});
		} catch (RuntimeException rte) {
			rte.printStackTrace();
		}
	}

	/**
	 * Sets the coverage text and positions the fill and the marker from count divided by total.
	 * For 30 of 120 the fraction is 0.25, shown as "25.00%". On a 400 px bar, the fill is 100 px
	 * wide, and a 60 px marker panel gets a left margin of -30 + 100 = 70, centred on the end of
	 * the fill.
	 */
	private void updateSeasonTrailStats(int trailsTotal, int trailsCount,
			TextView trailsCoverageLabel, TextView trailsProgressValue,
			RelativeLayout trailsStatsBar, LinearLayout trailsProgressPanel,
			ImageView trailsProgressBar, Drawable dotImage,
			ImageView trailsDot1, ImageView trailsDot2, ImageView trailsDot3,
			ImageView trailsDot4, String trailColor, String trailText) {
		NumberFormat numberFormatter = NumberFormat.getInstance();
		// Three integer digits are enough for a full 100.00%.
		numberFormatter.setMaximumIntegerDigits(3);
		numberFormatter.setMinimumFractionDigits(2);
		numberFormatter.setMaximumFractionDigits(2);

		float trailsPercentage = (float) trailsCount / trailsTotal;

		// The percentage and the count are wrapped in font tags with the trail colour, so only the
		// numbers are coloured.
		Spanned text = Html.fromHtml("You've covered <font color='" + trailColor
				+ "'>"
				+ numberFormatter.format(trailsPercentage * 100.0)
				+ "%</font> of " + trailText);
		trailsCoverageLabel.setText(text);

		text = Html.fromHtml("<font color='" + trailColor + "'>" + trailsCount
				+ "</font> of " + trailsTotal);
		trailsProgressValue.setText(text);

		int statsBarWidth = trailsStatsBar.getMeasuredWidth();
		int marginOffset = (int) (statsBarWidth * trailsPercentage);
		int width = trailsProgressPanel.getMeasuredWidth();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) trailsProgressPanel
				.getLayoutParams();
		params.leftMargin = ((width / 2) * -1) + marginOffset;
		trailsProgressPanel.setLayoutParams(params);

		ViewGroup.LayoutParams barParams = trailsProgressBar.getLayoutParams();
		barParams.width = (int) (trailsStatsBar.getMeasuredWidth() * trailsPercentage);
		trailsProgressBar.setLayoutParams(barParams);

		// The dots fill cumulatively at thresholds above 0, 0.33, 0.67 and 1; at 0.25 only the
		// first dot is filled, and at 0.7 the first three are.
		if (trailsPercentage >= 1) {
			trailsDot4.setImageDrawable(dotImage);
		}
		if (trailsPercentage >= .67) {
			trailsDot3.setImageDrawable(dotImage);
		}
		if (trailsPercentage >= .33) {
			trailsDot2.setImageDrawable(dotImage);
		}
		if (trailsPercentage > 0) {
			trailsDot1.setImageDrawable(dotImage);
		}
	}

	/**
	 * Looks in "daily_stats" for the entry whose "day" text before the "T" matches mapDate, then
	 * fills the favourite trail, fastest run and longest run details from it, converted to the
	 * chosen units. Without a match, only the separator is hidden. A RuntimeException from a
	 * malformed entry, including a "day" without a "T", is caught and printed.
	 */
	private void updateDayTrailStats() {
		
		ArrayList dailyStatsArray = (ArrayList) statsData.get("daily_stats");
		
		try {
			
		if (dailyStatsArray != null) {
			HashMap dayData = null;
			boolean foundData = false;
			
			for (int i=0; i<dailyStatsArray.size(); i++) {
				dayData = (HashMap) dailyStatsArray.get(i);
				
				String statsDate = (String) dayData.get("day");
				// The date part before "T" is what gets compared with mapDate's yyyy-MM-dd form.
				statsDate = statsDate.substring(0, statsDate.indexOf("T"));
				
				if (statsDate.equalsIgnoreCase(mapDate)) {
					foundData = true;
					break;
				}
			}
			
			if (foundData) {
				statsSeparatorBar.setVisibility(View.VISIBLE);
				dayModeTrailStatsPanel.setVisibility(View.VISIBLE);
				
				String favoriteTrailId = (String) dayData.get("favorite_trail_id");
				String favoriteTrailRunCountValue = dayData.get("favorite_trail_run_count").toString();
				
				ImageView favoriteTrailIcon = (ImageView) dayModeTrailStatsPanel.findViewById(R.id.favorite_trail_icon);
				TextView favoriteTrailName = (TextView) dayModeTrailStatsPanel.findViewById(R.id.favorite_trail_name);
				
				TextView favoriteTrailSpeedUnit = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.favorite_trail_speed_unit_label);
				
				TextView favoriteTrailRunCount = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.favorite_trail_run_count_value);
				
				TextView favoriteTrailAvgSpeed = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.favorite_trail_avg_speed_value);
				
				// The icon and display name come from the recommendation helper, using the trail
				// id from the reply.
				int resId = SherpaApplication.getApp().getRecoHelper().getIconResourceId(favoriteTrailId, "small");
		        favoriteTrailIcon.setImageDrawable(ContextCompat.getDrawable(SherpaApplication.getApp(), resId));
				favoriteTrailName.setText(SherpaApplication.getApp().getRecoHelper().getTrailName(favoriteTrailId));
				favoriteTrailRunCount.setText(favoriteTrailRunCountValue);
				
				NumberFormat numberFormatter = NumberFormat.getInstance();
				numberFormatter.setMaximumIntegerDigits(7);
				numberFormatter.setMinimumFractionDigits(2);
				numberFormatter.setMaximumFractionDigits(2);

				if (StatsHelper.sharedInstance.isStatsMeasurementMetric()) {
					favoriteTrailSpeedUnit.setText(" /KPH");
					// Speeds from the reply are converted with the same factors as the summary:
					// 3.6 for KPH and 2.23694 for MPH.
					float favoriteTrailAvgSpeedValue = Float.parseFloat(dayData.get("favorite_trail_avg_speed").toString()) * 3.60f;
					favoriteTrailAvgSpeed.setText(numberFormatter.format(favoriteTrailAvgSpeedValue));
				} else {
					favoriteTrailSpeedUnit.setText(" /MPH");
					float favoriteTrailAvgSpeedValue = Float.parseFloat(dayData.get("favorite_trail_avg_speed").toString()) * 2.23694f;
					favoriteTrailAvgSpeed.setText(numberFormatter.format(favoriteTrailAvgSpeedValue));
				}

				String fastestRunNameValue = (String) dayData.get("fastest_run_name");
				// The duration from the reply is multiplied by 1000 before being passed to the
				// same timer formatter used for the summary's run time.
				long fastestRunDurationValue = Long.parseLong(dayData.get("fastest_run_duration").toString()) * 1000;
				
				TextView fastestRunName = (TextView) dayModeTrailStatsPanel.findViewById(R.id.fastest_run_name);
				
				TextView fastestRunSpeedUnit = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.fastest_run_speed_unit_label);
				
				TextView fastestRunTimeValueLabel = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.fastest_run_time_value);
				
				TextView fastestRunAvgSpeedValueLabel = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.fastest_run_avg_speed_value);
				
				fastestRunName.setText(fastestRunNameValue);
				fastestRunTimeValueLabel.setText(StatsHelper.sharedInstance
						.getStringForTimer(fastestRunDurationValue));
				
				numberFormatter.setMaximumIntegerDigits(7);
				numberFormatter.setMinimumFractionDigits(2);
				numberFormatter.setMaximumFractionDigits(2);

				if (StatsHelper.sharedInstance.isStatsMeasurementMetric()) {
					fastestRunSpeedUnit.setText(" /KPH");
					float fastestRunAvgSpeedValue = Float.parseFloat(dayData.get("fastest_run_avg_speed").toString()) * 3.60f;
					fastestRunAvgSpeedValueLabel.setText(numberFormatter.format(fastestRunAvgSpeedValue));
				} else {
					fastestRunSpeedUnit.setText(" /MPH");
					float fastestRunAvgSpeedValue = Float.parseFloat(dayData.get("fastest_run_avg_speed").toString()) * 2.23694f;
					fastestRunAvgSpeedValueLabel.setText(numberFormatter.format(fastestRunAvgSpeedValue));
				}

				String longestRunNameValue = (String) dayData.get("longest_run_name");
				// The distance is shown as it is for kilometres and multiplied by 0.621371 for
				// miles.
				float longestRunDistanceValue = Float.parseFloat(dayData.get("longest_run_distance").toString());
				
				TextView longestRunName = (TextView) dayModeTrailStatsPanel.findViewById(R.id.longest_run_name);	
				
				TextView longestRunSpeedUnit = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.longest_run_speed_unit_label);
				
				TextView longestRunDistanceUnit = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.longest_run_distance_unit_label);
				
				TextView longestRunDistanceValueLabel = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.longest_run_distance_value);
				
				TextView longestRunMaxSpeedValueLabel = (TextView) dayModeTrailStatsPanel
					.findViewById(R.id.longest_run_max_speed_value);
				
				longestRunName.setText(longestRunNameValue);
				fastestRunTimeValueLabel.setText(StatsHelper.sharedInstance
						.getStringForTimer(fastestRunDurationValue));
				
				numberFormatter.setMaximumIntegerDigits(7);
				numberFormatter.setMinimumFractionDigits(2);
				numberFormatter.setMaximumFractionDigits(2);

				if (StatsHelper.sharedInstance.isStatsMeasurementMetric()) {
					longestRunSpeedUnit.setText(" /KPH");
					float longestRunMaxSpeedValue = Float.parseFloat(dayData.get("longest_run_max_speed").toString()) * 3.60f;
					longestRunMaxSpeedValueLabel.setText(numberFormatter.format(longestRunMaxSpeedValue));
					longestRunDistanceUnit.setText(" /KM");
					longestRunDistanceValueLabel.setText(numberFormatter.format(longestRunDistanceValue));
				} else {
					longestRunSpeedUnit.setText(" /MPH");
					float longestRunMaxSpeedValue = Float.parseFloat(dayData.get("longest_run_max_speed").toString()) * 2.23694f;
					longestRunMaxSpeedValueLabel.setText(numberFormatter.format(longestRunMaxSpeedValue));
					longestRunDistanceUnit.setText(" /MI");
					longestRunDistanceValueLabel.setText(numberFormatter.format(longestRunDistanceValue * 0.621371f));
				}
			} else {
				// Only the separator is hidden when no entry matches the day.
				statsSeparatorBar.setVisibility(View.GONE);
			}
		}
	} catch (RuntimeException rte) {
		rte.printStackTrace();
	}
	}
	/**
	 * Converts using the system display density and truncates, so at density 2.0, 16 dp gives 32
	 * px.
	 */
	public static int dpToPx(int dp) {
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * The inverse conversion also truncates, so at density 2.0, 33 px gives 16 dp.
	 */
	public static int pxToDp(int px) {
	    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

}
