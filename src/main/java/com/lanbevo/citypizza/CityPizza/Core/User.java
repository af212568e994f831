/*
 * Holds the signed-in user's profile, with every field defaulting to an empty string or zero.
 * initData overwrites the identity fields, resets codiceConvenzione and sets the delivery point;
 * registrati hands this object to CityGram.registraUtente.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.content.Context;

import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;

public class User {

    public PuntoConsegna puntoConsegna;


    public String id = "";
    public String email = "";
    public String nome = "";
    public String cognome = "";
    public String phone = "";
    public String token = "";
    public String role = "";
    public String address = "";
    public String idLocali = "";

    // SE CI SONO CREDITI
    public float coins = 0;
    public double credito = 0;

    public String datanascita = "";

    public String codiceConvenzione = "";

    /**
     * Leaves idLocali, coins and credito untouched, so they keep any values set elsewhere.
     */
    public void initData(String ID, String NOME, String EMAIL, String TOKEN, String ROLE, String PHONE, String COGNOME, String ADDRESS, String IDPUNTOCONSEGNA, String PUNTOCONSEGNA, String DATANASCITA) {

        this.id = ID;
        this.nome = NOME;
        this.email = EMAIL;
        this.token = TOKEN;
        this.role = ROLE;
        this.phone = PHONE;
        this.cognome = COGNOME;
        this.address = ADDRESS;

        codiceConvenzione = "";
        this.datanascita = DATANASCITA;
        PuntoConsegna pCons=null;

        // IDPUNTOCONSEGNA must not be null, since equals is called on it. An empty id yields a
        // blank PuntoConsegna instead of null, so puntoConsegna is never null after this method
        // returns.
        if (!IDPUNTOCONSEGNA.equals("")) {
            pCons=new PuntoConsegna();
            pCons.id = IDPUNTOCONSEGNA;
            pCons.nome = PUNTOCONSEGNA;
            this.puntoConsegna = pCons;
        } else {
            this.puntoConsegna = new PuntoConsegna();
        }
    }


    /**
     * Passes this user together with the given token and context to CityGram for registration.
     */
    public void registrati(String TOKEN,Context con){
        CityGram cityGram = new CityGram();
        cityGram.registraUtente(this,TOKEN,con);
    }

}
