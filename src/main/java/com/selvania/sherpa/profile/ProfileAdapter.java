package com.selvania.sherpa.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;
import com.makeramen.RoundedImageView;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

/**
 * Adapter for displaying a Parse view of Profiles.
 */
public class ProfileAdapter extends ParseQueryAdapter {

    /**
     * Loads profiles seven at a time with pagination enabled. A trailing next-page cell asks for
     * the following page, and the default profile image is the placeholder.
     */
    public ProfileAdapter(Context context,
            ParseQueryAdapter.QueryFactory<ParseObject> queryFactory) {
        super(context, queryFactory);

        // Set the number of objects to load for each query.
        setObjectsPerPage(7);
        // Enable pagination.
        setPaginationEnabled(true);

        // Customize the look of the list view.
        setPlaceholder(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // Reuses a recycled cell when one is given and inflates a new one only when none is.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.load_more_profiles_cell, null);
        }

        TextView textView = (TextView)v.findViewById(R.id.load_more_textview);
        textView.setText("Load more profiles...");

        return v;
    }

    @Override
    public View getItemView(final ParseObject profile, View v, ViewGroup parent) {

        // A recycled row keeps its previous contents, so every widget below is set again for each
        // profile.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.profile_item, null);
        }

        // Add the profile avatar image (and setup the callback listener).
        final RoundedImageView profileAvatar = (RoundedImageView)v.findViewById(R.id.profile_list_avatar);

        profileAvatar.setBorderColor(
                SherpaApplication.getApp().getProfileTypeColor(profile.getString("profile_type")));

