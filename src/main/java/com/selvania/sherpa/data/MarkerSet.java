/*
 * Maps one row of the "marker_set" table, which sits between a Profile above it, linked by a
 * foreign column, and the Markers below it, held in an eager foreign collection that ORMLite fills
 * on read.
 */
package com.selvania.sherpa.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "marker_set")
public class MarkerSet {

    @DatabaseField(generatedId = true)
	int id;

    @DatabaseField
    String setObjectId;

    @DatabaseField
    int setId;

    @DatabaseField
    String name;

    @DatabaseField
    String type;

    @DatabaseField
    Date updatedAt;

    /**
     * Auto refresh loads the whole owning Profile on each read, not only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Profile profile;

    /**
     * Holds the Markers whose markerSet column is this set's id; it has no setter because ORMLite
     * assigns it while reading the row.
     */
    @ForeignCollectionField(eager = true, maxEagerForeignCollectionLevel = 99, columnName = "markers")
    ForeignCollection<Marker> markers;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getSetObjectId() {
        return setObjectId;
    }

    public void setSetObjectId(String value) {
        this.setObjectId = value;
    }

    public int getSetId() {
        return setId;
    }

    public void setSetId(int value) {
        this.setId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Copies the Date and skips null, so the previous timestamp survives a call with null.
     */
    public void setUpdatedAt(Date value) {
        if (value != null) {
            this.updatedAt = (Date) value.clone();
        }
    }

    public ForeignCollection<Marker> getMarkers() {
		return markers;
	}

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile value) {
        this.profile = value;
    }
}
