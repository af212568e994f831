package com.lanbevo.citypizza.CityPizza.Model;

/**
 * A row of the account's profile: an icon and a value (HTML), in color where set; an admin's
 * location row (type LOCALEADMIN) has the location's name and its id in extraData.
 */
public class UserDetail {
    public String type = "";
    public int icon;
    public String value = "";
    public String color;
    public String extraData = "";
    public String nome = "";
}
