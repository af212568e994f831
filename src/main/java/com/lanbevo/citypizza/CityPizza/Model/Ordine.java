/*
 * Holds a cart or a past order and turns it into counts, totals and a server request. The lines in
 * pietanze drive every calculation: quantity, price and the request skip lines whose feb is "C" or
 * "U", while getNumFoodPietanze counts only "F" lines. calcolaPrice combines item totals with the
 * coupon, the logged user's credit, the payment extra and a delivery fee. loadData rebuilds an
 * order from a history entry, and inviaOra posts the cart together with many values from the
 * shared Utility.mem() state, passing the reply to the LastStepCartActivity given as context.
 * calcolaPrice and inviaOra read Utility.mem().ordine in places, so their results match this
 * object only when it is that shared order.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ordine implements Serializable {
    public String id;
    public String location="";
    public List<Pietanza> pietanze=new ArrayList<>();
    public List<Pietanza> bevande=new ArrayList<>();
    public Orario orario;
    public User utente;
    public String link;
    /**
     * Its tipo decides how calcolaPrice applies value, and its code is sent as CodiceCoupon.
     */
    public CouponItem coupon;
    public int coins=0;
    public Zona zona;
    public String data;
    /**
     * Its extra is added to every calcolaPrice result, and its Delivery value "1" lets the
     * delivery fee apply. inviaOra sends usaCredito "1" when the shared order's Contanti is "2".
     */
    public TipoPagamento payType;
    public String address;
    public String status;
    public String nomeStato="";
    public String dataOraConsegna="";
    public String nominativo="";
    public String phone="";
    public String idlocation="";
    public String note="";
    public String dataora;
    public double total;
    public String pagato;
    public String pagatoStatus;
    public String delivery="1";
    /**
     * A point with a non-empty id adds a delivery fee in calcolaPrice. inviaOra sends the id of
     * any non-null point on the shared order.
     */
    public PuntoConsegna puntoConsegna;
    public String codiceConvenzione="";
    public String indirizzoConvenzione="";



    /**
     * Adds up the quantities of every counted line whose code equals idres. For example, two lines
     * of the same code with quantities 2 and 1 give 3.
     */
    public int quantPietanza(String idres) {
        int Quantita=0;
        for (int j=0;j< this.pietanze.size();j++) {
            if (!this.pietanze.get(j).feb.equals("C") && !this.pietanze.get(j).feb.equals("U")) {
                if (this.pietanze.get(j).code.equals(idres)) {
                    Quantita += this.pietanze.get(j).quantita;
                }
            }
        }
        return Quantita;
    }

    /**
     * Same exclusion as calcolaPrice, so this count matches the lines that are priced and sent.
     */
    public int calcolaQuantita() {
        int Quantita=0;
        for (int j=0;j< this.pietanze.size();j++) {
            if (!this.pietanze.get(j).feb.equals("C") && !this.pietanze.get(j).feb.equals("U")) {
                Quantita += this.pietanze.get(j).quantita;
            }
        }
        return Quantita;
    }

    /**
     * Counts only lines marked "F", so lines with any feb other than "F" are left out, not only
     * "C" and "U".
     */
    public int getNumFoodPietanze() {
        int i=0;
        int number=0;
        while (i<pietanze.size()) {
            if (pietanze.get(i).feb.equals("F")) {
                number+=pietanze.get(i).quantita;
            }
            i++;
        }
        return number;
    }

    /**
     * Order of steps: item sum, then the coupon, then cashback clamped at 0, then the payment
     * extra, then the delivery fee. A "V" coupon larger than the items leaves a price of 0.
     * Example: items 20, a 10% coupon gives 18, cashback 5 gives 13, and a payment extra of 1
     * gives 14.
     */
    public double calcolaPrice(Boolean usaCoupon, Boolean usaCashback) {
        double price = 0;
        int j=0;
        while (j<this.pietanze.size())
        {
            // Each line's own getTotalPrice supplies its amount, and "C" and "U" lines add
            // nothing.
            if (!this.pietanze.get(j).feb.equals("C") && !this.pietanze.get(j).feb.equals("U")) {
                price += this.pietanze.get(j).getTotalPrice();
            }
            j++;
        }

        // Verifico i coupon
        if (this.coupon !=null &&  usaCoupon) {
            if (this.coupon.tipo.equals("%")) {
                // A percentage coupon cannot take the price below 0 for values up to 100. For
                // example, 25 with 20% gives 20.
                price = price - ((price * this.coupon.value) / 100);
            } else {
                if (this.coupon.tipo.equals("V")) {
                    // A fixed-value coupon is clamped at 0. For example, items of 8 with a coupon
                    // of 10 give 0, not -2.
                    price -= this.coupon.value;
                    if (price < 0) price = 0;
                }
            }
        }

        // Verifico il CASHBACK
        if (usaCashback && Utility.mem().getUserLogged(Utility.mem().ma)!=null && Utility.mem().getUserLogged(Utility.mem().ma).credito>0) {
            // The credit used is capped at maxcashbackCredito. With a cap of 5, a credit of 8
            // takes 5 off and a credit of 3 takes 3 off.
            if (Utility.mem().getUserLogged(Utility.mem().ma).credito>Utility.mem().maxcashbackCredito) {
                price -= Utility.mem().maxcashbackCredito;
            }
            else {
                price -= Utility.mem().getUserLogged(Utility.mem().ma).credito;
            }
            if (price<0) {
                price=0;
            }
        }

        // se ho il tipo di pagamento
        if (this.payType!=null) price +=this.payType.extra;

        // Se ho il punto di consegna
        if (this.puntoConsegna !=null && !this.puntoConsegna.id.equals("")) {
            // The fee applies only for a delivery payment type. With the GEOFENCE module the
            // shared order's zone extra is used instead of the point's own price.
            if (this.payType!=null && this.payType.Delivery.equals("1")) {
                if (CityGram.getModulo( "GEOFENCE")) {
                    // Without a zone the result already includes the coupon, the cashback and the
                    // payment extra, but no delivery fee.
                    if (Utility.mem().ordine.zona==null) return price;
                    price += Utility.mem().ordine.zona.extra;
                } else {
                    price += this.puntoConsegna.prezzo;
                }
            }
        }
        return price;
    }



    /**
     * Fills this order from the i-th history entry. Each resource becomes an "F" line, and each
     * addon is sorted by Piumeno: "0" is a removed base ingredient and any other value is an
     * active extra. Lines are appended without clearing pietanze, so a second call on the same
     * object adds the items again.
     */
    public void loadData(JSONArray list, int i)
    {
        try
        {
            this.id=list.getJSONObject(i).getString("IDOrdine");
            this.dataora=list.getJSONObject(i).getString("DataOraOrdineIT");
            // Numbers arrive as strings and are parsed, so a non-numeric value throws and the
            // remaining fields and items are skipped.
            this.total=Double.parseDouble(list.getJSONObject(i).getString("PrezzoTotale"));
            this.pagato=list.getJSONObject(i).getString("Pagato");
            this.status=list.getJSONObject(i).getString("IDStato");
            this.nomeStato=list.getJSONObject(i).getString("Stato");
            this.pagatoStatus=list.getJSONObject(i).getString("PagatoStatus");
            this.coins=Integer.parseInt(list.getJSONObject(i).getString("Coins"));
            // A new payment type is built from the entry's flat fields, so calcolaPrice on a
            // loaded order adds this PrezzoExtra.
            this.payType= new TipoPagamento();
            this.payType.id = list.getJSONObject(i).getString("IDTipoPagamento");
            this.payType.nome = list.getJSONObject(i).getString("TipoPagamento");
            this.payType.extra = Double.parseDouble(list.getJSONObject(i).getString("PrezzoExtra"));
            this.payType.Contanti = list.getJSONObject(i).getString("Contanti");
            if (list.getJSONObject(i).getString("Link")!=null) {
                this.link=list.getJSONObject(i).getString("Link");
            }
            this.orario = new Orario();
            this.orario.id = list.getJSONObject(i).getString("IDTempoConsegna");
            this.orario.value = list.getJSONObject(i).getString("TempoConsegna");
            this.location = list.getJSONObject(i).getString("NameLocation");
            this.idlocation = list.getJSONObject(i).getString("IDLocation");
            this.nominativo = list.getJSONObject(i).getString("Nominativo");
            this.address = list.getJSONObject(i).getString("Indirizzo");
            this.note = list.getJSONObject(i).getString("Note");
            this.phone = list.getJSONObject(i).getString("Phone");
            JSONArray jsonarray = list.getJSONObject(i).getJSONArray("Resources");
            int z=0;
            while (z<jsonarray.length()) {
                Pietanza p = new Pietanza();
                p.code = jsonarray.getJSONObject(z).getString("IDResource");
                p.quantita=Integer.parseInt(jsonarray.getJSONObject(z).getString("Quantita"));
                p.price=Double.parseDouble(jsonarray.getJSONObject(z).getString("PrezzoUnit"));
                p.value =jsonarray.getJSONObject(z).getString("Title");
                // Marked as food, so loaded lines count in every quantity and price method above.
                p.feb="F"; // Cibo
                p.UnitMisQta =jsonarray.getJSONObject(z).getString("UnitMisQta");
                p.UnitMisPrezzo =jsonarray.getJSONObject(z).getString("UnitMisPrezzo");
                p.UnitMisMoltiplica =Integer.parseInt(jsonarray.getJSONObject(z).getString("UnitMisMoltiplica"));
                p.RichiedePesata=jsonarray.getJSONObject(z).getString("RichiedePesata");
                // Ingredienti
                String ingredienti=jsonarray.getJSONObject(z).getString("Ingredienti");
                // Uses the ingredient text when present and falls back to the summary when it is
                // blank or only spaces.
                if (ingredienti.trim().equals("")) {
                    p.summary = jsonarray.getJSONObject(z).getString("Summary");
                }
                else {
                    p.summary=ingredienti;
                }
                // Addons
                JSONArray jsonaddons = jsonarray.getJSONObject(z).getJSONArray("Addons");
                int y=0;
                Log.i("ADDON",""+jsonaddons.length());
                while (y<jsonaddons.length()) {
                    Ingrediente ing=new Ingrediente();
                    ing.nome=jsonaddons.getJSONObject(y).getString("NomeIngrediente");
                    ing.id=jsonaddons.getJSONObject(y).getString("IDIngrediente");
                    ing.prezzo = Double.parseDouble(jsonaddons.getJSONObject(y).getString("Prezzo"));
                    // Addons with Piumeno "0" go to ingDaTogliere as inactive base ingredients,
                    // and all others go to variazioni as active ones. inviaOra sends these two
                    // lists back with the same "0" and "1" markers.
                    if (jsonaddons.getJSONObject(y).getString("Piumeno").equals("0")) {
                        Log.i("GINGU","DA TOGLIERE");
                        ing.diBase=true;
                        ing.active=false;
                        p.ingDaTogliere.add(ing);
                    }
                    else{
                        Log.i("GINGU",""+ing.prezzo);
                        ing.diBase=false;
                        ing.active=true;
                        p.variazioni.add(ing);
                    }

                    y++;
                }

                this.pietanze.add(p);
                z++;
            }

            // Read after the items, so a failure inside the item loop leaves dataOraConsegna and
            // delivery at their previous values.
            this.dataOraConsegna = list.getJSONObject(i).getString("OraConsegnaIT");
            delivery = list.getJSONObject(i).getString("Delivery");
        } catch (Exception ex) {
            // Lines appended before a failure stay in pietanze.
            Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
        }
    }

    /**
     * Returns "1" as soon as one line has RichiedePesata "1". It returns "0" for an empty list and
     * for lines with null or other values.
     */
    public String getRichiedePesata() {
        for (int i=0;i<pietanze.size();i++) {
            if (pietanze.get(i).RichiedePesata!=null && pietanze.get(i).RichiedePesata.equals("1"))
                return "1";
        }
        return "0";
    }

    /**
     * Builds a comma-separated list of distinct section ids, for example "3,7".
     */
    public String getIdsSezioni() {
        String idsezioni="";
        for (int i=0;i<pietanze.size();i++) {
            // Wrapping both sides in commas matches whole ids only, so 3 is not found inside 13.
            // For example, sections 3, 13, 3 build ",3,13".
            if (!(idsezioni+",").contains(","+pietanze.get(i).sezione+",")) idsezioni+=","+pietanze.get(i).sezione;
        }
        // Drops the leading comma. An empty list returns an empty string.
        if (idsezioni.length()>0) idsezioni=idsezioni.substring(1);
        return  idsezioni;
    }

    /**
     * Builds the newOrdine request from this order and the shared state, then posts it
     * asynchronously. The outcome arrives later in the handler, which casts ctx to
     * LastStepCartActivity, so ctx must be that activity. The shown code reads pietanze.get(0), so
     * the cart needs at least one line.
     */
    public void inviaOra(final Context ctx, String richieste) {
        String idscontistica="";
        String usaCredito="0";

        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // Plain client on ports 80 and 443 with a 150000 ms, that is 150 s, timeout.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(150000);
        RequestParams params = new RequestParams();
        // Token dell'utente, oppure quello del kiosk se il primo è vuoto
        // An empty user token falls back to the kiosk token when one exists.
        if(this.utente.token.equals("") && !Utility.mem().tokenUtenteKiosk.equals("")) {
            params.add("token", Utility.mem().tokenUtenteKiosk);
        }else {
            params.add("token", this.utente.token);
        }
        params.add("IDTipoPagamento",this.payType.id);
        // A missing delivery time is sent as an empty IDTempoConsegna rather than left out.
        if (this.orario==null) {
            params.add("IDTempoConsegna","");
        }
        else{
            params.add("IDTempoConsegna",this.orario.id);
        }
        params.add("Indirizzo",this.utente.address);
        // The drive-takeaway label is appended to the notes before the other note additions below.
        if (Utility.mem().currentOtherTypeMenu.equals("DRIVETAKEAWAY")) {
            richieste=richieste+" - "+Utility.mem().getLbl("DRIVETAKEAWAYPAYMENT");
        }
        if (this.coupon!=null) {
            params.add("CodiceCoupon",this.coupon.code);
        }

        // Zona is always sent, empty when no zone is set.
        if (this.zona!=null)
            params.add("Zona", this.zona.id);
        else
            params.add("Zona", "");

        //PRENDO LA PIETANZA+INGREDIENTI
        JSONArray jsonItems = new JSONArray();
        try {
            int y=0;
            while (y<this.pietanze.size()) {
                // "C" and "U" lines are skipped here as in calcolaPrice, so the server receives
                // the same lines that were priced.
                if (this.pietanze.get(y).feb.equals("C") || this.pietanze.get(y).feb.equals("U")) {
                    y++;
                    continue;
                }
                JSONObject node = new JSONObject();
                node.put("IDResource",this.pietanze.get(y).code);
                node.put("Qta", this.pietanze.get(y).quantita);

                JSONArray jsonAddons = new JSONArray();
                // Addons go in a fixed order: the exclusive variation and the variations as "1",
                // then the removed ingredients as "0".
                if (this.pietanze.get(y).variazioneEsclusiva!=null)  {
                    JSONObject addon = new JSONObject();
                    addon.put("IDIngrediente",this.pietanze.get(y).variazioneEsclusiva.id);
                    addon.put("Piumeno","1");
                    jsonAddons.put(addon);
                }

                // Aggiungo le variazioni
                int j=0;
                while (j<this.pietanze.get(y).variazioni.size()) {
                        JSONObject addon = new JSONObject();
                        addon.put("IDIngrediente",this.pietanze.get(y).variazioni.get(j).id);
                        addon.put("Piumeno","1");
                        jsonAddons.put(addon);
                    j++;
                }

                // Aggiungo gli ingredienti da togliere
                j=0;
                while (j<this.pietanze.get(y).ingDaTogliere.size()) {
                    JSONObject addon = new JSONObject();
                    addon.put("IDIngrediente",this.pietanze.get(y).ingDaTogliere.get(j).id);
                    addon.put("Piumeno","0");
                    jsonAddons.put(addon);
                    j++;
                }
                node.put("Addons",jsonAddons);

                jsonItems.put(node);
                y++;
            }
        }
        catch (Exception ex) {
            // A failure while building items is only logged. The items built so far are still
            // sent.
            Log.i("ORDINE", ex.getMessage());
        }
        params.put("Resources", jsonItems);

        params.put("Platform", "A");

        //invio l'id del punto di consegna
        if (Utility.mem().ordine.puntoConsegna!=null) {
            params.put("IDPuntoConsegna", Utility.mem().ordine.puntoConsegna.id);
        }
        //Controllo se l'ordine è contactless e inserire il QRCODE nell'ordine
        if (((CityGram.getModulo( "LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) ||
             (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))
             )  ){
            params.put("typeOrdine", "QRCODE");
        }
        else if (Utility.mem().currentTipoMenu.equals("BUSINESS")){
            params.put("typeOrdine", "BUSINESS");
        }
        params.put("ExtraData1",Utility.mem().extraData1);
        params.put("ExtraData2",Utility.mem().extraData2);
        params.put("ExtraData3",Utility.mem().extraData3);


        //Controllo se l'utente ha scelto di pagare con credito
        if(Utility.mem().getUserLogged(Utility.mem().ma)!=null && Utility.mem().ordine.payType.Contanti.equals("2")){
            usaCredito="1";
        }

        // Se il modulo cashback è attivo e le soglie sono rispettate uso il credito
        double totaleOrdinePerCredito = calcolaPrice(true,false);
        // With the CASHBACK module, credit is also used when the user's credit reaches
        // mincashbackCredito and the undiscounted cart reaches carrelloMinCashback. For example,
        // minimum credit 5, credit 6, cart minimum 15 and cart 20 qualify.
        if(CityGram.getModulo( "CASHBACK") && Utility.mem().u.credito>=Utility.mem().mincashbackCredito && Utility.mem().ordine.calcolaPrice(false,false)>=Utility.mem().carrelloMinCashback){
            totaleOrdinePerCredito = calcolaPrice(true,false);
            usaCredito="1";
        }
        params.put("usaCredito",usaCredito);


        //Se l'utente ha selezionato di richiedere la fattura invio i parametri
        if(Utility.mem().richiediFattura.equals("1")){
            // Invoice details come from the UserLogged preferences, and a missing key is sent as
            // an empty string.
            final SharedPreferences prefs = Utility.mem().ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
            params.put("ragioneSociale",prefs.getString("ragioneSociale",""));
            params.put("indirizzoFattura",prefs.getString("indirizzoFattura",""));
            params.put("partitaIva",prefs.getString("piva",""));
            params.put("pec",prefs.getString("pec",""));
            params.put("codFisc",prefs.getString("codfisc",""));
            params.put("codiceUnivoco",prefs.getString("coduni",""));
            params.put("richiediFattura",Utility.mem().richiediFattura);
        }

        // Only the first line's Scontistica and idscontistica are used. A positive value also
        // appends the ASCQUISTOSCONTO label with [SCONTO] replaced by that value.
        if (Utility.mem().ordine.pietanze.get(0).Scontistica>0) {
            idscontistica=Utility.mem().ordine.pietanze.get(0).idscontistica;
            richieste+= " "+Utility.mem().getLbl("ASCQUISTOSCONTO").replace("[SCONTO]",Utility.mem().ordine.pietanze.get(0).Scontistica + "");
        }
        // Se richiesto mando le note del carrello
        if (CityGram.getModulo( "NOTECARRELLO") && Utility.mem().typeOrdineKiosk.equals("")) {
            richieste+= "###" +Utility.mem().noteCarrello;
        }

        // Se l'accesso è kiosk aggiungo il tipo
        if (!Utility.mem().typeOrdineKiosk.equals("")) {
            // For kiosk orders the kiosk type goes first and the cart notes are appended.
            richieste=Utility.mem().typeOrdineKiosk+ " "+richieste+"###"+Utility.mem().noteCarrello;
        }

        params.add("noteOrdine",richieste);
        params.add("idscontistica",idscontistica);
        params.add("TotaleOrdine",""+totaleOrdinePerCredito);
        params.add("codiceConvenzione",Utility.mem().ordine.codiceConvenzione);

        // The action, venue and language travel in the query string, and everything else goes in
        // the POST body.
        client.post(Utility.mem().urlService+"?action=newOrdine&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang,params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1, String response) {
                Log.i("ORDINE","RESULT:"+response+Utility.mem().urlService);
                try
                {
                    JSONArray list = new JSONArray(response);
                    int i=0;
                    while (i < list.length())
                    {
                        try
                        {
                            String res =list.getJSONObject(i).getString("res");
                            String data=list.getJSONObject(i).getString("data");
                            StringTokenizer st = new StringTokenizer(res,"|");
                            String esito=st.nextToken();

                            if (esito.equals("KO")) {
                                ((LastStepCartActivity)ctx).dialog.hide();
                                // A "KO" with no message part throws here. The inner catch only
                                // logs it, after the dialog has already been hidden.
                                esito=st.nextToken();
                                Utility.mem().showError(esito,ctx);
                            }
                            else if (esito.equals("OK")) {
                                ((LastStepCartActivity)ctx).ordineFatto(data);
                            }
                            else {
                                ((LastStepCartActivity)ctx).dialog.hide();
                                Utility.mem().showError(esito,ctx);
                            }
                        }
                        catch (Exception ex) {
                            Log.i("CITYPIZZA", "Error parse data"+ex.getMessage()+"  "+ex.getStackTrace());
                        }
                        i++;
                    }



                }
                catch (Exception ex) {
                    // A reply that is not a JSON array shows the exception message as the error.
                    Utility.mem().showError(ex.getMessage(),ctx);
                }

            }

            @Override
            public void onFailure(int arg0, cz.msebera.android.httpclient.Header[] arg1, String arg2, Throwable arg3) {
                // Any HTTP failure hides the progress dialog and shows the no-connection message.
                Log.i("ORDINE","ERROR");
                ((LastStepCartActivity)ctx).dialog.hide();
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", ctx);
            }
        });
    }

}
