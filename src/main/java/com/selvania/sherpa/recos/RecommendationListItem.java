/*
 * One ride row in the recommendations list, built from a reco HashMap. getView inflates or reuses
 * the row layout and fills in the ride time plus the icon, name and summary for selected_trail_id.
 * It then handles the similar, easier and harder suggestions in turn: each panel is hidden when
 * its id is "-1"; otherwise it is filled and its button pushes a TrailDetailFragment onto the
 * current tab. Names and icons come from the app's RecommendationHelper, so its trail matrix must
 * be loaded before rows are drawn.
 */
package com.selvania.sherpa.recos;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;

import de.minonor.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;
import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class RecommendationListItem implements RecommendationItem {

	private final HashMap reco;
	
	public AbstractTabStackNavigationActivity getTabStack() {
		// Resolved on every call, so click handlers use whatever main activity the application
		// holds when tapped.
		return SherpaApplication.getApp().getMainActivity();
	}
	
	public RecommendationListItem(HashMap reco) {
		this.reco = reco;
	}

	public HashMap getReco() {
		return(reco);
	}
	
	@Override
	public int getViewType() {
		// The index is the ordinal of the adapter's RowType; the header row returns HEADER_ITEM's
		// ordinal.
		return RecommendationArrayAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
        View view = null;

        // Any runtime failure while binding, such as a missing key whose toString is called or a
        // non-numeric time_stamp, is printed here. The row is still returned, filled only up to
        // the failing step.
        try {
            if (convertView == null) {
                // Inflated without a parent. A recycled convertView is used as it is, so every
                // field below must be reset on each bind.
                view = inflater.inflate(R.layout.recommendation_item, null);

            } else {
                view = convertView;
            }
		
            if(view != null) {
                TextView trailNamelabel = (TextView) view.findViewById(R.id.trail_name);
                TextView timelabel = (TextView) view.findViewById(R.id.time_label);
                ImageView trailIcon = (ImageView) view.findViewById(R.id.trail_icon);
                TextView summarylabel = (TextView) view.findViewById(R.id.summary);

                RelativeLayout similarTrailPanel = (RelativeLayout) view.findViewById(R.id.similar_trail_panel);
                TextView similarTrailName = (TextView) view.findViewById(R.id.similar_trail_name);
                ImageView similarTrailIcon = (ImageView) view.findViewById(R.id.similar_trail_icon);
                ImageView similarTrailButton = (ImageView) view.findViewById(R.id.similar_trail_button);

                RelativeLayout easierTrailPanel = (RelativeLayout) view.findViewById(R.id.easier_trail_panel);
                TextView easierTrailName = (TextView) view.findViewById(R.id.easier_trail_name);
                ImageView easierTrailIcon = (ImageView) view.findViewById(R.id.easier_trail_icon);
                ImageView easierTrailButton = (ImageView) view.findViewById(R.id.easier_trail_button);

                RelativeLayout harderTrailPanel = (RelativeLayout) view.findViewById(R.id.harder_trail_panel);
                TextView harderTrailName = (TextView) view.findViewById(R.id.harder_trail_name);
                ImageView harderTrailIcon = (ImageView) view.findViewById(R.id.harder_trail_icon);
                ImageView harderTrailButton = (ImageView) view.findViewById(R.id.harder_trail_button);

                if (reco != null) {

                    Calendar calendar = Calendar.getInstance();
                    // time_stamp is in seconds, scaled to milliseconds as the day header does, e.g.
                    // 1000 becomes 1000000 ms. It holds the ride's clock time as GMT, so it is shown in GMT.
                    Date eventDate = new Date(Long.parseLong(reco.get("time_stamp").toString()) * 1000);
                    calendar.setTime(eventDate);
                    // Only the time of day is shown; the day comes from the header row above.
                    DateFormat timeFormat = DateFormat.getTimeInstance();
                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    timelabel.setText(timeFormat.format(calendar.getTime()));


                    // A 0 id from getIconResourceId makes getDrawable throw, which the catch below
                    // absorbs, leaving the rest of this row unfilled.
                    int resId = SherpaApplication.getApp().getRecoHelper().getIconResourceId(reco.get("selected_trail_id").toString(), "large");
                    trailIcon.setImageDrawable(ContextCompat.getDrawable(SherpaApplication.getApp(), resId));

                    // An unknown id gives an empty name, so the label reads "You rode ".
                    trailNamelabel.setText("You rode " + SherpaApplication.getApp().getRecoHelper().getTrailName(reco.get("selected_trail_id").toString()));
                    summarylabel.setText(reco.get("selected_trail_summary").toString());

                    // set similar trail data
                    if (reco.get("similar_trail_id").toString().equalsIgnoreCase("-1")) {

                        // "-1" marks that no similar trail was suggested; GONE also removes the
                        // panel's space.
                        similarTrailPanel.setVisibility(View.GONE);

                    } else {

                        // Visibility is set on every bind because a recycled view may still carry
                        // GONE from an earlier row.
                        similarTrailPanel.setVisibility(View.VISIBLE);
                        int resId1 = SherpaApplication.getApp().getRecoHelper().getIconResourceId(reco.get("similar_trail_id").toString(), "small");
                        similarTrailIcon.setImageDrawable(ContextCompat.getDrawable(SherpaApplication.getApp(), resId1));
                        similarTrailName.setText(SherpaApplication.getApp().getRecoHelper().getTrailName(reco.get("similar_trail_id").toString()));

                        // The listener is replaced on each bind, so a recycled button opens this
                        // row's trail, not the previous row's.
                        similarTrailButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TabInfo tab = getTabStack().getCurrentTabInfo();
                                // The id is read from the reco map at tap time;
                                // TrailDetailFragment receives it as a string.
                                SherlockFragment fragment = TrailDetailFragment.newInstance(reco.get("similar_trail_id").toString());
                                getTabStack().pushFragment(tab, fragment);
                            }
                        });
                    }

                    // set easier trail data
                    if (reco.get("easier_trail_id").toString().equalsIgnoreCase("-1")) {

                        // The easier panel follows the same "-1" rule as the similar panel.
                        easierTrailPanel.setVisibility(View.GONE);

                    } else {

                        easierTrailPanel.setVisibility(View.VISIBLE);
                        int resId1 = SherpaApplication.getApp().getRecoHelper().getIconResourceId(reco.get("easier_trail_id").toString(), "small");
                        easierTrailIcon.setImageDrawable(ContextCompat.getDrawable(SherpaApplication.getApp(), resId1));
                        easierTrailName.setText(SherpaApplication.getApp().getRecoHelper().getTrailName(reco.get("easier_trail_id").toString()));

                        easierTrailButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TabInfo tab = getTabStack().getCurrentTabInfo();
                                SherlockFragment fragment = TrailDetailFragment.newInstance(reco.get("easier_trail_id").toString());
                                getTabStack().pushFragment(tab, fragment);
                            }
                        });
                    }

                    // set harder trail data
                    if (reco.get("harder_trail_id").toString().equalsIgnoreCase("-1")) {

                        harderTrailPanel.setVisibility(View.GONE);

                    } else {

                        // As with the other panels, VISIBLE is reapplied so a recycled row that
                        // hid this panel shows it again.
                        harderTrailPanel.setVisibility(View.VISIBLE);
                        int resId1 = SherpaApplication.getApp().getRecoHelper().getIconResourceId(reco.get("harder_trail_id").toString(), "small");
                        harderTrailIcon.setImageDrawable(ContextCompat.getDrawable(SherpaApplication.getApp(), resId1));
                        harderTrailName.setText(SherpaApplication.getApp().getRecoHelper().getTrailName(reco.get("harder_trail_id").toString()));

                        harderTrailButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TabInfo tab = getTabStack().getCurrentTabInfo();
                                SherlockFragment fragment = TrailDetailFragment.newInstance(reco.get("harder_trail_id").toString());
                                getTabStack().pushFragment(tab, fragment);
                            }
                        });
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
		
		// Null only if inflation itself threw; otherwise the view is returned even when binding
		// stopped early.
		return view;
	}
}
