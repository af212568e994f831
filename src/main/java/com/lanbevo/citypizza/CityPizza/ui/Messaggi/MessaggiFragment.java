/*
 * Shows the logged user's messages. Without a user it shows only a prompt to log in and sends
 * nothing. With one it posts the user's token to getMessaggi and lists each returned JSON object
 * as title, date and text. The adapter is created inside the success callback over a list local to
 * that answer. After the list is set, calcolaMessaggi runs on the shared ma. A failed request
 * leaves the list without an adapter and shows the no-connection message.
 */
package com.lanbevo.citypizza.CityPizza.ui.Messaggi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/** The messages tab: the logged user's messages from the service, which counts them as seen; the unread badge is then counted again. */
public class MessaggiFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_messaggi, container, false);
        final TextView empty = (TextView) root.findViewById(R.id.txtEmpty);
        User user = Utility.mem().getUserLogged(getContext());
        // With no logged user, the empty text asks the user to log in and root is returned at
        // once, with no request and no adapter.
        if (user == null) {
            empty.setText(Utility.mem().getLbl("ACCEDIPERMESSAGGI"));
            return root;
        }
        RequestParams params = new RequestParams();
        params.add("token", user.token);
        new AsyncHttpClient(80, 443).post(Utility.mem().urlService + "?action=getMessaggi&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // A fresh list is built for each answer. Objects parsed before a JSON error stay
                // in it, so if index 2 is not an object, messages 0 and 1 still show after the
                // error message.
                final List<JSONObject> messaggi = new ArrayList<>();
                try {
                    JSONArray rows = new JSONArray(res);
                    for (int i = 0; i < rows.length(); i++) {
                        messaggi.add(rows.getJSONObject(i));
                    }
                } catch (Exception e) {
                    Utility.mem().showError(e.getMessage(), getContext());
                }
                // The empty text is cleared as soon as at least one message was parsed.
                empty.setText(messaggi.isEmpty() ? Utility.mem().getLbl("NESSUNMESSAGGIO") : "");
                ((ListView) root.findViewById(R.id.listMessaggi)).setAdapter(new ArrayAdapter<JSONObject>(root.getContext(), R.layout.messaggi_list_layout, messaggi) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row is reused as is; only its three texts are overwritten
                        // below.
                        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.messaggi_list_layout, parent, false);
                        // Each getView reads from the same list the adapter was built over, so
                        // position p is the p-th object of the answer.
                        JSONObject messaggio = messaggi.get(position);
                        ((TextView) row.findViewById(R.id.txtTitolo)).setText(messaggio.optString("Titolo"));
                        ((TextView) row.findViewById(R.id.txtData)).setText(messaggio.optString("DataIT"));
                        ((TextView) row.findViewById(R.id.txtTesto)).setText(messaggio.optString("Testo"));
                        return row;
                    }
                });
                // Runs after every successful answer, including one whose parsing failed, so the
                // unread count is refreshed once the service has returned the messages.
                Utility.mem().ma.calcolaMessaggi();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On failure the list keeps no adapter, and the empty text stays as the layout set
                // it.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
        return root;
    }
}
