/*
 * Styling and wiring hooks for one flavour of the app: other code calls these methods to give
 * text, buttons, the action bar, the bottom navigation and dialogs this flavour's fonts and
 * colours, to fill in the home screen, and to manage push-topic subscriptions. Nearly every method
 * reads shared state from Utility.mem(), including the main activity ma, colour strings, labels,
 * base URL and current location, so that state must be set before they run. The two location ids
 * 45 and 46 recur across the location list, the home-screen city images and the topic names, and
 * must stay in step.
 */
package com.lanbevo.citypizza.CityPizza;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.BaselineLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanbevo.citypizza.CityPizza.Convenzioni.MyQrCodeActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.TypefaceSpan;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AppCompatActivity, but its methods work through Utility.mem().ma rather than through
 * this instance's own window or resources.
 */
public class Custom extends AppCompatActivity {

    public String orderByDefault = "";

    public String recuperaVia = "";
    /**
     * Starts at -1.
     */
    public int logoInt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public String getBasePath() {
        return("");
    }

    public boolean isDetailFullscreen() {
        return(true);
    }

    /**
     * Maps a screen label to a layout id; any label other than "HOME" falls through the switch and
     * returns -1, and a null label throws NullPointerException because switching on a String calls
     * hashCode.
     */
    public int getCustomFragment(String label) {
        int frag=-1;
        switch (label) {
            case "HOME":
                frag = R.layout.fragment_home_custom;
                break;
        }
        return(frag);
    }

    public void test() {
        Log.i("GINGU","SONO IN LOCALE");
    }


    public int getSectionHeight() {
       return(140);
    }
    /**
     * Builds the asset path from the bare name, so "JosefinSans-SemiBold" loads
     * "fonts/JosefinSans-SemiBold.ttf"; the font is read from the main activity's assets on each
     * call, with no caching here.
     */
    public Typeface getFont(String fontName) {
        return Typeface.createFromAsset(Utility.mem().ma.getAssets(),  "fonts/" + fontName + ".ttf");

    }

    public void numeroQrCodeObbligatorio(EditText txt) {

    }
    /**
     * Sets the cover image to half the screen height less 110 pixels; on a 1920-pixel-tall display
     * that is 960 - 110 = 850. Only the layout params are changed, so the new height takes effect
     * at the next layout pass.
     */
    public void customCoverDetail(final ImageView image) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Utility.mem().ma.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;

