package com.lanbevo.citypizza.CityPizza.Model;

/** An extra of a category; this flavour has none (Custom.getDataExtra). */
public class Extra {
}
