/*
 * Inflates whatever layout Custom returns for "HOME". After the view exists, the fragment branches
 * on the shared appAvviata flag. On the first showing it copies the service, base and image URLs
 * from string resources into Utility, then calls loadLabels(true). On later showings it asks the
 * shared ma to rebuild its views and recheck the service.
 */
package com.lanbevo.citypizza.CityPizza.ui.Home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

/**
 * The home tab: this flavour's custom home (Custom.getCustomFragment("HOME")). Its first showing
 * loads the location from the service, which starts the app; later ones fill it again.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(new Custom().getCustomFragment("HOME"), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utility m = Utility.mem();
        // The three addresses are stored in the shared Utility before loadLabels(true) runs,
        // because other screens build their request URLs from urlService.
        if (!m.appAvviata) {
            m.urlService = getString(R.string.urlService);
            m.baseURL = getString(R.string.baseURL);
            m.baseURLimage = getString(R.string.baseURLimage);
            new CityGram().loadLabels(true);
        } else {
            // Once the app has started, nothing is reloaded. The existing main screen only runs
            // initAllView and checkServizio(false).
            m.ma.initAllView();
            m.ma.checkServizio(false);
        }
    }
}
