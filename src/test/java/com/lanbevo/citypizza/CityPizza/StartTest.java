package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launchShowsTheLocationOpenWithItsFiveTabs() {
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor(() -> address.getText().length() > 0);
        assertEquals("Via Roma 1, Milano", address.getText().toString());
        Button order = main.findViewById(R.id.bttStartPizza);
        assertTrue(order.getText().toString().contains("ORDINAPIZZAORA"));
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(5, tabs.getMenu().size());
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) tabs.getBackground()).getColor());
    }
}
