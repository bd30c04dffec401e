/*
 * A settings row with an on/off switch for one marker or alert type. getView binds the row to the
 * item's icon, name and stored switch state, and it sets the preference key. onCheckedChanged
 * writes to that key when the user flips the switch, so getView must run before any change is
 * saved.
 */
package com.selvania.sherpa.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.activity.SherpaActivityArrayAdapter;
import com.dd.plist.NSDictionary;

public class MarkerAlertListItem implements MarkerAlertItem, CompoundButton.OnCheckedChangeListener{
    private final NSDictionary item;
    private final String itemType;
    /**
     * The shared preference key for this row. It stays empty until getView sets it from the item's
     * code and type.
     */
    private String preferencesKey;

    public MarkerAlertListItem(NSDictionary item, String itemType) {

        this.preferencesKey = "";
        this.item = item;
        this.itemType = itemType;
    }

    public NSDictionary getItem(){
        return this.item;
    }

    @Override
    public int getViewType() {
        return SherpaActivityArrayAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.marker_alert_settings_list_item, null);
        } else {
            view = convertView;
        }

        // The icon is looked up by drawable name: the code, then "_", then the item type. For
        // example, code X with type "marker" gives X_marker.
        int iconResId = SherpaApplication.getApp().getResources().getIdentifier(item.get("code") + "_" + this.itemType, "drawable", SherpaApplication.getApp().getPackageName());
        ImageView icon = (ImageView) view.findViewById(R.id.marker_alert_icon);
        icon.setImageResource(iconResId);

        TextView text1 = (TextView) view.findViewById(R.id.marker_alert_name);
        text1.setText(item.get("name").toString());

        SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // These keys must match the ones MarkerAlertSettingsFragment reads when reporting. "alert"
        // rows use general_alert_setting_, and all others use marker_alert_setting_.
        this.preferencesKey = "marker_alert_setting_" + item.objectForKey("code").toString();
        if (itemType.equalsIgnoreCase("alert")){
            this.preferencesKey = "general_alert_setting_" + item.objectForKey("code").toString();
        }

        Switch theSwitch = (Switch) view.findViewById(R.id.marker_alert_switch);
        // Keys that were never set default to on.
        boolean switchValue = prefs.getBoolean(this.preferencesKey, true);
        // The listener is removed while the stored value is restored. Otherwise a recycled switch
        // could fire a change and write that value under this row's key or the previous row's key.
        theSwitch.setOnCheckedChangeListener(null);
        theSwitch.setChecked(switchValue);
        theSwitch.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = SherpaApplication.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(this.preferencesKey, isChecked);
        // commit writes synchronously, so the value is saved before the callback returns.
        editor.commit();
    }

}
