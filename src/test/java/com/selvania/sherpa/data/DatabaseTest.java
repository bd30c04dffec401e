/*
 * Checks how the ORMLite helper creates and upgrades the local store. reopen releases the shared
 * helper and then either deletes sherpa.db or edits it with raw SQL and marks it version 2, so the
 * next OpenHelperManager.getHelper has to create or upgrade the file. The first test also writes a
 * config file from the six entity classes and compares it with the app's raw config resource.
 */
package com.selvania.sherpa.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.selvania.sherpa.UserHost;
import com.selvania.sherpa.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J11: the local database, created from res/raw/ormlite_config.txt and upgraded from version 2. */
public class DatabaseTest extends UserHost {
	/**
	 * Robolectric's application, whose database path and resources both tests use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A fresh install creates every table from the raw config, which matches the entity classes. */
	@Test
	public void createdFromRawConfig() throws Exception {
		// Passing null deletes the file, so the helper that follows creates every table afresh.
		File db = reopen(null);
		DataHelper helper = OpenHelperManager.getHelper(app, DataHelper.class);
		assertTrue(db.exists());
		// countOf on a table that doesn't exist would fail, so a zero sum shows all six tables
		// exist and are empty.
		assertEquals(0, helper.getProfileDao().countOf() + helper.getMarkerDao().countOf() + helper.getAlertDao().countOf()
				+ helper.getItemInteractionDao().countOf() + helper.getMarkerSetDao().countOf() + helper.getMarkerDetailDao().countOf());
		ByteArrayOutputStream generated = new ByteArrayOutputStream();
		OrmLiteConfigUtil.writeConfigFile(generated, new Class<?>[] {Alert.class, ItemInteraction.class, Marker.class, MarkerDetail.class, MarkerSet.class, Profile.class});
		// The "\\A" delimiter makes next() return the whole resource as one token.
		String raw = new Scanner(app.getResources().openRawResource(R.raw.ormlite_config)).useDelimiter("\\A").next();
		// The "# generated on" lines carry the generation time, so they are blanked before
		// comparing.
		assertEquals(generated.toString("UTF-8").replaceAll("# generated on .*", ""), raw.replaceAll("# generated on .*", ""));
	}

	/** A version 2 store keeps its markers and gains the trigger and originator columns. */
	@Test
	public void upgradedFromVersion2() throws Exception {
		// Dropping the two columns and adding a marker with only id and name gives the layout an
		// old store would have.
		reopen("ALTER TABLE marker DROP COLUMN triggerMarkerId;ALTER TABLE marker DROP COLUMN originatorProfileId;"
				+ "INSERT INTO marker (markerObjectId, name) VALUES ('old', 'Old Audible')");
		DataHelper helper = OpenHelperManager.getHelper(app, DataHelper.class);
		assertTrue(helper.getDatabaseUpgraded());
		Marker old = helper.getMarker("old");
		assertEquals("Old Audible", old.getName());
		old.setTriggerMarkerId("T1");
		old.setOriginatorProfileId("P1");
		helper.getMarkerDao().update(old);
		// Clearing the object cache makes the next getMarker read the row back from the database,
		// not reuse the updated object.
		helper.getMarkerDao().clearObjectCache();
		assertEquals("T1", helper.getMarker("old").getTriggerMarkerId());
		assertEquals("P1", helper.getMarker("old").getOriginatorProfileId());
	}

	/** Closes the app's helper; then deletes the store (sql null) or runs sql on it as version 2. */
	private File reopen(String sql) {
		// Releasing first means the next getHelper builds a new helper that opens the edited or
		// missing file.
		OpenHelperManager.releaseHelper();
		File db = app.getDatabasePath("sherpa.db");
		if (sql == null) {
			app.deleteDatabase("sherpa.db");
		} else {
			SQLiteDatabase store = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			// Statements are split on ";", so none may contain a semicolon inside a literal.
			for (String statement : sql.split(";")) {
				store.execSQL(statement);
			}
			// A stored version of 2 makes the helper see an older store and run its upgrade path.
			store.setVersion(2);
			store.close();
		}
		return db;
	}
}
