package com.lanbevo.citypizza.CityPizza.Model;

/** A game of the game area: id names it (SPINWHEEL or MISSION), value is its cover image's address. */
public class Game {
    public String id = "";
    public String value = "";
}
