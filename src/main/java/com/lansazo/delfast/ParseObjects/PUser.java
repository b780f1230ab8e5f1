/*
 * Holds a user profile read from a Parse user record: display name, contact fields, city, courier
 * type, rating and task count, location and avatar URL. One of three toObject methods fills it
 * from the backend record, while the long constructor and the setters let other code build or
 * adjust it directly. The backing Parse object is kept for later use but is marked transient, so
 * only the plain fields survive Java serialization.
 */
package com.lansazo.delfast.ParseObjects;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;

public class PUser implements Serializable {
    private String username;
    private String usertel;
    private String usermail;
    private int taskCount;
    private String city;
    private float rating;
    private String objectId;
    /**
     * Raw image bytes, set only through the constructor or setAvatar; every toObject variant
     * resets this to null, leaving avatarUrl as the only source for the image.
     */
    private byte[] avatar;
    private int courierType;
    /**
     * Java serialization skips this field, so a deserialized PUser has null here while all the
     * other fields come back.
     */
    private transient ParseObject parseObject;
    private String avatarUrl;
    private MParseGeoPoint parseGeoPoint;
    private String socialAccountUrl;

    public PUser() {
    }

    /**
     * Builds a profile without a backend read; socialAccountUrl is not a parameter and stays null.
     */
    public PUser(String username, String usertel, String usermail, int taskCount, String city,
          float rating, String objectId, byte[] avatar, int courierType,
          ParseObject parseObject, String avatarUrl, MParseGeoPoint parseGeoPoint) {
        this.username = username;
        this.usertel = usertel;
        this.usermail = usermail;
        this.taskCount = taskCount;
        this.city = city;
        this.rating = rating;
        this.objectId = objectId;
        this.avatar = avatar;
        this.courierType = courierType;
        this.parseObject = parseObject;
        this.avatarUrl = avatarUrl;
        this.parseGeoPoint = parseGeoPoint;
    }

    public void toObject(ParseObject parseObject) {
        this.parseObject = parseObject;
        // The display name comes from userNameMain, while the Parse login field username is what
        // fills usertel; keep this mapping in step across all three toObject methods.
        username = parseObject.getString("userNameMain");
        usertel = parseObject.getString("username");
        usermail = parseObject.getString("email");
        // userRating is a related object whose fields are read without a null check, so it must be
        // present and loaded; the same holds for location and avatar below.
        taskCount = parseObject.getParseObject("userRating").getInt("userTaskCount");
        rating = parseObject.getParseObject("userRating").getNumber("userRating").floatValue();
        socialAccountUrl = parseObject.getString("socialAccount");
        // The location is read twice and cast to ParseGeoPoint; a record without a location stops
        // the method before city and the later fields are set.
        parseGeoPoint = new MParseGeoPoint(((ParseGeoPoint) parseObject.get("location")).getLatitude(),
           ((ParseGeoPoint) parseObject.get("location")).getLongitude());
        city = parseObject.getString("city");
        objectId = parseObject.getObjectId();
        courierType = parseObject.getInt("courierType");
        avatarUrl = parseObject.getParseFile("avatar").getUrl();
        // Cleared so a reused instance never pairs the previous user's image bytes with a new
        // avatarUrl.
        avatar = null;
    }

    /**
     * Same mapping as the ParseObject version; Java picks this overload when the argument's static
     * type is ParseUser, so the two methods must be changed together.
     */
    public void toObject (ParseUser parseUser) {
        parseObject = parseUser;
        username = parseUser.getString("userNameMain");
        usertel = parseUser.getString("username");
        usermail = parseUser.getString("email");
        socialAccountUrl = parseUser.getString("socialAccount");
        parseGeoPoint = new MParseGeoPoint(((ParseGeoPoint) parseUser.get("location")).getLatitude(),
                ((ParseGeoPoint) parseUser.get("location")).getLongitude());
        city = parseUser.getString("city");
        objectId = parseUser.getObjectId();
        courierType = parseUser.getInt("courierType");
        avatarUrl = parseUser.getParseFile("avatar").getUrl();
        taskCount = parseUser.getParseObject("userRating").getInt("userTaskCount");
        rating = parseUser.getParseObject("userRating").getNumber("userRating").floatValue();
        avatar = null;
    }

    /**
     * Leaves out userRating and socialAccount, so it works on records without a rating object;
     * taskCount, rating and socialAccountUrl keep whatever they held before (0 or null on a fresh
     * instance).
     */
    public void toObjectForBalance (ParseUser parseUser) {
        parseObject = parseUser;
        username = parseUser.getString("userNameMain");
        usertel = parseUser.getString("username");
        usermail = parseUser.getString("email");
        parseGeoPoint = new MParseGeoPoint(((ParseGeoPoint) parseUser.get("location")).getLatitude(),
                ((ParseGeoPoint) parseUser.get("location")).getLongitude());
        city = parseUser.getString("city");
        objectId = parseUser.getObjectId();
        courierType = parseUser.getInt("courierType");
        avatarUrl = parseUser.getParseFile("avatar").getUrl();
        avatar = null;
    }

    public String getSocialAccountUrl() {
        return socialAccountUrl;
    }

    public void setSocialAccountUrl(String socialAccountUrl) {
        this.socialAccountUrl = socialAccountUrl;
    }

    /**
     * Returns the same object as getParseGeoPoint.
     */
    public MParseGeoPoint getLocation() {
        return parseGeoPoint;
    }

    public String getUsername() {
        return username;
    }

    public String getUsertel() {
        return usertel;
    }

    public String getUsermail() {
        return usermail;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public String getCity() {
        return city;
    }

    public float getRating() {
        return rating;
    }

    public String getObjectId() {
        return objectId;
    }

    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) { this.avatar = avatar; }

    public int getCourierType() {
        return courierType;
    }

    public ParseObject getParseObject() {
        return parseObject;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsertel(String usertel) {
        this.usertel = usertel;
    }

    public void setUsermail(String usermail) {
        this.usermail = usermail;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setCourierType(int courierType) {
        this.courierType = courierType;
    }

    public void setParseObject(ParseObject parseObject) {
        this.parseObject = parseObject;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public MParseGeoPoint getParseGeoPoint() {
        return parseGeoPoint;
    }

    public void setParseGeoPoint(MParseGeoPoint parseGeoPoint) {
        this.parseGeoPoint = parseGeoPoint;
    }
}
