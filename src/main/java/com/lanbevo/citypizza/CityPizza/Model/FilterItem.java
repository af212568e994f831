package com.lanbevo.citypizza.CityPizza.Model;

/** A tag that the marketplace's list of locations is filtered by. */
public class FilterItem {
    public String id = "";
    public String nome = "";
}
