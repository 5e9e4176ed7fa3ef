/*
 * Serializable holder for three things: a list of string maps, a current index into that list, and
 * a separate attribute map that populateFromJson fills from a JSON object's top-level keys.
 */
package com.pelteno.insider.model;

import com.pelteno.insider.Insider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ResultCache implements Serializable {

    private ArrayList<HashMap<String, String>> entries = new ArrayList<>();
    /**
     * Starts at 0; nothing here checks it against the size of entries.
     */
    private int index = 0;
    private HashMap<String, String> attributes = new HashMap<>();

    public ResultCache(ArrayList<HashMap<String, String>> entries) {
        this.entries = entries;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEntries(ArrayList<HashMap<String, String>> entries) {
        this.entries = entries;
    }

    /**
     * Adds to the existing attributes and overwrites any key already present. If reading a value
     * throws, the exception is logged, the loop stops, and keys copied before it stay.
     */
    public void populateFromJson(JSONObject object) {
        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                this.attributes.put(key,
                        object.getString(key));
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public int getIndex() {
        return index;
    }

    public ArrayList<HashMap<String, String>> getEntries() {
        return entries;
    }
}
