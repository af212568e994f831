/*
 * Renders each CouponItem into a row built from the layout id passed to the constructor. The
 * ticket icon and title are tinted with ColorTabBar. The title and info texts are built as small
 * HTML strings and shown through Html.fromHtml: the title is the coupon code plus a discount line
 * chosen by tipo, and the info lists the expiry plus any usage limits and minimum order.
 */
package com.lanbevo.citypizza.CityPizza.Coupon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.CouponItem;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class CouponAdapter extends ArrayAdapter<CouponItem> {
    private Context context;
    private List<CouponItem> couponList;
    int crtLayout;
    private CheckedTextView lastChecked;
    private int wCol;
    public String typeCaller;


    /**
     * The list is handed to ArrayAdapter as well as kept in couponList, so getView reads the same
     * items the adapter counts.
     */
    public CouponAdapter(Context context, List<CouponItem> objects, int wCol, int crtLayout, String typeCaller) {
        super(context, crtLayout, objects);
        this.crtLayout = crtLayout;
        this.couponList = objects;
        this.context = context;
        this.wCol = wCol;
        this.typeCaller = typeCaller;

    }


    /**
     * mutate() gives the drawable its own state, so the SRC_IN tint does not spread to other
     * drawables loaded from the same resource.
     */
    private static Drawable applyColorFilter(Drawable d, int color) {

        d = d.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a row from crtLayout with parent for layout params but without
        // attaching it.
        View s = inflater.inflate(crtLayout, parent, false);
        ImageView imgTicket = (ImageView) s.findViewById(R.id.imgTicket);

        Custom cUtil = new Custom();

        // carico l'oggetto
        final CouponItem  c= couponList.get(position);
        imgTicket.setColorFilter(Color.parseColor(Utility.mem().ColorTabBar));

        TextView txtTitle = ((TextView) s.findViewById(R.id.txtTitle));
        TextView txtInfoCoupon = ((TextView) s.findViewById(R.id.txtInfoCoupon));
        cUtil.setFontText(txtTitle ,true,16);
        cUtil.setFontText(txtInfoCoupon ,false,10);

        String myTitle=c.code;

        txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));

        // tipo "%" appends a percentage (value 10 shows "sconto 10%"), "V" appends a value
        // formatted by getPriceFormat, and "O" appends the free text testo. Any other tipo shows
        // only the code. tipo must not be null.
        if (c.tipo.equals("%")) {
            myTitle=myTitle+"<br/>" + "<small>"+Utility.mem().getLbl("sconto")+" "+c.value+"%</small>";

        } else if (c.tipo.equals("V")) {
            myTitle=myTitle+"<br/>" + "<small>"+Utility.mem().getLbl("sconto")+" "+ Utility.getPriceFormat(c.value)+"</small>";

        }else if (c.tipo.equals("O")) {
            myTitle=myTitle+"<br/><small>"+c.testo+"</small>";
        }

        txtTitle.setText(Html.fromHtml(myTitle));

        // Optional lines are added only when their data is present: maxDispo and maxDispoPersona
        // when not empty, and minValue when above zero. For example, maxDispo "5" adds "<br/> solo
        // 5 disponibili".
        String localText =Utility.mem().getLbl("valido fino al")+" " + c.finoAl;

        if(!c.maxDispo.equals("")){
            localText = localText+"<br/>"+" solo "+c.maxDispo+" disponibili";
        }

        if(!c.maxDispoPersona.equals("")){
            localText = localText+"<br/>"+" solo "+c.maxDispoPersona+" utilizzo/i per persona";
        }


        if(c.minValue>0){
            localText=localText+"<br/>"+" ordine minimo: "+Utility.getPriceFormat(c.minValue);
        }

        txtInfoCoupon.setText(Html.fromHtml(localText));
        return s;
    }

}
