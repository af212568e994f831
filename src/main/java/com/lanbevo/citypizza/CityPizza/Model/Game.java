package com.lanbevo.citypizza.CityPizza.Model;

/** A game of the game area: id names it (e.g. COINSPINWHEEL, GAMINGAREA), value is its title. */
public class Game {
    public String id = "";
    public String value = "";
}
