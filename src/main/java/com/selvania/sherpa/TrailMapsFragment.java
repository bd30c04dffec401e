/*
 * Lists the trail maps stored under the "maps" setting as one text row per map, using each map's
 * "name" entry. Tapping a row pushes a TrailMapImageFragment for that map's dictionary onto the
 * current tab of the tab stack. The map array is read once, when the fragment is created, and both
 * the adapter and the click handler index into it by row position.
 */
package com.selvania.sherpa;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

public class TrailMapsFragment extends SherpaFragment {
    ViewGroup viewGroup;

    ListView listView;

    NSArray mapArray;

    /**
     * Sets the shared context before the fragment is built. The map list is stored straight on the
     * instance rather than in fragment arguments.
     */
    public static SherlockFragment newInstance(Context context) {
        SherpaFragment.setContext(context);
        TrailMapsFragment f = new TrailMapsFragment();

        // save here anything that you need in the fragment
        f.mapArray = (NSArray)SettingsHelper.sharedInstance.getSetting("maps");

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trail_maps, container, false);

        viewGroup = (ViewGroup)rootView;

        listView = (ListView) rootView.findViewById(R.id.map_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabInfo tab = getTabStack().getCurrentTabInfo();
                // Rows and map entries match one to one, so the clicked position indexes mapArray
                // directly.
                NSDictionary mapData = (NSDictionary) mapArray.objectAtIndex(position);
                SherlockFragment fragment = TrailMapImageFragment.newInstance(mapData);
                getTabStack().pushFragment(tab, fragment);
            }
        });

        // add the custom adapter
        listView.setAdapter(new MapListAdapter(theContext));

        return rootView;
    }

    private class MapListAdapter extends BaseAdapter {

        private Context mContext;

        public MapListAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // return the number of items
            int count = 0;
            // When the "maps" setting is missing, mapArray is null and the list shows no rows.
            if(mapArray != null) {
                count = mapArray.count();
            }
            return count;
        }

        /**
         * Returns the position itself, not the map dictionary. Callers get the map by indexing
         * mapArray.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create or reuse a View for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            NSDictionary mapData = (NSDictionary) mapArray.objectAtIndex(position);
            // A recycled row still shows the old map's name, so the text is set in both branches.
            // Text size is only set on new rows, because a reused view keeps the size it had.
            if (convertView == null)
            {
                textView = new TextView(mContext);
                textView.setTextSize(22);
                textView.setText(mapData.get("name").toString());
            }
            else
            {
                textView = (TextView) convertView;
                textView.setText(mapData.get("name").toString());
            }
            return textView;
        }
    }

}