        image.getLayoutParams().height=(height/2)-110;


    }
    /**
     * With font true the text gets the semibold face and the shared tab-bar colour; otherwise it
     * gets the regular face and a fixed grey. Size is passed straight to setTextSize, so it is
     * read as sp.
     */
    public void setFontText(TextView text, boolean font, int size) {
        text.setTextSize(size);
        if (font) {
            text.setTypeface(getFont("JosefinSans-SemiBold"));
            text.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        } else {
            text.setTextColor(Color.parseColor("#666666"));
            text.setTypeface(getFont("JosefinSans-Regular"));
        }
    }

    /** A text in one of the flavour's named styles (DESCRIZIONEPRODOTTO: a dish's description). */
    public void setStyle(TextView text, String style) {
        // Any other style name leaves the text untouched; a null style throws NullPointerException
        // at equals.
        if (style.equals("DESCRIZIONEPRODOTTO")) {
            text.setTypeface(getFont("JosefinSans-Light"));
            text.setTextColor(Color.parseColor(Utility.mem().ColorText));
        }
    }

    public void setFontTextSezione(ImageView img, TextView text, boolean font, int size) {

    }
    public void sistemaVistaRegister(RegistratiActivity act) {

    }


    /**
     * Returns true only for "TAKEAWAY" or "DELIVERY", after appending a row holding an image and
     * the restyled button to container; for any other type the row is built but never attached and
     * the button is left as it was.
     */
    public boolean skinAlert(String type, Button button, LinearLayout container) {

        boolean skinned=false;
        LinearLayout rowType= new LinearLayout(Utility.mem().ma);
        LinearLayout.LayoutParams layoutParam= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0,40,0,40);
        rowType.setLayoutParams(layoutParam);
        rowType.setOrientation(LinearLayout.HORIZONTAL);

        Display display = Utility.mem().ma.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Widths are fractions of the screen width: on a 1080-pixel screen the image gets
        // (int)(1080/2.7) = 400 and the button (int)(1080/2.8) = 385, both 230 pixels tall.
        int imgWidth=(int)(size.x/2.7);

        int buttonWidth=(int)(size.x/2.8);

        if(type.equals("TAKEAWAY") || type.equals("DELIVERY")) {
            button.setBackgroundColor(Color.parseColor("#ffffff") );
            ImageView img = new ImageView(Utility.mem().ma);
            LinearLayout.LayoutParams layoutParamImg= new LinearLayout.LayoutParams(imgWidth, 230);
            img.setLayoutParams(layoutParamImg);
            if (type.equals("TAKEAWAY")) {
                img.setImageDrawable(Utility.mem().ma.getResources().getDrawable(R.drawable.gen_takeaway));
            }
            else {
                img.setImageDrawable(Utility.mem().ma.getResources().getDrawable(R.drawable.gen_delivery));
            }
            button.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
            LinearLayout.LayoutParams layoutParamButton= new LinearLayout.LayoutParams(buttonWidth, 230);

            button.setLayoutParams(layoutParamButton);
           button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // The white background set above is replaced by no background here, so the button
            // shows only its text next to the image.
            button.setBackground(null);
            button.setTypeface(getFont("JosefinSans-SemiBold"));
            button.setTextSize(24);

            rowType.addView(img);
            // Image is added before the button, so the picture sits on the left of the row.
            rowType.addView(button);

            container.addView(rowType);
            skinned = true;

        }
        return(skinned);
    }
    /**
     * When elimina is true the semibold face is applied but the button keeps its current text
     * colour; with font false the colour is never touched.
     */
    public void setFontButton(Button btn, boolean font, int size, boolean elimina) {

        btn.setTextSize(size);
        btn.setAllCaps(false);
        if (font) {
            btn.setTypeface(getFont("JosefinSans-SemiBold"));
            if (!elimina) {
                btn.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
            }
        } else {
            btn.setTypeface(getFont("JosefinSans-Regular"));
        }
    }

    /**
     * Same as setFontText but never changes the text colour.
     */
    public void setFontTextLeaveColor(TextView text, boolean font, int size) {
        text.setTextSize(size);
        if (font) {
            text.setTypeface(getFont("JosefinSans-SemiBold"));
        } else {
            text.setTypeface(getFont("JosefinSans-Regular"));
        }
    }

    public void colorSection(TextView txt) {
        txt.setBackgroundColor(Color.parseColor("#f6f0e0"));


    }
    public void setButtonSection(Button btn) {
        // The white MULTIPLY filter goes on the current background, which is then replaced by the
        // flavour drawable, so the final look comes from that drawable.
        btn.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
        btn.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        btn.setAllCaps(false);
        btn.setTypeface(getFont("Myriad Pro Regular"));
        btn.setTextSize(20);
        btn.setBackground(Utility.mem().ma.getResources().getDrawable(R.drawable.layout_bg_genuino));

    }

    public void setCustomActionBar(ActionBar ac) {

        // Wraps the current title and spans the semibold face over its whole length, from 0 to
        // length, so every character is restyled.
        Spannable text = new SpannableString(ac.getTitle());
        text.setSpan(new TypefaceSpan(Utility.mem().ma.getApplicationContext(), "JosefinSans-SemiBold.ttf"), 0 , text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ac.setTitle(text);
    }

    /**
     * Returns the text with one font span over all of it: regular by default, semibold when bold
     * is true.
     */
    public Spannable getCustomFont(String text, boolean bold) {
        String font="JosefinSans-Regular.ttf";
        if (bold) {
            font="JosefinSans-SemiBold.ttf";
        }

        Spannable textSP = new SpannableString(text);
        textSP.setSpan(new TypefaceSpan(Utility.mem().ma.getApplicationContext(), font), 0 , textSP.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return(textSP);
    }

    /**
     * Builds a fresh list of two locations on each call, ids "45" and "46"; these ids match the
     * ones set by the home-screen city images and used in the topic names.
     */
    public List<Location> getLocationGrouped() {
        List<Location> l = new ArrayList<Location>();
        Location lc= new Location();
        lc.id="45";
        lc.name="Locale Alfa";
        l.add(lc);
        Location lt= new Location();
        lt.id="46";
        lt.name="Locale Beta";
        l.add(lt);
        return(l);
    }

    /**
     * Compares the menu item id against the five navigation ids and swaps in this flavour's icon;
     * the messages item gets only a new icon and keeps its title, while the others also get a
     * semibold label from getLbl. Unmatched ids change nothing.
     */
    public void setIconMenu(int item, BottomNavigationItemView itemI) {

        if (item == R.id.navigation_home) {

            Log.i("GINGU","CAMBIO ICONA HOME");
            itemI.setIcon(Utility.mem().ma.getResources().getDrawable(R.drawable.homegenuino));
            itemI.setTitle(getCustomFont(Utility.mem().getLbl("home"), true));
        }
        else if (item == R.id.navigation_ordini) {
            Log.i("GINGU","CAMBIO ICONA HOME");
            itemI.setIcon(Utility.mem().ma.getResources().getDrawable(R.drawable.ordinigenuino));
            itemI.setTitle(getCustomFont(Utility.mem().getLbl("ordini"), true));
        }
        else if (item == R.id.navigation_messaggi) {
            Log.i("GINGU","CAMBIO ICONA HOME");
            itemI.setIcon(Utility.mem().ma.getResources().getDrawable(R.drawable.msggenuino));
        }
        else if (item == R.id.navigation_account) {
            Log.i("GINGU","CAMBIO ICONA HOME");
            itemI.setIcon(Utility.mem().ma.getResources().getDrawable(R.drawable.accountgenuino));
            itemI.setTitle(getCustomFont(Utility.mem().getLbl("profilo"), true));
        }
        else if (item == R.id.navigation_stories) {
            Log.i("GINGU","CAMBIO ICONA HOME");
            itemI.setIcon(Utility.mem().ma.getResources().getDrawable(R.drawable.storiesgenuino));
            itemI.setTitle(getCustomFont(Utility.mem().getLbl("storie"), true));
        }
    }

    public void setNavigationTypeface(BottomNavigationView navigation) {
        Typeface myTypeface =Typeface.createFromAsset(Utility.mem().ma.getAssets(), "fonts/" + "JosefinSans-SemiBold" + ".ttf");

        // Walks the view tree by hand: child 0 of the navigation view is taken as the menu, each
        // of its children as an item container, and only TextViews inside BaselineLayout children
        // get the font. Every child of the menu must be a ViewGroup, or the cast throws
        // ClassCastException.
        ViewGroup menuView = (ViewGroup)navigation.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ViewGroup iconContainer = (ViewGroup)menuView.getChildAt(i);
            for (int j = 0; j < iconContainer.getChildCount(); j++) {
                View item = iconContainer.getChildAt(j);
                if (item instanceof BaselineLayout) {
                    BaselineLayout itemContainer = (BaselineLayout)item;
                    for (int k = 0; k < itemContainer.getChildCount(); k++) {
                        View itemContent = itemContainer.getChildAt(k);
                        if (itemContent instanceof TextView) {
                            ((TextView) itemContent).setTypeface(myTypeface);
                        }
                    }
                }
            }
        }
    }

    public void setFontSection(TextView txt) {
        txt.setTextSize(34);
        txt.setTypeface(getFont("JosefinSans-Light"));
        txt.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
    }

    /**
     * Shows a header dialog whose whole body is the given container, with zero padding, and
     * returns the already-shown dialog so the caller can dismiss it.
     */
    public Dialog skinDialog(LinearLayout container) {
            MaterialStyledDialog.Builder mdBuilder = new MaterialStyledDialog.Builder(Utility.mem().ma)
                    .setDescription("")
                    .setTitle("")
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setHeaderDrawable(R.drawable.gen_lampada)
                    .setHeaderScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setHeaderColor(R.color.white)
                    .setCustomView(container, 0,0,0,0);
            // show() both builds and displays the dialog.
            Dialog dialog= mdBuilder.show();
            return(dialog);
    }

    /**
     * Shown when the QR code is tapped without a logged-in user with a token; the positive button
     * moves the main activity to the account screen so the user can sign in.
     */
    private void showRequireLogin() {

        Custom custom=new Custom();
        new MaterialStyledDialog.Builder(Utility.mem().ma)
                .setDescription(custom.getCustomFont(Utility.mem().getLbl("DESCRIZIONEAREARIS"),false))
                .setTitle(custom.getCustomFont(Utility.mem().getLbl("ACCEDIOENTRA"), true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("HOCAPITO"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Utility.mem().ma.cambiaFragment(R.id.navigation_account);
                    }
                })
                .show();

    }

    /**
     * Looks up the background, QR-code and two city images in the main activity's current view
     * tree, so that layout must already be inflated; a missing id makes findViewById return null
     * and the later setOnClickListener call throws NullPointerException.
     */
    public  void initCustomViewHome() {
        ImageView img= (ImageView)Utility.mem().ma.findViewById(R.id.imgBackground);
        // Image URLs are base URL + the folder string resource + a file name, such as baseURL +
        // folder + "/bg.jpg".
        Picasso.get().load(Utility.mem().baseURL +  Utility.mem().ma.getResources().getString(R.string.folder)+"/bg.jpg").into(img);

        ImageView imgQrCode= (ImageView)Utility.mem().ma.findViewById(R.id.imgQrCode);
        Picasso.get().load(Utility.mem().baseURL +  Utility.mem().ma.getResources().getString(R.string.folder)+"/qrcodegenuino.png").into(imgQrCode);

        imgQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getUserLogged is called twice.
                if (Utility.mem().getUserLogged(Utility.mem().ma)!=null && !Utility.mem().getUserLogged(Utility.mem().ma).token.equals("")) {
                    // Only a non-null logged-in user with a non-empty token reaches the QR-code
                    // screen.
                    Intent p = new Intent(Utility.mem().ma, MyQrCodeActivity.class);
                    Utility.mem().ma.startActivity(p);
                }
                else {
                    showRequireLogin();
                }
            }
        });



        ImageView img_milan= (ImageView)Utility.mem().ma.findViewById(R.id.imgMilano);
        Picasso.get().load(Utility.mem().baseURL +  Utility.mem().ma.getResources().getString(R.string.folder)+"/MI.png").into(img_milan);

        img_milan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared location is set to "45" before the labels are reloaded and the
                // service types re-checked, so both steps run after the change.
                Utility.mem().location="45";
                CityGram cgram = new CityGram();
                cgram.loadLabels(false);
                Utility.mem().ma.checkTipiDiServizio();
            }
        });

        ImageView img_trieste= (ImageView)Utility.mem().ma.findViewById(R.id.imgTrieste);
        Picasso.get().load(Utility.mem().baseURL +  Utility.mem().ma.getResources().getString(R.string.folder)+"/TS.png").into(img_trieste);

        img_trieste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the other city image, with location "46".
                Utility.mem().location="46";
                CityGram cgram = new CityGram();
                cgram.loadLabels(false);
                Utility.mem().ma.checkTipiDiServizio();
            }
        });
    }

    /**
     * Returns a new empty list for every category id.
     */
    public List<Extra> getDataExtra(String id_category_item) {
        List<Extra> list = new ArrayList<Extra>();

        return(list);
    }



    /**
     * Builds two topic names, one per location id: "location" gives the plain location topics and
     * "user" appends the user string, so user "7" gives "citypizza_45_7" and "citypizza_46_7". Any
     * other type leaves both names as empty strings and still passes them on.
     */
    static public void topicSpecifici(String type, boolean isToBeRegistered, String user) {

        String topic1="";
        String topic2="";

        if (type.equals("location")) {
            topic1="citypizza_location_45";
            topic2="citypizza_location_46";
        }
        else if (type.equals("user")) {
            topic1="citypizza_45_"+user;
            topic2="citypizza_46_"+user;
        }


        if (isToBeRegistered
                )  {
            // The two subscriptions are sent separately and each completion only logs its result;
            // nothing waits on them or retries.
            FirebaseMessaging.getInstance().subscribeToTopic(topic1)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            String msg = "FIREBASE TOPIC OK PRIMO";
                            if (!task.isSuccessful()) {
                                msg = "ERROR FIREBASE LOCATION TOPIC OK";
                            }
                            Log.i("FIREBASE CITYPIZZA", msg);
                        }
                    });
            FirebaseMessaging.getInstance().subscribeToTopic(topic2)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            String msg = "FIREBASE TOPIC OK SECONDO";
                            if (!task.isSuccessful()) {
                                msg = "ERROR FIREBASE LOCATION TOPIC OK";
                            }
                            Log.i("FIREBASE CITYPIZZA", msg);
                        }
                    });
        }
        else {
            // Unsubscribing attaches no listener, so its outcome is neither logged nor checked.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic1);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic2);

        }


    }


}
