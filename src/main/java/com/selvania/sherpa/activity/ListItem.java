/*
 * Builds one activity-list row from an ItemInteraction and phrases how long ago it happened.
 * getView inflates or reuses the row view, then shows either the linked profile's avatar, skill
 * icon and rider letter, or an event icon found by item code and type when no profile can be
 * loaded. The age is the current time minus the interaction timestamp in whole minutes, and
 * getTimeString turns it into a phrase of minutes, hours, days, weeks or months. getViewType
 * reports the LIST_ITEM ordinal so the adapter can keep these rows apart from header rows when it
 * recycles views.
 */
package com.selvania.sherpa.activity;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvania.sherpa.Log;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.ItemInteraction;
import com.selvania.sherpa.data.Profile;
import com.dd.plist.NSNumber;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;

public class ListItem implements SherpaActivityItem {

    /**
     * The interaction this row shows. When it is null, getView returns the view without setting
     * any of its fields.
     */
    private final ItemInteraction itemInteraction;

	public ListItem(ItemInteraction itemInteraction) {
		super();
        this.itemInteraction = itemInteraction;
	}

    public ItemInteraction getItemInteraction() {
        return itemInteraction;
    }

    @Override
    public int getViewType() {
        return SherpaActivityArrayAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // A recycled view may still hold another row's avatar, icons and visibility, so every
        // branch below sets the state it relies on.
        if (convertView == null) {
            view = inflater.inflate(R.layout.sherpa_activity_list_item, null);
        } else {
            view = convertView;
        }

        if(view != null) {
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            TextView itemTime = (TextView) view.findViewById(R.id.item_time);

            // A row tied to a profile shows the avatar block and hides the event icon. The inner
            // else reverses this for rows without a profile (alerts) or whose profile can no
            // longer be loaded.
            if(itemInteraction != null) {
                RelativeLayout profileLayout = (RelativeLayout) view.findViewById(R.id.history_profile_layout);
                profileLayout.setVisibility(View.VISIBLE);
                ImageView eventIcon = (ImageView) view.findViewById(R.id.event_icon);
                eventIcon.setVisibility(View.GONE);

                // The profile lookup runs only when the interaction carries a profile object id.
                // Otherwise profile stays null and the event-icon branch is taken.
                Profile profile = itemInteraction.getProfileObjectId() == null ? null : DataHelper.sharedInstance.retrieveProfile(itemInteraction.getProfileObjectId());
                if (profile != null) {
                    RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.history_list_avatar);
                    // The border colour comes from the profile type, and the profile object is
                    // stored on the avatar view as its tag.
                    avatar.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(profile.getProfileType()));
                    avatar.setTag(profile);
                    if (profile.getAvatarSmall() != null) {
                        try {
                            // The small avatar is stored under its own name in the app's internal
                            // files directory. It is decoded from that file, and the background
                            // becomes transparent only after a successful decode.
                            File filePath = SherpaApplication.getApp().getFileStreamPath(profile.getAvatarSmall());
                            FileInputStream fi = new FileInputStream(filePath);
                            avatar.setImageBitmap(BitmapFactory.decodeStream(fi));
                            fi.close();
                            avatar.setBackground(new ColorDrawable(Color.TRANSPARENT));
                        } catch (Exception e) {
                            // On any failure (missing file, decode or close error) the message is
                            // logged and the avatar keeps whatever image it already had.
                            Log.e("getThumbnail() on internal storage", e.getMessage());
                        }

                    } else {
                        avatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
                    }

                    ImageView skillLevelIcon = (ImageView) view.findViewById(R.id.history_list_skill_level_icon);
                    String skillLevel = profile.getSkillLevel();
                    // The skill level is matched case-insensitively against five known names. A
                    // null level clears the icon with a transparent drawable.
                    if (skillLevel != null) {
                        if (profile.getSkillLevel().equalsIgnoreCase("beginner")) {
                            skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
                        } else if (profile.getSkillLevel().equalsIgnoreCase("intermediate")) {
                            skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
                        } else if (profile.getSkillLevel().equalsIgnoreCase("advanced")) {
                            skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
                        } else if (profile.getSkillLevel().equalsIgnoreCase("expert")) {
                            skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));
                        } else if (profile.getSkillLevel().equalsIgnoreCase("terrain")) {
                            skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));
                        }
                    } else {
                        skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    TextView riderTypeAbbr = (TextView) view.findViewById(R.id.history_list_rider_type_abbr);
                    String riderType = profile.getRiderType();
                    // Rider types skier, boarder and other map case-insensitively to the letters
                    // S, B and O. A null type blanks the text.
                    if (riderType != null) {
                        if (profile.getRiderType().equalsIgnoreCase("skier")) {
                            riderTypeAbbr.setText("S");
                        } else if (profile.getRiderType().equalsIgnoreCase("boarder")) {
                            riderTypeAbbr.setText("B");
                        } else if (profile.getRiderType().equalsIgnoreCase("other")) {
                            riderTypeAbbr.setText("O");
                        }
                    } else {
                        riderTypeAbbr.setText("");
                    }
                } else {
                    // The drawable name is the item code and item type joined by an underscore.
                    // getIdentifier returns 0 when no drawable has that name.
                    String iconName = itemInteraction.getItemCode() + "_" + itemInteraction.getItemType();
                    int resID = SherpaApplication.getApp().getResources().getIdentifier(iconName, "drawable", SherpaApplication.getApp().getPackageName());
                    eventIcon.setImageResource(resID);
                    eventIcon.setVisibility(View.VISIBLE);

                    profileLayout.setVisibility(View.GONE);
                }
                itemName.setText(itemInteraction.getItemName());

                ImageView chevron = (ImageView) view.findViewById(R.id.chevron_icon);
                // Battery-life rows hide the chevron, and all other codes show it. getItemCode
                // must not be null here.
                if (itemInteraction.getItemCode().equalsIgnoreCase("battery_life")) {
                    chevron.setVisibility(View.GONE);
                } else {
                    chevron.setVisibility(View.VISIBLE);
                }

                Time now = new Time();
                now.setToNow();
                // The setting must be an NSNumber. When it says daylight saving is in effect,
                // toMillis receives false and uses the Time's own DST flag; otherwise it receives
                // true and DST is ignored. Dividing by 60000 turns milliseconds into whole
                // minutes.
                long nowMinutes = (int) (now.toMillis((!(((NSNumber) SettingsHelper.sharedInstance.getSetting("daylight_savings_in_effect")).boolValue())))/60000);
                // The stored timestamp is in milliseconds. For example, if it lies 90 minutes
                // before now, the difference is 90 and the row reads "1 hour, 30 minutes ago".
                long occuranceMinutes = itemInteraction.getTimestamp() / 60000;
                itemTime.setText(getTimeString(nowMinutes - occuranceMinutes));
            }
        }

        return view;
    }

    /**
     * Turns an elapsed minute count into an English phrase. The thresholds are tested in rising
     * order, so each count matches exactly one branch and the empty initial string is never
     * returned.
     */
    public static String getTimeString(long totalMinutes) {

        String timeString = "";

        // A month is counted as 30 days and a year as 365 days. So a month is 43200 minutes and a
        // year 525600.
        int minutesPerDay = 24 * 60;
        int minutesPerWeek = minutesPerDay * 7;
        int minutesPerMonth = minutesPerDay * 30;
        int minutesPerYear = minutesPerDay * 365;

        // Zero and negative counts also land here, giving for example "0 minutes ago" or "-3
        // minutes ago". Only exactly 1 uses the singular.
        if (totalMinutes < 60) {
            if (totalMinutes == 1) {
                timeString = "1 minute ago";
            } else {
                timeString = totalMinutes + " minutes ago";
            }
        } else if (totalMinutes == 60) {
            timeString = "1 hour ago";
        } else if (totalMinutes < minutesPerDay) {
            int hours = (int) (totalMinutes / 60);
            int minutes = (int) (totalMinutes % 60);
            if (hours == 1) {
                if (minutes == 1) {
                    timeString = "1 hour, 1 minute ago";
                } else {
                    timeString = "1 hour, " + minutes + " minutes ago";
                }
            } else {
                if (minutes == 1) {
                    timeString = hours + " hours, 1 minute ago";
                } else {
                    timeString = hours + " hours, " + minutes + " minutes ago";
                }
            }
        } else if (totalMinutes < minutesPerWeek) {
            int days = (int) (totalMinutes / minutesPerDay);
            if (days == 1) {
                timeString = "about 1 day ago";
            } else {
                timeString = "about " + days + " days ago";
            }
        } else if (totalMinutes < minutesPerMonth) {
            int weeks = (int) (totalMinutes / minutesPerWeek);
            int minutesLeftForDays = (int) (totalMinutes % minutesPerWeek);
            int days = minutesLeftForDays / minutesPerDay;
            if (weeks == 1) {
                if (days == 1) {
                    timeString = "about 1 week, 1 day ago";
                } else {
                    timeString = "about 1 week, " + days + " days ago";
                }
            } else {
                if (days == 1) {
                    timeString = "about " + weeks + " weeks, 1 day ago";
                } else {
                    timeString = "about " + weeks + " weeks, " + days + " days ago";
                }
            }
        } else if (totalMinutes < minutesPerYear) {
            int months = (int) (totalMinutes / minutesPerMonth);
            int minutesLeftForWeeks = (int) (totalMinutes % minutesPerMonth);
            int weeks = minutesLeftForWeeks / minutesPerWeek;
            int minutesLeftForDays = minutesLeftForWeeks % minutesPerWeek;
            int days = minutesLeftForDays / minutesPerDay;
            if (months == 1) {
                if (weeks == 1) {
                    if (days == 1) {
                        timeString = "about 1 month, 1 week, 1 day ago";
                    } else {
                        timeString = "about 1 month, 1 week, " + days + " days ago";
                    }
                } else {
                    if (days == 1) {
                        timeString = "about 1 month, " + weeks + " weeks, 1 day ago";
                    } else {
                        timeString = "about 1 month, " + weeks + " weeks, " + days + " days ago";
                    }
                }
            } else {
                if (weeks == 1) {
                    if (days == 1) {
                        timeString = "about " + months + " months, 1 week, 1 day ago";
                    } else {
                        timeString = "about " + months + " months, 1 week, " + days + " days ago";
                    }
                } else {
                    if (days == 1) {
                        timeString = "about " + months + " months, " + weeks + " weeks, 1 day ago";
                    } else {
                        timeString = "about " + months + " months, " + weeks + " weeks, " + days + " days ago";
                    }
                }
            }
        } else if (totalMinutes >= minutesPerYear) {
            timeString = "over a year ago";
        }

        return timeString;
    }
}
