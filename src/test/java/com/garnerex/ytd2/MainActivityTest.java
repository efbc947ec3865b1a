/*
 * A single Robolectric test that builds MainActivity and checks its start-up layout: a toolbar
 * used as the action bar, a drawer menu of seven items, and the country spinner's entries in
 * order, starting with World.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarDrawerAndCountries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.getSupportActionBar());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The drawer must hold exactly seven items.
        assertEquals(7, drawer.size());

        Spinner spinner = activity.findViewById(R.id.spinner);
        List<String> countries = new ArrayList<>();
        // Reads every adapter item, not only the visible ones, so the whole list is compared.
        for (int i = 0; i < spinner.getCount(); i++)
            countries.add((String) spinner.getItemAtPosition(i));
        // This order fixes the positions other tests rely on, such as 1 for Brazil and 3 for
        // India.
        assertEquals(Arrays.asList("World", "Brazil", "Canada", "India", "Malaysia", "Mexico", "Norway",
                "Saudi-Arabia", "Switzerland", "Thailand", "United-Kingdom", "United-States"), countries);
    }
}
