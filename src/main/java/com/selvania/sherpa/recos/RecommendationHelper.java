/*
 * Answers lookups against a trail table held as a list of HashMaps keyed by column names such as
 * "trail_id", "trail_name", "terrain_level" and "tag_1" to "tag_5". The constructor publishes the
 * instance as sharedInstance, so the most recently constructed helper is the shared one.
 * setTrailMatrix must run before any lookup, because the lookups iterate the list directly. Rows
 * are matched on trail_id without regard to case, and the first matching row wins. The icon lookup
 * maps a row's terrain level and a size to a drawable name, then resolves that name to a resource
 * id at runtime.
 */
package com.selvania.sherpa.recos;

import android.content.Context;
import android.text.TextUtils;

import com.selvania.sherpa.SherpaApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendationHelper {

    /**
     * Overwritten by every constructor call.
     */
    public static RecommendationHelper sharedInstance = null;
    private Context theContext = null;
    private List<HashMap> trailMatrix = null;

    public RecommendationHelper(Context context) {

        sharedInstance = this;
        theContext = context;
    }

    public void setTrailMatrix(List<HashMap> value) {
        trailMatrix = value;
    }

    public List<HashMap> getTrailMatrix() {
        return trailMatrix;
    }

    /**
     * Joins the non-empty tags in order 1 to 5. For example, "Rocky", "", "Flowy", "", "" gives
     * "Rocky, Flowy". All five keys must be present, because toString is called on each value
     * before the emptiness check.
     */
    public String getFeatureList(HashMap trailData) {

        String tag1 = trailData.get("tag_1").toString();
        String tag2 = trailData.get("tag_2").toString();
        String tag3 = trailData.get("tag_3").toString();
        String tag4 = trailData.get("tag_4").toString();
        String tag5 = trailData.get("tag_5").toString();

        ArrayList<String> featuresArray = new ArrayList<String>();

        if (tag1 != null && !tag1.equalsIgnoreCase("")) {
            featuresArray.add(tag1);
        }

        if (tag2 != null && !tag2.equalsIgnoreCase("")) {
            featuresArray.add(tag2);
        }

        if (tag3 != null && !tag3.equalsIgnoreCase("")) {
            featuresArray.add(tag3);
        }

        if (tag4 != null && !tag4.equalsIgnoreCase("")) {
            featuresArray.add(tag4);
        }

        if (tag5 != null && !tag5.equalsIgnoreCase("")) {
            featuresArray.add(tag5);
        }

        String featureList = TextUtils.join(", ", featuresArray);
        return featureList;
    }

    /**
     * Returns null when no row matches; the match ignores case.
     */
    public HashMap getTrailData(String trailId) {
        HashMap trailData = null;

        // Linear scan over every row, stopping at the first match.
        for (int i = 0; i < trailMatrix.size(); i++) {
            HashMap rowData = trailMatrix.get(i);
            String rowTrailId = rowData.get("trail_id").toString();

            if (rowTrailId.equalsIgnoreCase(trailId)) {
                trailData = rowData;
                break;
            }
        }

        return trailData;
    }

    public String getTrailName(String trailId) {
        // Returns "" when no row matches.
        String trailName = "";

        for (int i = 0; i < trailMatrix.size(); i++) {
            HashMap trailData = trailMatrix.get(i);
            String rowTrailId = trailData.get("trail_id").toString();

            if (rowTrailId.equalsIgnoreCase(trailId)) {
                trailName = trailData.get("trail_name").toString();
                break;
            }
        }

        return trailName;
    }

    public int getIconResourceId(String trailId, String iconSize) {

        String terrainLevel = "";
        String iconFileName = "";

        for (int i = 0; i < trailMatrix.size(); i++) {

            HashMap trailData = trailMatrix.get(i);
            // Unlike the other lookups, this one skips null rows.
            if(trailData != null){

                String rowTrailId = trailData.get("trail_id").toString();

                if (rowTrailId.equalsIgnoreCase(trailId)) {
                    terrainLevel = trailData.get("terrain_level").toString();
                    break;
                }
            }
        }

        // Terrain levels are compared without regard to case. Any size other than "large" picks
        // the small icon. For example, "Double Black" with "Large" gives
        // "double_black_trail_icon_large", and "blue" with "medium" gives "blue_trail_icon_small".
        if(terrainLevel.equalsIgnoreCase("green")) {

            if(iconSize.equalsIgnoreCase("large")) {
                iconFileName = "green_trail_icon_large";
            } else {
                iconFileName = "green_trail_icon_small";
            }

        } else if(terrainLevel.equalsIgnoreCase("blue")) {

            if(iconSize.equalsIgnoreCase("large")) {
                iconFileName = "blue_trail_icon_large";
            } else {
                iconFileName = "blue_trail_icon_small";
            }

        } else if(terrainLevel.equalsIgnoreCase("black")) {

            if(iconSize.equalsIgnoreCase("large")) {
                iconFileName = "black_trail_icon_large";
            } else {
                iconFileName = "black_trail_icon_small";
            }

        } else if(terrainLevel.equalsIgnoreCase("double black")) {

            if(iconSize.equalsIgnoreCase("large")) {
                iconFileName = "double_black_trail_icon_large";
            } else {
                iconFileName = "double_black_trail_icon_small";
            }

        } else if(terrainLevel.equalsIgnoreCase("extreme")) {

            if(iconSize.equalsIgnoreCase("large")) {
                iconFileName = "extreme_trail_icon_large";
            } else {
                iconFileName = "extreme_trail_icon_small";
            }
        }

        // An unmatched trail or terrain level leaves the name empty, and getIdentifier then
        // returns 0.
        return SherpaApplication.getApp().getResources().getIdentifier(iconFileName, "drawable", SherpaApplication.getApp().getPackageName());
    }
}
