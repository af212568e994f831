/*
 * Builds one card per menu section, with its title, an optional discount badge and a cover image
 * loaded with Picasso. Each getView call inflates a fresh row and reads the section at that
 * position together with shared colour and image settings from Utility.mem().
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Sezione;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SezioniListAdapter extends ArrayAdapter<Sezione> {

    private Context context;
    private int wCol;
    private List<Sezione> items;
    int crtLayout;
    private CheckedTextView lastChecked;

    public SezioniListAdapter(Context context, List<Sezione> items, int wCol,int crtLayout) {
        super(context, crtLayout, items);
        this.crtLayout = crtLayout;
        this.items = items;
        this.context = context;
        this.wCol = wCol;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View rowView = inflater.inflate(crtLayout, parent, false);



        TextView txtSezName=(TextView) rowView.findViewById(R.id.txtSezName) ;
        txtSezName.setText(items.get(position).title);

        Custom c =new Custom();


        TextView txtScontistica=(TextView) rowView.findViewById(R.id.txtScontistica) ;
        // An empty scontistica hides the badge; otherwise the text is shown between a minus and a
        // percent sign, e.g. "15" shows -15%.
        if(items.get(position).scontistica.equals(""))
            txtScontistica.setVisibility(View.INVISIBLE);
        else
        {
            txtScontistica.setText("-" + items.get(position).scontistica + "%");

            txtScontistica.setVisibility(View.VISIBLE);


        }
        txtSezName.setTextColor(Utility.mem().ma.getResources().getColor(R.color.white));
        final ImageView imgView =(ImageView) rowView.findViewById(R.id.imgCoverSez) ;

	// Without an image the card takes the tab-bar colour. With one, the image is loaded from
	// baseURLimage plus the name and cropped to fill its box.
	if(items.get(position).img .equals(""))
    {
        imgView.setVisibility(View.INVISIBLE);
        CardView cv =(CardView) rowView.findViewById(R.id.cardView);
        cv.setCardBackgroundColor(Color.parseColor( Utility.mem().ColorTabBar));
    }
        else
        {
            Picasso.get().load( Utility.mem().baseURLimage + items.get(position).img).into(imgView);
            Log.i("GINGU", Utility.mem().baseURLimage + items.get(position).img);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
imgView.setVisibility(View.VISIBLE);
        }

        CardView cv =(CardView) rowView.findViewById(R.id.cardView);
        // Runs for every row after the image branch, so the section's own colore is the card
        // colour that remains in both cases.
        cv.setCardBackgroundColor(Color.parseColor(items.get(position).colore));
        c.setFontText(txtSezName,true,22);


        c.setFontTextSezione(imgView,txtSezName,true,22);

        return rowView;


    }

}
