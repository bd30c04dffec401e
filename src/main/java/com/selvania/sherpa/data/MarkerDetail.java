/*
 * Maps one row of the "marker_detail" table; each row belongs to a Marker through the marker
 * foreign column, which is how Marker's eager collection finds it. Setters store values as given,
 * except that the updatedAt setter copies its argument and skips null.
 */
package com.selvania.sherpa.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "marker_detail")
public class MarkerDetail {

    @DatabaseField(generatedId = true)
	int id;
    
    @DatabaseField
    boolean active;

    @DatabaseField
    int detailId;

    @DatabaseField
    String detailObjectId;
    
    @DatabaseField
    Date updatedAt;

    @DatabaseField
    String audioPath;

    /**
     * The details collection in Marker sets no orderColumnName, so readers must sort by this value
     * themselves if order matters.
     */
    @DatabaseField
    int orderId;

    /**
     * Plain int with no bound; callers do any incrementing and save it through a DAO update.
     */
    @DatabaseField
    int timesPlayed;

    @DatabaseField
    String type;

    @DatabaseField
    String name;

    @DatabaseField
    String detail;

    @DatabaseField
    boolean hasPlayedAudio;
    
    /**
     * Foreign column holding the owning Marker's id; auto refresh makes each read also load that
     * Marker, which in turn eagerly loads its own details collection.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Marker marker;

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

    public String getDetailObjectId() {
        return detailObjectId;
    }

    public void setDetailObjectId(String value) {
        this.detailObjectId = value;
    }

    public int getDetailId() {
        return detailId;
    }

    public void setDetailId(int value) {
        this.detailId = value;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String value) {
        this.audioPath = value;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Copies the given Date; null is ignored and the previous value stays.
     */
    public void setUpdatedAt(Date value) {
        if (value != null) {
            this.updatedAt = (Date) value.clone();
        }
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int value) {
        this.orderId = value;
    }

    public int getTimesPlayed() {
        return timesPlayed;
    }

    public void setTimesPlayed(int value) {
        this.timesPlayed = value;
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

    public String getDetail() {
        return detail;
    }

    public void setDetail(String value) {
        this.detail = value;
    }

    public boolean getHasPlayedAudio() {
        return hasPlayedAudio;
    }

    public void setHasPlayedAudio(boolean value) {
        hasPlayedAudio = value;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker value) {
        this.marker = value;
    }
}
