package com.lanbevo.citypizza.CityPizza.Core;

import java.io.Serializable;

/** A module that a location turns on (code, e.g. CASHBACK); CityGram.getModulo asks for it. */
public class Modulo implements Serializable {
    public String id = "";
    public String code = "";
}
