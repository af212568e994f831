package com.lanbevo.citypizza.CityPizza.Model;

import java.io.Serializable;

/** A delivery point of the location, with its fee and the order's minimum there. */
public class PuntoConsegna implements Serializable {
    public String id = "";
    public String nome = "";
    public double prezzo = 0;
    public double importoMinimo = 0;
}
