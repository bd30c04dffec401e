/*
 * Maps one row of the "profile" table and is the root of the loaded tree: its eager markerSets
 * collection pulls in MarkerSets, which pull in Markers and their details. It also refers to its
 * own table: the profile foreign column points at another Profile, and followingProfiles gathers
 * the Profiles whose profile column points back at this one. Date setters copy their argument and
 * skip null; every other setter stores the value as given.
 */
package com.selvania.sherpa.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "profile")
public class Profile {

    @DatabaseField(generatedId = true)
	int id;

    @DatabaseField
    String profileObjectId;

    @DatabaseField
    String profileType;

    @DatabaseField
    boolean active;

    @DatabaseField
    boolean adult;

    @DatabaseField
    String avatarLarge;

    @DatabaseField
    String avatarSmall;

    @DatabaseField
    String chime;

    @DatabaseField
    String chimeText;

    /**
     * followersCount and followingCount are plain stored numbers, not derived from
     * followingProfiles, so changing that collection leaves them as they were.
     */
    @DatabaseField
    int followersCount;
    
    @DatabaseField
    int followingCount;

    @DatabaseField
    String homeTown;

    @DatabaseField
    String name;

    @DatabaseField
    boolean privacy;

    @DatabaseField
    String riderType;

    @DatabaseField
    String skillLevel;

    @DatabaseField
    String tags;

    @DatabaseField
    Date contentUpdatedAt;
    
    @DatabaseField
    Date updatedAt;

    @DatabaseField
    String userName;

    /**
     * Self-referencing foreign column; auto refresh loads the referenced Profile on read, and
     * because that Profile has the same field, how far the chain of lookups goes is set by
     * ORMLite's foreign refresh level, not by this class.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Profile profile;

    @ForeignCollectionField(eager = true, maxEagerForeignCollectionLevel = 99, columnName = "markerSets")
    ForeignCollection<MarkerSet> markerSets;

    /**
     * Collects the Profiles whose profile column holds this row's id; with eager loading at level
     * 99, each of those loads its own followingProfiles too, so a deep follow chain is read in
     * full with the parent.
     */
    @ForeignCollectionField(eager = true, maxEagerForeignCollectionLevel = 99, columnName = "followingProfiles")
    ForeignCollection<Profile> followingProfiles;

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

    public boolean getAdult() {
        return adult;
    }

    public void setAdult(boolean value) {
        this.adult = value;
    }

    public String getAvatarLarge() {
        return avatarLarge;
    }

    public void setAvatarLarge(String value) {
        this.avatarLarge = value;
    }

    public String getAvatarSmall() {
        return avatarSmall;
    }

    public void setAvatarSmall(String value) {
        this.avatarSmall = value;
    }

    public String getChime() {
        return chime;
    }

    public void setChime(String value) {
        this.chime = value;
    }

    public String getChimeText() {
        return chimeText;
    }

    public void setChimeText(String value) {
        this.chimeText = value;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int value) {
        this.followersCount = value;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int value) {
        this.followingCount = value;
    }

    public String getHomeTown() {
        return homeTown;
    }

    public void setHomeTown(String value) {
        this.homeTown = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean getPrivacy() {
        return privacy;
    }

    public void setPrivacy(boolean value) {
        this.privacy = value;
    }

    public String getProfileObjectId() {
        return profileObjectId;
    }

    public void setProfileObjectId(String value) {
        this.profileObjectId = value;
    }

    public String getRiderType() {
        return riderType;
    }

    public void setRiderType(String value) {
        this.riderType = value;
    }

    public String getSkillLevel() {
        return skillLevel;
    }

    public void setSkillLevel(String value) {
        this.skillLevel = value;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String value) {
        this.tags = value;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The updatedAt and contentUpdatedAt setters copy their argument and ignore null, so neither
     * date can be reset to null through them; the getters return the stored instance itself.
     */
    public void setContentUpdatedAt(Date value) {
        if (value != null) {
            this.contentUpdatedAt = (Date) value.clone();
        }
    }

    public Date getContentUpdatedAt() {
        return contentUpdatedAt;
    }

    public void setUpdatedAt(Date value) {
        if (value != null) {
            this.updatedAt = (Date) value.clone();
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String value) {
        this.profileType = value;
    }

    /**
     * Returns the live collection ORMLite assigned; with eager loading its contents are already
     * read, and adding to it inserts the MarkerSet into the database.
     */
    public ForeignCollection<MarkerSet> getMarkerSets() {
		return markerSets;
	}

    public ForeignCollection<Profile> getFollowingProfiles() {
        return followingProfiles;
    }

    /**
     * Replaces the reference ORMLite assigned on read; markerSets has no matching setter.
     */
    public void setFollowingProfiles(ForeignCollection<Profile> value) {
        this.followingProfiles = value;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile value) {
        this.profile = value;
    }
}
