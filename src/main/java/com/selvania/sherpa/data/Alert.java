/*
 * Maps one row of the ORMLite "alert" table to a plain bean: each annotated field becomes a column
 * named after the field, and DAOs read and write those fields through reflection.
 */
package com.selvania.sherpa.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "alert")
public class Alert {

    /**
     * Primary key the database assigns when the row is created; until then it holds 0.
     */
    @DatabaseField(generatedId = true)
	int id;

    @DatabaseField
    int alertId;

    @DatabaseField
    String alertObjectId;

    @DatabaseField
    String content;

    @DatabaseField
    String delivery;

    @DatabaseField
    String type;

    @DatabaseField
    Date startDate;

    @DatabaseField
    Date endDate;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int value) {
        this.alertId = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String value) {
        this.delivery = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getAlertObjectId() {
        return alertObjectId;
    }

    public void setAlertObjectId(String value) {
        this.alertObjectId = value;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores a copy, so later changes to the caller's Date don't reach this entity; a null
     * argument is ignored and the previous start date stays in place.
     */
    public void setStartDate(Date value) {
        if (value != null) {
            this.startDate = (Date) value.clone();
        }
    }

    /**
     * Returns the stored Date itself, not a copy, so changing the result changes the entity.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date value) {
        if (value != null) {
            this.endDate = (Date) value.clone();
        }
    }
}
