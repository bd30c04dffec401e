package com.selvania.sherpa.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    
	// list your classes with database fields in classes[]
    private static final Class<?>[] classes = new Class[] {
        Alert.class,
        ItemInteraction.class,
        Marker.class,
        MarkerDetail.class,
        MarkerSet.class,
        Profile.class
    };
    
    // run this object to write the 'raw' config file
    public static void main(String[] args) throws Exception {
    	File raw = new File("src/main/res/raw/ormlite_config.txt");
        // Rerun after any field or table change in the classes above, or the raw config read at
        // runtime no longer matches the entities.
        writeConfigFile(raw, classes);
    }
}
