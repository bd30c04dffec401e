/*
 * Shows one trail's details, looked up by the id passed to newInstance. onCreateView reads the id
 * from the fragment arguments and fetches the trail's map from the application's reco helper. It
 * fills the name, description, lift, terrain icon and feature list from that map. The trail photo
 * is downloaded in the background and set when it arrives. If no data exists for the id, the
 * layout is returned unfilled.
 */
package com.selvania.sherpa.recos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;

public class TrailDetailFragment extends SherpaFragment {

    /**
     * Read from the arguments in onCreateView, so it only holds a value after that runs.
     */
    private String trailId;

    private TextView trailNameLabel;
    private ImageView trailImage;
    private ImageView terrainIcon;
    private TextView trailDescriptionLabel;
    private TextView liftNameLabel;
    private TextView featuresLabel;

    /**
     * The id is kept in the arguments, so a fragment recreated by the system shows the same trail.
     */
    public static SherlockFragment newInstance(String trailId) {
        TrailDetailFragment fragment = new TrailDetailFragment();
        Bundle args = new Bundle();
        args.putString("trailId", trailId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_trail_detail, container, false);
        trailId = getArguments().getString("trailId");

        trailNameLabel = (TextView) rootView.findViewById(R.id.trail_name);
        trailImage = (ImageView) rootView.findViewById(R.id.trail_image);
        terrainIcon = (ImageView) rootView.findViewById(R.id.terrain_icon);
        trailDescriptionLabel = (TextView) rootView.findViewById(R.id.trail_description);
        liftNameLabel = (TextView) rootView.findViewById(R.id.lift_name);
        featuresLabel = (TextView) rootView.findViewById(R.id.trail_features);

        try {
            // Each field below reads a key from this map with toString(). A missing key therefore
            // throws, and the catch at the end stops the filling, leaving the earlier fields set.
            HashMap trailData = SherpaApplication.getApp().getRecoHelper().getTrailData(trailId);
            if (trailData != null) {
                trailNameLabel.setText(trailData.get("trail_name").toString() + " Detail");
                SherpaApplication.getApp().trackCurrentScreen(trailData.get("trail_name").toString() + " Detail Screen");

                String imageUrl = (String) trailData.get("image_url");
                // A null or empty URL hides the image view with GONE, so it takes no space in the
                // layout.
                if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The download is asynchronous, so the view is returned before the photo
                    // arrives; onSuccess decodes the bytes into a bitmap at that point. A failed
                    // download is ignored, and the image view keeps what the layout gave it.
                    client.get(imageUrl, null, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                            // create bitmap from raw data
                            Bitmap image = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                            trailImage.setImageBitmap(image);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responsebody, Throwable error) {
                        }
                    });
                }
                else {
                    trailImage.setVisibility(View.GONE);
                }

                // "large" selects the big variant of the trail's terrain icon. The id is turned
                // into a drawable with the application context.
                int resId = SherpaApplication.getApp().getRecoHelper().getIconResourceId(trailId, "large");
                terrainIcon.setImageDrawable(ContextCompat.getDrawable(SherpaApplication.getApp(), resId));

                trailDescriptionLabel.setText(trailData.get("description").toString());
                liftNameLabel.setText(trailData.get("lift_name").toString());
                // The helper builds the feature text from the whole trail map rather than from one
                // key.
                featuresLabel.setText(SherpaApplication.getApp().getRecoHelper().getFeatureList(trailData));
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }

        return rootView;
    }
}
