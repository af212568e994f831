/*
 * Shows a sequence of promotional stories fetched from the service, with a progress bar that moves
 * to the next story on its own. onCreateView picks a layout from the kiosk settings, wires the
 * swipe and tap handlers, and calls loadStories. fillStories parses that response into the shared
 * stories list, and costruisciStorie then restarts from the first item. showStoryItem displays the
 * item at crtStoryItem, turning any out-of-range index back into zero, and restarts the timer
 * through startLoading. The timer runnable on h calls showStoryItem again when the bar fills,
 * while checkAndAction turns a story into a dish request or an external link.
 */
package com.lanbevo.citypizza.CityPizza.ui.Stories;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.OnSwipeTouchListener;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Kiosk.KioskUtente;
import com.lanbevo.citypizza.CityPizza.Kiosk.TipoOrdineKiosk;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.StoryItem;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StoriesFragment extends Fragment {


    /**
     * fillStories clears and refills this list on each stories response, and crtStoryItem indexes
     * into it.
     */
    public List<StoryItem> stories = new ArrayList<StoryItem>();
    /**
     * Runs the story timer; onDestroyView drops everything still queued on it.
     */
    final Handler h = new Handler();
    /**
     * The timer runnable last scheduled by startLoading, kept so the next call can cancel it
     * before posting a new one.
     */
    private Runnable r;

    private View root;
    /**
     * Index of the story on screen; swipes and the timer move it by one, and showStoryItem resets
     * any value outside 0..size-1 to 0.
     */
    private int crtStoryItem;

    public static StoriesFragment newInstance(String param1, String param2) {
        StoriesFragment fragment = new StoriesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void initElementAxon(View v)
    {
        // Colours are strings from the shared Utility.mem() settings, and Color.parseColor throws
        // on a malformed value.
        v.findViewById(R.id.viewStart).setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
        ((TextView)v.findViewById(R.id.txtTocca)).setTextColor(Color.parseColor(Utility.mem().ColorBg));

        ((TextView)v.findViewById(R.id.txtTocca)).setText(Utility.mem().getLbl("TOCCA PER ORDINARE"));
        Custom c = new Custom();
        c.setFontText(((TextView)v.findViewById(R.id.txtTocca)),true,40);

        v.findViewById(R.id.viewStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches reset the same shared order state: order type TAKEAWAY, with empty
                // kiosk user name, token and menu type. They differ only in the activity they
                // open, KioskUtente when the KIOSKSKIPTIPOORDINE module is on and TipoOrdineKiosk
                // otherwise.
                if(CityGram.getModulo("KIOSKSKIPTIPOORDINE")) {
                    Log.i("GINGU", "ENTRO AD 1");
                    Utility.mem().currentOrderType = "TAKEAWAY";
                    Utility.mem().nomeUtenteKiosk = "";
                    Utility.mem().tokenUtenteKiosk = "";
                    Utility.mem().currentTipoMenu = "";

                    Intent i = new Intent(FacebookSdk.getApplicationContext(), KioskUtente.class);
                    startActivity(i);
                }
                else
                {
                    Log.i("GINGU", "ENTRO AD 2");
                    Utility.mem().currentOrderType = "TAKEAWAY";
                    Utility.mem().nomeUtenteKiosk = "";
                    Utility.mem().currentTipoMenu = "";
                    Utility.mem().tokenUtenteKiosk = "";

                    Intent i = new Intent(FacebookSdk.getApplicationContext(), TipoOrdineKiosk.class);
                    startActivity(i);

                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            // Three layouts: kiosk mode with kioskType AXON gets the AXON layout plus its start
            // button setup, kiosk mode with any other type gets the kiosk layout, and no kiosk
            // mode gets the regular one.
            if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
                if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                    root = inflater.inflate(R.layout.fragment_stories_axon, container, false);
                    initElementAxon(root);
                }
                else {
                    root = inflater.inflate(R.layout.fragment_stories_kiosk, container, false);
                }
            }
            else
            {
                root = inflater.inflate(R.layout.fragment_stories, container, false);
            }

        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1"))
        {
            // The address becomes the action bar title, and the bar is then hidden; nothing
            // changes when myAddress is empty.
            if(!Utility.mem().myAddress.equals("")) {
                Utility.mem().ma.getSupportActionBar().setTitle(Utility.mem().myAddress);

                Utility.mem().ma.getSupportActionBar().hide();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Utility.mem().ma.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

            }
        }

        ImageView imgLogo = (ImageView) root.findViewById(R.id.imgLogo);
        Log.i("GINGU", "IMG:"+Utility.mem().baseURLimage + Utility.mem().logoUrl);
        // The logo URL is the image base URL joined directly to logoUrl, so logoUrl must carry
        // whatever path follows the base.
        Picasso.get().load(Utility.mem().baseURLimage + Utility.mem().logoUrl).into(imgLogo);
        imgLogo.setClipToOutline(true);


        ProgressBar pb = (ProgressBar)root.findViewById(R.id.progressBar);
        pb.getProgressDrawable().setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN);


        ImageView imgContentStory = (ImageView)root.findViewById(R.id.imgContentStory);
        // Left advances and right goes back. With three stories, swiping left on index 2 gives 3,
        // which showStoryItem turns into 0. Swiping right on index 0 gives -1, which also lands on
        // 0 rather than on the last story.
        imgContentStory.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeTop() {
                Log.i("GINGU GEST","SWIP TOP");

                // Before the stories arrive the list is empty, so a top swipe does nothing.
                if(crtStoryItem < stories.size()) {
                    StoryItem si = stories.get(crtStoryItem);
                    checkAndAction(si);
                }
            }
            @Override
            public void onSwipeRight() {
                Log.i("GINGU GEST","SWIP RIGHT");

                crtStoryItem--;
                showStoryItem();
            }
            @Override
            public void onSwipeLeft() {
                Log.i("GINGU GEST","SWIP LEFT");
                crtStoryItem++;
                showStoryItem();
            }
            @Override
            public void onSwipeBottom() {
                Log.i("GINGU GEST","SWIP BOTTOM");

            }

        });

        ((ImageView)root.findViewById(R.id.imgUp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StoryItem si = stories.get(crtStoryItem);
                checkAndAction(si);

            }
        });

        // The request is asynchronous; root is already assigned above, and the response handler
        // writes into it.
        loadStories();


        // Kiosk mode hides bottom navigation items 1 to 3 and leaves item 0 visible.
        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))
        {
            BottomNavigationView navView = Utility.mem().ma.findViewById(R.id.nav_view);

            BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);
            menuView.getChildAt(1).setVisibility(View.INVISIBLE);
            menuView.getChildAt(2).setVisibility(View.INVISIBLE);
            menuView.getChildAt(3).setVisibility(View.INVISIBLE);

        }

        return root;
    }

    private void checkAndAction(StoryItem si)
    {
        // MENU stories act only while servizioAttivo is "1", and LINK stories open their url in an
        // external viewer. Any other type, such as NESSUNA, does nothing.
        if(si.tipo.equals("MENU") && Utility.mem().servizioAttivo.equals("1")) {
            showPietanza(si);
        }
        else if(si.tipo.equals("LINK"))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(si.url)));
        }

    }

    private void showPietanza(final StoryItem si)
    {
        if(!Utility.hasConnectivity(Utility.mem().ma, true))
        {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }

        // Uses ports 80 and 443 for http and https.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String token = "";
        // With no logged-in user the token is sent as an empty string.
        if(Utility.mem().getUserLogged(getContext())!=null)
        {
            token = Utility.mem().getUserLogged(getContext()).token;
        }

        RequestParams rp = new RequestParams();
        rp.add("IDResource", si.value);
        rp.add("token", token);

        client.post(Utility.mem().urlService+"?action=getResource&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, rp, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // the user has left the stories meanwhile
                if (!isAdded()) return;

                try{

                    JSONArray jArr = new JSONArray(responseString);

                    // Each array element opens its own detail activity; an element that fails to
                    // parse is logged and skipped, and the rest still run.
                    for(int i=0; i<jArr.length(); i++) {
                        try {
                            Pietanza pietanza = new Pietanza();
                            pietanza.loadData(jArr, i);

                            Intent intent = new Intent(getContext(), PietanzaDetailActivity.class);

                            // putExtra with this object compiles only if Pietanza is Serializable
                            // or Parcelable.
                            intent.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, pietanza);

                            startActivity(intent);

                        } catch (Exception e) {
                            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                        }
                    }

                    // After the detail screens are launched, the story sequence restarts at the
                    // first item with a reset bar.
                    costruisciStorie();
                }
                catch (Exception e)

                {
                    Log.i("ERRORE JsonARRAY",e.getMessage());
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
            }
        });
    }

    private void loadStories()
    {
        if(!Utility.hasConnectivity(Utility.mem().ma, true))
        {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams rp = new RequestParams();

        String crtLocation = Utility.mem().location;
        // An aggregator build asks for the stories of the aggregatore id instead of the current
        // location.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {

            crtLocation = Utility.mem().aggregatore;
        }
        // AXON kiosks add IDStoriesType "2" to the request; other builds send no parameters.
        if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
            rp.add("IDStoriesType", "2");
        }
        client.post(Utility.mem().urlService+"?action=getStories&IDLocation="+crtLocation+"&IDLang="+Utility.mem().lang, rp, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("STORIES","RESULT:"+ responseString+ Utility.mem().urlService);
                fillStories(responseString);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
            }
        });
    }

    private void fillStories(String json)
    {
        // Clearing first makes a repeated response replace the list rather than append to it. If
        // the whole string is not a JSON array, the list stays empty, costruisciStorie is skipped
        // and the screen keeps its previous contents.
        stories.clear();

        try{

            JSONArray jArr = new JSONArray(json);

            for(int i=0; i<jArr.length(); i++) {
                try {
                    StoryItem l = new StoryItem();
                    l.loadData(jArr, i);

                    stories.add(l);

                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }

            costruisciStorie();
        }
        catch (Exception e)

        {
            Log.i("ERRORE JsonARRAY",e.getMessage());
        }


    }

    private void costruisciStorie()
    {
        ((TextView)root.findViewById(R.id.txtNumStories)).setText("1 "+Utility.mem().getLbl("DI")+" "+stories.size());
        ((ProgressBar)root.findViewById(R.id.progressBar)).setProgress(0);
        // Reset before showStoryItem so that the counter text and the image both start at the
        // first story.
        crtStoryItem = 0;
        showStoryItem();
    }

    private void showStoryItem()
    {
        // Only indices from 0 to size-1 are shown; any other value falls to the reset branch
        // below.
        if(stories.size()>crtStoryItem && crtStoryItem>=0) {
            ImageView imgContentStory = (ImageView) root.findViewById(R.id.imgContentStory);
            Picasso.get().load(Utility.mem().baseURLimage + stories.get(crtStoryItem).image).into(imgContentStory);

            ImageView imgUp = (ImageView) root.findViewById(R.id.imgUp);
            TextView txtAction = (TextView) root.findViewById(R.id.txtAction);

            // NESSUNA stories hide the call-to-action. AXON kiosks hide it for every story, but a
            // top swipe still triggers the action.
            if (stories.get(crtStoryItem).tipo.equals("NESSUNA")) {
                imgUp.setVisibility(View.INVISIBLE);
                txtAction.setVisibility(View.INVISIBLE);

            } else {
                if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                    imgUp.setVisibility(View.INVISIBLE);
                    txtAction.setVisibility(View.INVISIBLE);
                }
                else {
                    imgUp.setVisibility(View.VISIBLE);
                    txtAction.setVisibility(View.VISIBLE);
                    txtAction.setText(stories.get(crtStoryItem).testoCTA);
                }
            }
            ((TextView) root.findViewById(R.id.txtNumStories)).setText((crtStoryItem + 1) + " " + Utility.mem().getLbl("DI") + " " + stories.size());
            // Each shown story restarts the timer from zero, whether it was reached by a swipe or
            // by the previous timer running out.
            startLoading();
        }
        else
        {
            // After the reset, index 0 is valid whenever the list is non-empty, so the recursive
            // call recurses at most once. With an empty list no timer is started and the bar stays
            // at 0.
            crtStoryItem=0;
            ((ProgressBar)root.findViewById(R.id.progressBar)).setProgress(0);

            if(stories.size()>0) {
                showStoryItem();
            }
        }
    }

    /**
     * Timer ticks counter, in units of 3 per tick; the bar shows time/10.
     */
    private int time =0;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the story timer stops with the view; a new view starts its own
        h.removeCallbacksAndMessages(null);
    }

    private void startLoading()
    {

        // Cancels the pending tick of the previous story so that only one timer ever advances
        // crtStoryItem.
        if(r!=null)
        {
            h.removeCallbacks(r);
            // Reset happens only here; the very first call relies on the field starting at 0.
            time = 0;
        }
        // advance the progress bar every 50 ms; when it is full, move to the next story
        r = new Runnable() {
            @Override
            public void run() {
                ((ProgressBar)root.findViewById(R.id.progressBar)).setProgress(time/10,true);
                time=time+3;

                // Worked timing: tick n sets the bar to 3(n-1)/10 and then raises time to 3n. Tick
                // 367 sets the bar to 1098/10 = 109 and raises time to 1101, so 110 is no longer
                // below 110. That moves to the next story after about 367 × 50 ms ≈ 18.4 s.
                if(time/10<110)
                {
                    Log.d("TimerExample", "Going for... " + time);
                    h.postDelayed(this, 50);
                }
                else
                {
                    crtStoryItem++;
                    showStoryItem();
                }



            }
        };

        // The first tick runs 50 ms after the story is shown.
        h.postDelayed(r, 50);
    }


    }
