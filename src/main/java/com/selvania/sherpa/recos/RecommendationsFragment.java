/*
 * Shows the current user's trail recommendations grouped by calendar day and lets the user clear
 * them. When the fragment starts it calls the Parse cloud function "getRecos". It sorts the
 * returned rows into per-day groups with addItem and hands the groups to assembleAdapter, which
 * flattens them into a header-plus-rows list for the ListView. The reset button asks for
 * confirmation, then calls "resetRecos" and, on success, rebuilds the adapter from an empty group
 * list. The groups live in recosGroups, which each successful server call replaces rather than
 * edits.
 */
package com.selvania.sherpa.recos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class RecommendationsFragment extends SherpaFragment {

    /**
     * Recos bucketed by GMT day. Each inner list holds the raw row maps, and its first entry
     * supplies the day header.
     */
    ArrayList<ArrayList<HashMap>> recosGroups;

    ListView recosList;

    ImageButton resetRecosButton;

    public static SherlockFragment newInstance(Context context) {
        setContext(context);
        RecommendationsFragment fragment = new RecommendationsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SherpaApplication.getApp().trackCurrentScreen("Trail Recos Screen");
        View rootView = inflater.inflate(R.layout.fragment_recommendations, container, false);

        recosList = (ListView) rootView.findViewById(R.id.reco_list_view);

        resetRecosButton = (ImageButton) rootView.findViewById(R.id.reset_recos_button);
        // Tapping reset only asks for confirmation. The server call happens in the YES handler,
        // and NO, with its null listener, just closes the dialog.
        resetRecosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SherpaApplication.getApp().getMainActivity());
                dialogBuilder.setTitle("Reset Trail Recos");
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                dialogBuilder.setMessage("Are you sure you want to reset all of your trail recommendations?");
                dialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When the server check fails nothing happens and no progress is shown.
                        if (ParseUtility.sharedInstance.canReachServer(true)) {
                            DateFormat df = new DateFormat();
                            // The current time, formatted as text, is sent as the timeStamp
                            // parameter alongside the profile id.
                            String runTimeStamp = "" + df.format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date());

                            SherpaApplication.getApp().showProgress("");

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
                            params.put("timeStamp", runTimeStamp);
                            ParseCloud.callFunctionInBackground("resetRecos", params,
                                    new FunctionCallback<Object>() {
                                        public void done(Object result, ParseException e) {
                                            // On success the shown list is emptied locally rather
                                            // than fetched again. On error the list stays as it
                                            // was, and either way the progress dialog shown above
                                            // is dismissed.
                                            if (e == null) {
                                                // clear the list
                                                recosGroups = new ArrayList<ArrayList<HashMap>>();
                                                assembleAdapter(recosGroups, recosList);
                                            }
                                            SherpaApplication.getApp().dismissProgressDialog();
                                        }
                                    });
                        }
                    }
                });
                dialogBuilder.setNegativeButton("NO", null);
                // A RuntimeException from showing the dialog is logged instead of leaving the
                // click handler.
                try {
                    dialogBuilder.show();
                } catch (RuntimeException ex) {
                    Log.e("ActiveModeFragment", "EXCEPTION: " + ex.getMessage());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recos are fetched on every start, so coming back to this screen refreshes them. If the
        // server can't be reached, the list keeps whatever adapter it had.
        if (ParseUtility.sharedInstance.canReachServer(false)) {
            SherpaApplication.getApp().showProgress("");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("profileId", ParseUtility.sharedInstance.getCurrentUserProfileId());
            ParseCloud.callFunctionInBackground("getRecos", params,
                new FunctionCallback<Object>() {
                    public void done(Object result, ParseException e) {
                        try {
                            // The expected result is a map whose "success" entry is a map holding
                            // a "rows" list of reco maps. A null result or a different shape
                            // raises a RuntimeException that the catch below prints.
                            HashMap object = (HashMap) result;
                            ArrayList<HashMap> recos = (ArrayList<HashMap>) ((HashMap) object.get("success")).get("rows");
                            // An empty rows list leaves the current groups and adapter untouched,
                            // so an empty response doesn't blank a list already on screen.
                            if (e == null && recos.size() > 0) {
                                recosGroups = new ArrayList<ArrayList<HashMap>>();
                                // Rows are grouped in server order. Groups therefore appear in the
                                // order their day first shows up, and rows keep server order
                                // within a group.
                                for (int i = 0; i < recos.size(); i++) {
                                    addItem(recos.get(i), recosGroups);
                                }
                                assembleAdapter(recosGroups, recosList);
                            }
                        }
                        catch (RuntimeException rte) {
                            rte.printStackTrace();
                        }
                        // This sits outside the try, so the progress dialog is dismissed whether
                        // parsing succeeded, failed or threw.
                        SherpaApplication.getApp().dismissProgressDialog();
                    }
                });
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.e("RecommendationsFragment", "onStop");
    }

    /**
     * Flattens the day groups into one adapter list, with a RecommendationHeader before each
     * group's first reco and then a RecommendationListItem per reco. For groups [[a, b], [c]] the
     * list is header(a), a, b, header(c), c.
     */
    private void assembleAdapter(ArrayList<ArrayList<HashMap>> dateGroups, ListView listView) {
        try {
            ArrayList<RecommendationItem> items = new ArrayList<RecommendationItem>();

            for (int i = 0; i < dateGroups.size(); i++) {
                ArrayList<HashMap> group = dateGroups.get(i);
                for (int j = 0; j < group.size(); j++) {
                    HashMap reco = group.get(j);
                    if (j == 0) {
                        // time_stamp is in seconds, and multiplying by 1000 gives milliseconds, as
                        // addItem also does; for example 1500 becomes 1500000.
                        items.add(new RecommendationHeader(Long.parseLong(reco.get("time_stamp").toString()) * 1000));
                    }

                    items.add(new RecommendationListItem(reco));
                }
            }

            RecommendationArrayAdapter adapter = new RecommendationArrayAdapter(SherpaApplication.getApp(), items);
            listView.setAdapter(adapter);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends reco to the group whose first item falls on the same day, month and year, read in GMT
     * as the ride's clock time is stored, or starts a new group.
     */
    private void addItem(HashMap reco, ArrayList<ArrayList<HashMap>> dateGroups) {

        // Both dates are read in GMT so grouping doesn't shift with the device's zone. Two recos
        // at 23:00 and 01:00 GMT on consecutive days stay in separate groups even where local time
        // puts them on one day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date eventDate = new Date(Long.parseLong(reco.get("time_stamp").toString()) * 1000);
        calendar.setTime(eventDate);
        // Only day, month and year are compared. MONTH is zero-based, but it is only ever compared
        // against another MONTH value.
        int eventDay = calendar.get(Calendar.DAY_OF_MONTH);
        int eventMonth = calendar.get(Calendar.MONTH);
        int eventYear = calendar.get(Calendar.YEAR);

        //check for existing group with same date
        boolean added = false;
        // The loop doesn't stop on a match. This method only starts a group when nothing matched,
        // so a list built only through it holds one group per day, and at most one group can
        // match.
        for (int i = 0; i < dateGroups.size(); i++) {
            ArrayList<HashMap> group = dateGroups.get(i);
            HashMap firstReco = group.get(0);

            Calendar firstRecoCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Date firstRecoDate = new Date(Long.parseLong(firstReco.get("time_stamp").toString()) * 1000);
            firstRecoCalendar.setTime(firstRecoDate);

            int firstEventDay = firstRecoCalendar.get(Calendar.DAY_OF_MONTH);
            int firstEventMonth = firstRecoCalendar.get(Calendar.MONTH);
            int firstEventYear = firstRecoCalendar.get(Calendar.YEAR);

            if (firstEventDay == eventDay
                    && firstEventMonth == eventMonth
                    && firstEventYear == eventYear) {
                group.add(reco);
                added = true;
            }
        }

        // An unmatched reco opens a new group at the end, which keeps groups ordered by the first
        // appearance of their day.
        if (!added) {
            ArrayList<HashMap> newGroupArrayList = new ArrayList<HashMap>();
            newGroupArrayList.add(reco);
            dateGroups.add(newGroupArrayList);
        }
    }
}
