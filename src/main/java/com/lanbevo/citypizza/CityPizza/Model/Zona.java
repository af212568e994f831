package com.lanbevo.citypizza.CityPizza.Model;

import java.io.Serializable;

/** The delivery zone of an address, with its fee and the order's minimum there. */
public class Zona implements Serializable {
    public String id = "";
    public String nome = "";
    public double extra = 0;
    public double ImportoMinZona = 0;
}
