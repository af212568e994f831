package com.lanbevo.citypizza.CityPizza.Model;

/** A language of the location: its name, and its sigla, the IDLang of the service's requests. */
public class Lingua {
    public String nome = "";
    public String sigla = "";
}
