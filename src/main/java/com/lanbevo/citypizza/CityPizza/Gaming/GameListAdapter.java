/*
 * Turns each Game in the list into a row with a cover image, a localized title and description,
 * and a styled enter button, and makes a tap on the row open the matching game screen.
 * GamingListArea builds it over its own giochi list and passes itself in. The row click can then
 * start activities on that activity and read its idLocationGame.
 */
package com.lanbevo.citypizza.CityPizza.Gaming;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Game;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.SpinWheel.SpinWheelActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GameListAdapter extends ArrayAdapter<Game> {

    private CheckedTextView lastChecked;
    private Context context;
    private int wCol;
    private List<Game> items;
    int crtLayout;
    private GamingListArea gla;

    /**
     * resource is kept as crtLayout and inflated for every row. objects is kept as items, the same
     * list the activity appends to, and getView reads entries by position from it.
     */
    public GameListAdapter(Context context, List<Game> objects, int wCol, int resource, GamingListArea gla) {
        super(context, resource, objects);
        this.crtLayout = resource;
        items = objects;
        this.context = context;
        this.wCol = wCol;
        this.gla = gla;
    }

    /**
     * Every call inflates a new row from crtLayout and does not reuse convertView, so each row's
     * texts, colours and listener are set from scratch.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are returning a new View item

        View v;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(crtLayout, parent, false);
        Custom base = new Custom();


        final Game m = items.get(position);


        ImageView imgCover = (ImageView) v.findViewById(R.id.imgCover);
        // m.value holds the cover image URL, and Picasso loads it asynchronously into imgCover.
        Picasso.get().load(m.value).into(imgCover);
        // Only SPINWHEEL and MISSION get label texts. Any other id keeps whatever text the
        // inflated layout has.
        if (m.id.equals("SPINWHEEL")) {
            ((TextView)v.findViewById(R.id.lblTitleGame)).setText(Utility.mem().getLbl("Spin Wheel"));
            ((TextView) v.findViewById(R.id.lblDescr)).setText(Utility.mem().getLbl("DIDASCALIASPINWHEEL"));
        }else
        if (m.id.equals("MISSION")) {
            ((TextView) v.findViewById(R.id.lblTitleGame)).setText(Utility.mem().getLbl("Missioni"));
            ((TextView) v.findViewById(R.id.lblDescr)).setText(Utility.mem().getLbl("DIDASCALIAMISSION"));
        }

        ((Button) v.findViewById(R.id.bttEntra)).setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        ((Button) v.findViewById(R.id.bttEntra)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn),PorterDuff.Mode.MULTIPLY);
        ((Button) v.findViewById(R.id.bttEntra)).setText(Utility.mem().getLbl("ENTRA"));

        Custom c = new Custom();
        c.setFontTextLeaveColor((TextView) v.findViewById(R.id.lblTitleGame), true, 40);
        c.setFontText((TextView) v.findViewById(R.id.lblDescr), false, 18);
        c.setFontTextLeaveColor((Button) v.findViewById(R.id.bttEntra), true, 20);

        // the view must be returned to our activity


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SPINWHEEL opens SpinWheelActivity and leaves the list open. Every other id is
                // treated as a mission.
                if (m.id.equals("SPINWHEEL")) {

                    // The intent is built with the application context but started through gla, so
                    // it is launched from that activity.
                    Intent i = new Intent(FacebookSdk.getApplicationContext(), SpinWheelActivity.class);
                    gla.startActivity(i);

                }else{

                    Intent i = new Intent(FacebookSdk.getApplicationContext(), MissionActivity.class);
                    // The mission screen receives, as IDLOCATION, the location held by
                    // GamingListArea: Utility.mem().location or the one picked in its dialog. The
                    // list activity then finishes, so going back does not return to it.
                    i.putExtra("IDLOCATION",gla.idLocationGame);
                    gla.startActivity(i);
                    gla.finish();

                }


            }
        });

        return v;

    }
}
