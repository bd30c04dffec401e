/*
 * Maps one row of the "marker" table and links it into a tree of entities: each Marker points up
 * to its MarkerSet through a foreign column and holds the MarkerDetail rows that point back at it.
 * ORMLite resolves both links when a Marker is read, so one query brings in the set and all its
 * details. Date setters copy their argument and skip null; the other setters store values as
 * given.
 */
package com.selvania.sherpa.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "marker")
public class Marker {

    @DatabaseField(generatedId = true)
	int id;

    @DatabaseField
    boolean active;

    @DatabaseField
    boolean hidden;

    @DatabaseField
    String markerObjectId;

    @DatabaseField
    boolean savedToServer;

    @DatabaseField
    int markerId;

    @DatabaseField
    String type;

    @DatabaseField
    String name;

    @DatabaseField
    String lifeSpan;

    /**
     * Stored as doubles with no range check; any value, including NaN, is written as given.
     */
    @DatabaseField
    double altitude;

    @DatabaseField
    double latitude;

    @DatabaseField
    double longitude;

    @DatabaseField
    int proximityRadius;

    @DatabaseField
    Date startDate;

    @DatabaseField
    Date endDate;

    @DatabaseField
    Date updatedAt;
    
    @DatabaseField
    String triggerMarkerId;
    
    @DatabaseField
    String originatorProfileId;
    
    /**
     * Foreign column holding the MarkerSet's id; with foreignAutoRefresh, ORMLite runs an extra
     * query on each read to fill the whole MarkerSet rather than only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    MarkerSet markerSet;

    /**
     * Filled by ORMLite with the MarkerDetail rows whose marker column holds this Marker's id;
     * eager loading reads them with the Marker, and level 99 lets this collection still load when
     * nested under MarkerSet and Profile collections, which the default level of one would cut
     * off.
     */
    @ForeignCollectionField(eager = true, maxEagerForeignCollectionLevel = 99, columnName = "markerDetails")
    ForeignCollection<MarkerDetail> markerDetails;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    public String getMarkerObjectId() {
        return markerObjectId;
    }

    public void setMarkerObjectId(String value) {
        this.markerObjectId = value;
    }

    public boolean getSavedToServer() {
        return savedToServer;
    }

    public void setSavedToServer(boolean value) {
        this.savedToServer = value;
    }

    public int getMarkerId() {
        return markerId;
    }

    public void setMarkerId(int value) {
        this.markerId = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLifeSpan() {
        return lifeSpan;
    }

    public void setLifeSpan(String value) {
        this.lifeSpan = value;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double value) {
        this.altitude = value;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double value ) {
        this.latitude = value;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        this.longitude = value ;
    }

    public int getProximityRadius() {
        return proximityRadius;
    }

    public void setProximityRadius(int value) {
        this.proximityRadius = value;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Copies the argument so the caller's Date can't alter this entity later; null is ignored, so
     * a start date, once set, can't be cleared here.
     */
    public void setStartDate(Date value) {
        if (value != null) {
            this.startDate = (Date) value.clone();
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date value) {
        if (value != null) {
            this.endDate = (Date) value.clone();
        }
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date value) {
        if (value != null) {
            this.updatedAt = (Date) value.clone();
        }
    }

    /**
     * No setter: ORMLite assigns the collection when the row is read, and adding to or removing
     * from it writes through to the marker_detail table.
     */
    public ForeignCollection<MarkerDetail> getMarkerDetails() {
	    return markerDetails;
	}

    public MarkerSet getMarkerSet() {
	    return markerSet;
	}

    public void setMarkerSet(MarkerSet value) {
		this.markerSet = value;
	}

    public String getTriggerMarkerId() {
        return triggerMarkerId;
    }

    public void setTriggerMarkerId(String value) {
        this.triggerMarkerId = value;
    }

    public String getOriginatorProfileId() {
        return originatorProfileId;
    }

    public void setOriginatorProfileId(String value) {
        this.originatorProfileId = value;
    }
}
