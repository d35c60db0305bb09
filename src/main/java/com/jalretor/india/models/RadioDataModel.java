package com.jalretor.india.models;

import org.json.JSONArray;

/** One row of the home list: a category's id, name and channel list. */
public class RadioDataModel {
    private Integer catId;
    private String catName;
    private JSONArray catList;

    /**
     * catId is boxed, so it stays null until set; unboxing an unset id throws
     * NullPointerException.
     */
    public Integer getCatId() {
        return catId;
    }

    public void setCatId(Integer catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    /**
     * This is the stored array itself, so changes made through it reach the model.
     */
    public JSONArray getCatList() {
        return catList;
    }

    public void setCatList(JSONArray catList) {
        this.catList = catList;
    }
}
