/*
 * Holds a float count and a string id, both set in the constructor and only read afterwards
 * through getters.
 */
package com.lansazo.delfast.utils;

public class MpayData {
    private float count;
    private String id;

    public MpayData(float value, String valId) {
        this.count = value;
        this.id = valId;
    }

    public float getCount(){
        return this.count;
    }

    public String getId(){ return this.id; }
}