        // With no avatar_small file the default image is set immediately. Otherwise the default
        // image shows until the background download finishes, and the download's image is applied
        // only while the row still shows this profile.
        ParseFile avatarFile = profile.getParseFile("avatar_small");
        profileAvatar.setTag(profile);
        if (avatarFile != null) {
            profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
            avatarFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (profileAvatar.getTag() != profile) {
                        return;
                    }
                    // Null data covers both a failed download and a missing file body, and both
                    // fall back to the default profile image.
                    if (data != null) {
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);

                        // Sets the avatar's minimum size to the full display height and width
                        // taken from the main activity's default display. For example, a 1080x1920
                        // screen gives a minimum of 1080 wide by 1920 high.
                        DisplayMetrics dm = new DisplayMetrics();
                        Display display = SherpaApplication.getApp().getMainActivity().getWindowManager().getDefaultDisplay();
                        display.getMetrics(dm);
                        profileAvatar.setMinimumHeight(dm.heightPixels);
                        profileAvatar.setMinimumWidth(dm.widthPixels);

                        profileAvatar.setImageBitmap(bm);
                    } else {
                        profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
                    }
                }
            });
        } else {
            profileAvatar.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.default_profile_image));
        }

        // Add the profile name.
        TextView nameTextView = (TextView)v.findViewById(R.id.text1);
        nameTextView.setText(profile.getString("username"));

        // Add the skill level icon.
        ImageView skillLevelIcon = (ImageView) v.findViewById(R.id.profile_list_skill_level_icon);
        // Matching is case-insensitive, so "Beginner" and "beginner" select the same icon. A
        // missing or unknown skill level shows a transparent drawable in place of an icon.
        String skillLevel = profile.getString("skill_level");
        if (skillLevel != null) {
            if (profile.getString("skill_level").equalsIgnoreCase("beginner")) {
                skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_beginner));
            } else if (profile.getString("skill_level").equalsIgnoreCase("intermediate")) {
                skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_intermediate));
            } else if (profile.getString("skill_level").equalsIgnoreCase("advanced")) {
                skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_advanced));
            } else if (profile.getString("skill_level").equalsIgnoreCase("expert")) {
                skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_expert));
            } else if (profile.getString("skill_level").equalsIgnoreCase("terrain")) {
                skillLevelIcon.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.skill_level_terrain));
            } else {
                skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } else {
            skillLevelIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Add the rider type abbreviation
        TextView riderTypeAbbr = (TextView)v.findViewById(R.id.profile_list_rider_type_abbr);
        // Rider types map to single letters: skier to S, boarder to B, other to O. A missing rider
        // type shows empty text.
        String riderType = profile.getString("rider_type");
        if (riderType != null) {
            if (profile.getString("rider_type").equalsIgnoreCase("skier")) {
                riderTypeAbbr.setText("S");
            } else if (profile.getString("rider_type").equalsIgnoreCase("boarder")) {
                riderTypeAbbr.setText("B");
            } else if (profile.getString("rider_type").equalsIgnoreCase("other")) {
                riderTypeAbbr.setText("O");
            }
        } else {
            riderTypeAbbr.setText("");
        }

        // Add the follow/unfollow button
        ImageButton followButton = (ImageButton)v.findViewById(R.id.profile_list_follow_button);
        // The profile is stored on the button so the click handler can read it back through the
        // view tag instead of a captured variable.
        followButton.setTag(profile);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User must be logged in to follow anyone.
                if (ParseUser.getCurrentUser() == null) {
                    // A logged-out user gets an alert and no follow action is sent.
                    SherpaFragment.showAlert("Login Required",
                            "Registration/login is required in order to follow other Sherpa users.",
                            "Ok", null, null, null);
                }
                else if (ParseUtility.sharedInstance.canReachServer(true)) {
                    ParseObject profile = (ParseObject)v.getTag();

                    // The order of these checks decides what a click does. A pending request is
                    // cancelled first. Otherwise an existing follow is removed. Otherwise a public
                    // profile is followed directly and a private one gets a follow request.
                    if (DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(profile.getObjectId())) {
                        DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), false);
                    } else if (DataHelper.sharedInstance.isFollowingProfile(profile.getObjectId())) {
                        // Notify the Cloud that we're no longer following that profile.
                        // We don't need a callback.
                        DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), false, false);
                    } else if (profile.getBoolean("privacy") == false) {
                        // Don't do anything if user is already following max profiles.
                        if (DataHelper.sharedInstance.isFollowingMaxedOut()) {
                            // At the follow limit a click on a public profile does nothing and
                            // shows no message.
                            return;
                        }
                        // Notify the Cloud that we're now following that profile.
                        // We don't need a callback.
                        DataHelper.sharedInstance.executeFollowActionForProfileId(profile.getObjectId(), true, false);
                    } else {
                        // Notify the profile owner that we want to follow them.
                        DataHelper.sharedInstance.executeFollowRequestForProfileId(profile.getObjectId(), true);
                    }
                }
            }
        });

        // User must be logged in to follow anyone.
        if (ParseUser.getCurrentUser() == null) {
            // Show the inactive follow button.
            followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_inactive));
            // Logged-out users still see an inactive button, and tapping it shows the login alert.
            followButton.setVisibility(View.VISIBLE);
        }
        // Don't show a follow button for the current user.
        else if (!profile.getObjectId().equalsIgnoreCase(ParseUtility.sharedInstance.getCurrentUserProfileId())) {
            // The button image mirrors the click order: pending, then following, then inactive.
            followButton.setVisibility(View.VISIBLE);

            // Pending follow request
            if (DataHelper.sharedInstance.hasPendingFollowRequestForProfileId(profile.getObjectId())) {
                followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_pending));
            } else if (DataHelper.sharedInstance.isFollowingProfile(profile.getObjectId())) {
                // Follow button active
                followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_active));
            } else {
                // Follow button inactive
                followButton.setImageDrawable(SherpaApplication.getApp().getResources().getDrawable(R.drawable.follow_button_inactive));
            }
        } else {
            // On the user's own profile the button is INVISIBLE, not GONE, so the row keeps the
            // same layout as other rows.
            followButton.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
