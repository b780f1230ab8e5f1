/*
 * Turns a Parse delivery task record into a plain object for display: addresses, description,
 * delivery window, price, status flags, the assigned courier and the list of requesters. toObject
 * copies the stored fields and then derives three values from them: a shortened name, a digit-only
 * form of the object id, and the distance from the device's current location. The distance depends
 * on LocationService having a position at the moment of the call. It is a snapshot and is not
 * recomputed when the location changes.
 */
package com.lansazo.delfast.ParseObjects;

import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.utils.DistanceCalculation;
import com.lansazo.delfast.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Task implements Serializable {
    private int taskId;
    private String from;
    private String adrOne;
    private String adrTwo;
    private String dest;
    private String what;
    private DeliveryDate when;
    private String aditional;
    private int price;
    private int rating;
    private float debt;
    private String taskStatus;
    private int viewed;
    private ParseUser createdBy;
    private Date createdAt;
    private String createdAts;
    private Date updatedAt;
    private String objectId;
    private String taskNameTruncate;
    private String objectIds;
    private boolean isPayed;
    private boolean archive;
    private ParseUser courier;
    private List<String> whoRequest;
    private float distance;
    private ParseGeoPoint geoStart;

    private ParseObject parseObject;

    /**
     * Both bounds start as null, so getWhen() returns a non-null window even before toObject runs.
     */
    public Task() {
        when = new DeliveryDate();
    }

    public void toObject(ParseObject parseObject) {
        this.parseObject = parseObject;
        what = parseObject.getString("whatNeedDelivery");
        from = parseObject.getString("startAddress");
        dest = parseObject.getString("endAddress");
        adrOne = parseObject.getString("adrOne");
        adrTwo = parseObject.getString("adrTwo");
        aditional = parseObject.getString("aditionalInfo");
        price = parseObject.getInt("price");
        // Creates a fresh DeliveryDate on each call, so refilling a reused task does not alter a
        // window object handed out earlier by getWhen().
        when = new DeliveryDate();
        when.setDeliveryDateBegin(parseObject.getDate("deliveryBegin"));
        when.setDeliveryDateEnd(parseObject.getDate("deliveryEnd"));
        geoStart = parseObject.getParseGeoPoint("geoStart");
        rating = parseObject.getInt("rating");
        // debt goes to floatValue without a check, so the record must contain it.
        debt = parseObject.getNumber("debt").floatValue();
        taskStatus = parseObject.getString("taskStatus");
        viewed = parseObject.getInt("viewedCount");
        taskId = parseObject.getInt("taskId");
        archive = parseObject.getBoolean("archive");
        createdBy = parseObject.getParseUser("createdBy");
        createdAt = parseObject.getCreatedAt();
        // Reads through getParseObject(), which works only because this.parseObject was assigned
        // at the top of the method; keep that order.
        updatedAt = getParseObject().getUpdatedAt();
        isPayed = parseObject.getBoolean("isPayed");
        objectId = parseObject.getObjectId();
        courier = parseObject.getParseUser("courier");
        // Unchecked cast of the whoTake array; Parse returns null when the field is absent, and
        // setWhoRequest handles that by creating a list.
        whoRequest = (List<String>) parseObject.get("whoTake");
        // whatNeedDelivery must be present. For example, "Birthday cake box" (17 chars) becomes
        // "Birthday cak..", while a name of exactly 12 chars is kept whole.
        if (what.length() > 12)
            taskNameTruncate = what.substring(0, Math.min(what.length(), 12)) + "..";
        else
            taskNameTruncate = what;

        setCreatedAts(Utils.timeFormatter(createdAt));
        // numeric form of the object id: char codes concatenated
        objectIds = "";
        // Each char is appended as its decimal code, so "Ab1" gives "65" + "98" + "49" = "659849";
        // an ASCII letter or digit adds two or three digits.
        for (int i = 0; i < objectId.length(); i++) {
            objectIds += Integer.toString(objectId.charAt(i));
        }

        // distance in kilometres from the current location, -1 when unknown
        if (geoStart != null && LocationService.getCurrentLocation() != null) {
            // The distance result is divided by 1000 and then rounded through Utils.round with 2
            // as its precision argument; for example, a result of 1534.7 becomes 1.5347 before
            // rounding.
            distance = Utils.round((float) DistanceCalculation.distance(
                    new LatLng(geoStart.getLatitude(), geoStart.getLongitude()),
                    LocationService.getCurrentLocation()) / 1000, 2);
        } else
            distance = -1;
    }

    public boolean isArchived() {
        return archive;
    }

    public void setArchive(boolean archive) { this.archive = archive; }

    public ParseGeoPoint getGeoStart() {
        return geoStart;
    }

    public void setGeoStart(ParseGeoPoint geoStart) {
        this.geoStart = geoStart;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getFrom() {
        return from;
    }

    public String getDest() {
        return dest;
    }

    public String getWhat() {
        return what;
    }

    public DeliveryDate getWhen() {
        return when;
    }

    public String getAditional() {
        return aditional;
    }

    public int getPrice() {
        return price;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public void setWhat(String what) {
        this.what = what;
    }

    public void setWhen(DeliveryDate when) {
        this.when = when;
    }

    public void setAditional(String aditional) {
        this.aditional = aditional;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public float getDebt() {
        return debt;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public int getViewed() {
        return viewed;
    }

    public ParseUser getCreatedBy() {
        return createdBy;
    }

    public String getAdrOne() {
        return adrOne;
    }

    public String getAdrTwo() {
        return adrTwo;
    }

    public void setAdrOne(String adrOne) {
        this.adrOne = adrOne;
    }

    public void setAdrTwo(String adrTwo) {
        this.adrTwo = adrTwo;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreatedAts() {
        return createdAts;
    }

    public void setCreatedAts(String createdAts) {
        this.createdAts = createdAts;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTaskNameTruncated() {
        return taskNameTruncate;
    }

    public String getObjectIds() {
        return objectIds;
    }

    public ParseUser getCourier() {
        return courier;
    }

    public ParseObject getParseObject() {
        return parseObject;
    }

    public boolean isPayed() {
        return isPayed;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setIsPayed(boolean payed) {
        isPayed = payed;
    }

    public List<String> getWhoRequest() {
        return whoRequest;
    }

    /**
     * Appends one string to whoRequest, creating the list if toObject found no whoTake array or
     * never ran; the new entry is not written back to the Parse object.
     */
    public void setWhoRequest(String s) {
        if (whoRequest == null)
            whoRequest = new ArrayList<>();
        whoRequest.add(s);
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
