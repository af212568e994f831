/*
 * Builds each row of a product list: section header, title, description, price, image, discount
 * badge and popularity label for one Pietanza. getView reads the product at the position. It also
 * reads the shared Utility.mem() state (order contents, colours, image base URL, labels) and the
 * kioskMode and kioskType string resources, then sets text, size and visibility on each view.
 * Later steps override earlier ones. The kiosk check can collapse a header just drawn, and an AXON
 * kiosk replaces the description. A composite product replaces the price text, and a sold-out item
 * reuses the discount badge and hides the price.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.RoundedTransformation;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PietanzeListAdapter extends ArrayAdapter<Pietanza> {

    private Context context;
    private int wCol;
    private List<Pietanza> items;
    int crtLayout;
    /**
     * Section headers are drawn only while this is empty, so any non-empty navigation type gives a
     * flat list without headers.
     */
    String navType="";

    /**
     * crtLayout is both the ArrayAdapter resource and the layout getView inflates. It must hold
     * every id looked up there, or the lookup yields null and the row is returned from the catch
     * with only some fields set.
     */
    public PietanzeListAdapter(Context context, List<Pietanza> items, int wCol,int crtLayout,String navType) {
        super(context, crtLayout, items);
        this.crtLayout = crtLayout;
        this.items = items;
        this.context = context;
        this.wCol = wCol;
        this.navType=navType;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // A fresh row is inflated on each call and convertView is ignored, so each binding starts
        // from the layout defaults and nothing set for another product carries over.
        View rowView = inflater.inflate(crtLayout, parent, false);
        try
          {

              Pietanza currentItem = items.get(position);
              Custom c =new Custom();

              TextView txtSezione=(TextView) rowView.findViewById(R.id.txtSezione);


              // A header opens a section at the first row or where sezione differs from the
              // previous item's; e.g. sections A, A, B give headers at positions 0 and 2. A
              // section that reappears after another one gets a second header.
              if((position == 0  || !items.get(position - 1).sezione.equals( currentItem.sezione) ) && navType.equals(""))
              {
                  Log.i("GINGU", "POSITION:" + position);
                  ViewGroup.LayoutParams params = txtSezione.getLayoutParams();
                  params.height = c.getSectionHeight();  // this is in pixels
                  txtSezione.setLayoutParams(params);

                  //Titolo della sezione
                                 txtSezione.setText(  currentItem.serviceName);
                                 txtSezione.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                                 txtSezione.getLayoutParams().height=c.getSectionHeight();
                                 txtSezione.setPadding(20,0,0,5);
                                 c.colorSection(txtSezione);
                                 c.setFontSection(txtSezione);




              }
              else
              {
                  // Non-header rows keep the view but shrink it to a 2-pixel strip instead of
                  // removing it from the layout.
                  ViewGroup.LayoutParams params = txtSezione.getLayoutParams();
                  params.height = 2;  // this is in pixels
                  txtSezione.setLayoutParams(params);

              }

              // In kiosk mode (kioskMode equal to "1") the header is collapsed for every row,
              // overriding the decision above.
              if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null)
              {
                  if(Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))
                  {
                      ViewGroup.LayoutParams params = txtSezione.getLayoutParams();
                      params.height = 2;  // this is in pixels
                      txtSezione.setLayoutParams(params);

                  }


              }

               TextView txtPrezzo=(TextView) rowView.findViewById(R.id.txtTitle);
               TextView txtDescr=(TextView) rowView.findViewById(R.id.lblDescr);

              // PrioritaDesc "1" prefers the subtitle and falls back to the summary when the
              // subtitle is empty. Any other value prefers the summary and falls back to the
              // subtitle. An AXON kiosk later replaces this text with the summary.
              if(currentItem.PrioritaDesc.equals("1")==true)
              {
                      if(currentItem.subtitle.equals("")==false)
                          txtDescr.setText(currentItem.subtitle);
                      else
                          txtDescr.setText(currentItem.summary);
              }
              else
              {

                  if(currentItem.summary.equals(""))
                       txtDescr.setText(currentItem.subtitle);
                  else
                       txtDescr.setText(currentItem.summary);

              }
               TextView txtPrice=(TextView) rowView.findViewById(R.id.txtPrice);

              // A discount shows only when FullPrice exceeds price: the full price is struck
              // through and the price follows in red. UnitMisPrezzo "N" means no unit suffix;
              // otherwise the unit is appended. E.g. FullPrice 10, price 8 and unit kg show
              // formatted 10 struck through, then formatted 8 followed by /kg in red.
              if(currentItem.FullPrice>currentItem.price)
              {
                  if(currentItem.UnitMisPrezzo.equals("N"))
                      txtPrice.setText(Html.fromHtml("<strike>"+ Utility.getPriceFormat(currentItem.FullPrice) +"</strike> <font color='red'>" + Utility.getPriceFormat(currentItem.price) + "</font>"));

                  else

                      txtPrice.setText(Html.fromHtml("<strike>"+ Utility.getPriceFormat(currentItem.FullPrice) +"</strike> <font color='red'>" + Utility.getPriceFormat(currentItem.price) + "/" +currentItem.UnitMisPrezzo+ "</font>"));


              }

              else
              if(currentItem.UnitMisPrezzo.equals("N"))
                 txtPrice.setText(  Utility.getPriceFormat(  currentItem.price));
              else
                  txtPrice.setText(   Utility.getPriceFormat(  currentItem.price) + "/" + currentItem.UnitMisPrezzo);



              final ImageView imgView=(ImageView) rowView.findViewById(R.id.imgCoverSez);
              ViewGroup.LayoutParams params = imgView.getLayoutParams();

            // feb "F" crops the image to fill its box; any other value fits the whole image inside
            // it. The kiosk Picasso call below repeats the same choice with centerCrop or
            // centerInside.
            if(currentItem.feb.equals("F"))
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

              Log.i("GINGU IMG",currentItem.img);
              imgView.setAlpha(1f);
              // params is changed in both branches but applied only at the setLayoutParams call
              // after them, so the width and height set here take effect together.
              if(currentItem.img.equals("")==false )
              {

                  Log.i("GINGU","ROUNDO:" + currentItem.img);
                  imgView.setVisibility(View.VISIBLE);
                  params.width=340;

                  // A relative image name is prefixed with baseURLimage; a value containing "http"
                  // is used as the full URL.
                  String imgURL=Utility.mem().baseURLimage+ currentItem.img;
                  if(currentItem.img.contains("http"))
                      imgURL=currentItem.img;





                    //Codice interessato dal KIOSK
                  if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null
                          && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))
                  {
                          // Kiosks other than AXON, including a missing kioskType, give the
                          // description and the image a fixed 340-pixel height.
                          if(Utility.mem().ma.getResources().getString(R.string.kioskType)==null || !Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON"))
                        {

                            ViewGroup.LayoutParams params2 = txtDescr.getLayoutParams();
                            params2.height = 340;  // this is in pixels
                            txtDescr.setLayoutParams(params2);
                            params.height = 340;

                        }


                          try
                          {
                              // Picasso resizes to 340x300 pixels before cropping or fitting, so
                              // the bitmap has that size whatever the source image is.
                              if(currentItem.feb.equals("F"))
                              Picasso.get().load(imgURL).
                                  resize(340, 300).centerCrop().into(imgView);

                              else
                            Picasso.get().load(imgURL).
                                  resize(340, 300).centerInside().into(imgView);





                          }
                          catch (Exception e)
                          {
                              Log.i("GINGU", "ERROR IMG:" + e.getMessage());

                          }
                  }

                  else
                  {
                          //Se non è in modalità Kiosk
                          try
                          {
                              // Outside kiosk mode the image keeps its natural size and is drawn
                              // through RoundedTransformation(10, 4).
                              Picasso.get().load(imgURL).
                                      transform(new RoundedTransformation(10, 4)).into(imgView);




                          }
                          catch (Exception e)
                          {
                              Log.i("GINGU","ERROR IMG:" + e.getMessage());


                          }

                  }

              }
              else

              {

                  // Without an image the view becomes INVISIBLE rather than GONE, so it still
                  // takes 5 pixels of width.
                  params.width =5;  // this is in pixels
                  imgView.setVisibility(View.INVISIBLE);
              }


              imgView.setLayoutParams(params);
              final View viewSelect=(View) rowView.findViewById(R.id.viewSelected) ;
              // quantPietanza gives how many of this product code are already in the shared order;
              // a positive count marks the row as selected.
              int lastTaken= Utility.mem().ordine.quantPietanza( currentItem.code);
              if (lastTaken > 0) {

                  // An AXON kiosk never shows the selection marker, though the title text and
                  // colour below still change.
                  if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null) {
                       if (Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON"))
                           viewSelect.setVisibility(View.INVISIBLE);
                       else
                        viewSelect.setVisibility(View.VISIBLE);
                  }
                  else
                  viewSelect.setVisibility(View.VISIBLE);


                  // UnitMisQta "N" means no quantity unit. E.g. value Margherita with 2 taken
                  // shows "Margherita x 2"; with unit kg it shows "Margherita x 2 kg".
                  if (currentItem.UnitMisQta.equals("N"))
                      txtPrezzo.setText(currentItem.value + " x " + lastTaken);

                  else
                      txtPrezzo.setText(currentItem.value + " x " + lastTaken + " " + currentItem.UnitMisQta);


                  txtPrezzo.setTextColor(Color.parseColor(Utility.mem().ColorCart));

                  // MULTIPLY tints the marker's background drawable with the cart colour.
                  viewSelect.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);

              }
              else {
                  // Unselected rows hide the marker and show the plain title in the normal text
                  // colour.
                  viewSelect.setVisibility(View.INVISIBLE);
                  txtPrezzo.setText(currentItem.value);
                  txtPrezzo.setTextColor(Color.parseColor(Utility.mem().ColorText));

              }

              // txtPop is looked up only in these branches. A non-empty pop text is shown in the
              // pop colour. An empty one keeps the layout default, except on an AXON kiosk, where
              // the label is removed with GONE.
              if(currentItem.pop.equals("")==false)
              {
                  TextView txtPop=(TextView) rowView.findViewById(R.id.txtPop);
                  txtPop.setText(currentItem.pop);
                  c.setFontText(txtPop,false,20);

                  txtPop.setTextColor(  Utility.mem().ma.getResources().getColor(R.color.pop));

              }
              else
              {


                  if(Utility.mem().ma.getString(R.string.kioskType)!=null) {
                      if (Utility.mem().ma.getString(R.string.kioskType).equals("AXON"))
                      {

                          TextView txtPop=(TextView) rowView.findViewById(R.id.txtPop);
                          txtPop.setVisibility(View.GONE);
                      }
                  }



              }


              // The badge starts red; the sold-out step below may recolour and relabel it.
              TextView tScontistica=(TextView) rowView.findViewById(R.id.txtScontistica);
              tScontistica.setBackgroundColor(Color.parseColor("#FF0000"));
              tScontistica.setTextSize(16);

              if(currentItem.Scontistica>0)
              {
                  tScontistica.setText("-" + currentItem.Scontistica + "%");
                  // %.0f rounds to a whole number, half up, so Scontistica 12.5 shows as -13%.
                  tScontistica.setText("-" + String.format( "%.0f", currentItem.Scontistica)  + "%" );
                       tScontistica.setVisibility(View.VISIBLE);
              }
              else
              tScontistica.setVisibility(View.INVISIBLE);


              // The price is hidden only when both FullPrice and price are zero or negative.
              if(currentItem.FullPrice<=0 && currentItem.price<=0)
              {
                  txtPrice.setVisibility(View.INVISIBLE);

              }

              txtPrice.setTextColor(Color.parseColor(Utility.mem().ColorPrice));

              if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null) {
                  if (Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON"))
                    txtDescr.setText(currentItem.summary);




              }



              // Composite products (TipoProdotto "C") show a label in place of any price text set
              // above.
              if(currentItem.TipoProdotto.equals("C"))
                  txtPrice.setText(Utility.mem().getLbl("PRODOTTOCOMPOSTO"));



              c.setFontText(txtPrezzo,true,22);
              c.setFontText(txtDescr,false,18);
              c.setStyle(txtDescr,"DESCRIZIONEPRODOTTO");
              c.setFontTextLeaveColor(txtPrice,true,18);
              c.setFontText(tScontistica,true,16);
              // White is set after setFontText, so it is the badge text colour that remains.
              tScontistica.setTextColor(Color.parseColor("#FFFFFF"));


              // Sold out (esaurito "1") runs last, so it overrides the discount badge and the
              // price visibility. The badge becomes a grey Sold out label, the image is dimmed to
              // 30% opacity and the price is hidden.
              if(currentItem.esaurito.equals("1")) {

                  tScontistica.setVisibility(View.VISIBLE);
                  tScontistica.setBackgroundColor(Color.parseColor("#999999"));
                  tScontistica.setText(Utility.mem().getLbl("Sold out") );
                  tScontistica.setTextSize(14);
                  imgView.setAlpha(0.3f);
                  txtPrice.setVisibility(View.INVISIBLE);
              }



              rowView.refreshDrawableState();


          }

        catch (Exception e)
        {
            // Any failure while binding is only logged; the row is still returned with whatever
            // was set before the exception.
            Log.i("GINGU", "ERROR:" + e.getMessage());
        }

          return rowView;


    }

}
