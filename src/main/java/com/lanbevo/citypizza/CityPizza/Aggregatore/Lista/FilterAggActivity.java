/*
 * Lets the user pick marketplace tags that filter the home list. onCreate wires the apply button
 * first, then posts getTags for the marketplace and language. The response fills tags and a
 * parallel list of names, shows the names in a multiple-choice list, and pre-ticks every tag whose
 * id is already in mem().ma.filtriAgg. Apply replaces filtriAgg with the ticked tags, looked up by
 * position, and closes the screen. Positions match indexes in tags because the same loop adds to
 * both lists.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore.Lista;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.FilterItem;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The marketplace's tags; the ticked ones become the home's filters (MainActivity.filtriAgg). */
public class FilterAggActivity extends AppCompatActivity {
    /**
     * Indexes match the list's rows. The list stays empty until the response arrives, so pressing
     * apply before then leaves filtriAgg empty.
     */
    private final List<FilterItem> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_agg);
        setTitle(Utility.mem().getLbl("FILTRI"));
        Button apply = (Button) findViewById(R.id.bttApplica);
        apply.setText(Utility.mem().getLbl("APPLICA"));
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A position that was never ticked, or is absent from the array, reads as false in
                // ticked.get.
                SparseBooleanArray ticked = ((ListView) findViewById(R.id.listFilter)).getCheckedItemPositions();
                // Clearing first makes filtriAgg hold exactly the ticked tags, so any that were
                // unticked drop out.
                Utility.mem().ma.filtriAgg.clear();
                for (int i = 0; i < tags.size(); i++) {
                    if (ticked.get(i)) {
                        Utility.mem().ma.filtriAgg.add(tags.get(i));
                    }
                }
                finish();
            }
        });
        Utility m = Utility.mem();
        new AsyncHttpClient(80, 443).post(m.urlService + "?action=getTags&IDMarketplace=" + m.aggregatore + "&IDLang=" + m.lang, new RequestParams(), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                List<String> names = new ArrayList<>();
                try {
                    JSONArray rows = new JSONArray(res);
                    for (int i = 0; i < rows.length(); i++) {
                        FilterItem tag = new FilterItem();
                        tag.id = rows.getJSONObject(i).getString("IDTag");
                        tag.nome = rows.getJSONObject(i).getString("Nome");
                        tags.add(tag);
                        names.add(tag.nome);
                    }
                } catch (Exception e) {
                    // The list below is still built, holding the rows read before the parse
                    // failed.
                    Utility.mem().showError(e.getMessage(), FilterAggActivity.this);
                }
                ListView list = (ListView) findViewById(R.id.listFilter);
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                list.setAdapter(new ArrayAdapter<>(FilterAggActivity.this, android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; i < tags.size(); i++) {
                    for (FilterItem on : Utility.mem().ma.filtriAgg) {
                        // The OR keeps a tick once any saved filter has matched; otherwise a later
                        // non-matching filter would untick it. Example: with tags A and B and
                        // filtriAgg holding only B, row 1 ends ticked and row 0 stays unticked.
                        list.setItemChecked(i, list.isItemChecked(i) || on.id.equals(tags.get(i).id));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // The list stays empty, so apply would clear the filters.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this screen as mem().crt each time it comes to the front.
        Utility.mem().crt = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so its interceptors apply to every view this screen
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
