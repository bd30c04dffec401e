/*
 * Maps one row of the ORMLite "item_interaction" table; every field is a column, and all setters
 * store their argument unchanged, with no null checks or copying.
 */
package com.selvania.sherpa.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "item_interaction")
public class ItemInteraction {

    /**
     * Primary key the database assigns when the row is created; it stays 0 before that.
     */
    @DatabaseField(generatedId = true)
	int id;
    
    /**
     * Held as text, unlike the int detailId column of MarkerDetail, so comparing the two needs a
     * conversion.
     */
    @DatabaseField
    String detailId;

    @DatabaseField
    String itemCode;

    @DatabaseField
    String itemId;

    @DatabaseField
    String itemName;

    @DatabaseField
    String itemText;

    @DatabaseField
    String itemType;

    @DatabaseField
    String itemTypeName;

    /**
     * Stored as a raw long with no unit conversion; the accessors are named getTimestamp and
     * setTimestamp, but the column keeps the field's name, timeStamp, which matters when writing
     * queries by column name.
     */
    @DatabaseField
    long timeStamp;

    @DatabaseField
    String type;

    @DatabaseField
    String audioPath;
    
    /**
     * Plain text column, not a foreign field, so ORMLite neither loads nor checks any Profile for
     * it.
     */
    @DatabaseField
    String profileObjectId;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String value) {
        this.detailId = value;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String value) {
        this.itemCode = value;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String value) {
        this.itemId = value;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String value) {
        this.itemName = value;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String value) {
        this.itemText = value;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String value) {
        this.itemType = value;
    }

    public long getTimestamp() {
        return timeStamp;
    }

    public void setTimestamp(long value) {
        this.timeStamp = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public void setItemTypeName(String value) {
        this.itemTypeName = value;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String value) {
        this.audioPath = value;
    }

    public String getProfileObjectId() {
        return profileObjectId;
    }

    public void setProfileObjectId(String value) {
        this.profileObjectId = value;
    }
}
