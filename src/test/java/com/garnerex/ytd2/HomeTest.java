/*
 * Robolectric tests for MainActivity's chart grid and its search box. They start the activity and
 * wait for the grid's first title, then check three things. Each country's chart is cached in a
 * file. The picked country is saved in the "location" preferences and restored on the next start.
 * Each search outcome shows its own toast, including after TestHost.hostsDown.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The home chart, and searching songs by name.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /**
     * Builds the activity and grid again, so a test can check what a fresh start shows.
     */
    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.recyclerView);
    }

    /**
     * Polls until the first laid-out cell shows the given title, which also shows the list has
     * loaded.
     */
    private void waitForFirstTitle(String title) {
        TestHost.waitFor(() -> grid.getChildCount() > 0
                && title.equals(((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void showsSavedCountryChartAndCachesIt() {
        startApp();
        waitForFirstTitle("Love in the Rain");
        // Eight chart entries are expected, and the world chart is written to world.txt in the
        // app's files folder.
        assertEquals(8, grid.getAdapter().getItemCount());
        assertTrue(new File(activity.getFilesDir(), "world.txt").exists());

        // With hosts down, the second start can only get the chart from the cached file.
        TestHost.hostsDown();
        startApp();
        waitForFirstTitle("Love in the Rain");
    }

    @Test
    public void pickedCountryShowsItsChartAndIsSaved() {
        startApp();
        waitForFirstTitle("Love in the Rain");
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Position 3 is India in the spinner order checked by MainActivityTest.
        spinner.setSelection(3);
        waitForFirstTitle("Monsoon Love");
        // The pick is stored under the "location" key of the "location" preferences file.
        assertEquals("India", activity.getSharedPreferences("location", 0).getString("location", null));

        startApp();
        // A fresh start restores the saved pick to position 3 before loading that country's chart.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        waitForFirstTitle("Monsoon Love");
    }

    @Test
    public void countryWithoutChartShowsMessage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Position 1 is Brazil, which has no chart to show here, so the failure toast appears.
        TestHost.waitFor(() -> "Can't find Bilboards! Try again later!".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's setSelection reports the pick at once and after layout: each try fetches,
        // as the error answer is not kept as the country's chart
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // No cache file is left for the country.
        assertFalse(new File(activity.getFilesDir(), "brazil.txt").exists());
    }

    @Test
    public void searchShowsMatchesAndClearingShowsChart() {
        startApp();
        waitForFirstTitle("Love in the Rain");
        SearchView search = activity.findViewById(R.id.searchTextInputEditText);
        search.setQuery("neon avenue", true);
        // The adapter is read again on each poll because it may be replaced for results; two
        // matches are expected.
        TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        TestHost.waitFor(() -> ((TextView) grid.getChildAt(0).findViewById(R.id.artist)).getText().toString().equals("Neon Avenue"));

        // Clearing the text without submitting brings back the full eight-entry chart.
        search.setQuery("", false);
        waitForFirstTitle("Love in the Rain");
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void searchMessages() {
        startApp();
        SearchView search = activity.findViewById(R.id.searchTextInputEditText);
        // SearchView submits no empty text; the listener's own branch is reached directly.
        ReflectionHelpers.<SearchView.OnQueryTextListener>getField(search, "mOnQueryChangeListener").onQueryTextSubmit("");
        assertEquals("Input something", ShadowToast.getTextOfLatestToast());

        // A query with no matches gets its own toast, which differs from the failed-search toast
        // below.
        search.setQuery("xyz", true);
        TestHost.waitFor(() -> "No results found!".equals(ShadowToast.getTextOfLatestToast()));

        TestHost.hostsDown();
        // With hosts down, a search ends in the try-later toast.
        search.setQuery("love", true);
        TestHost.waitFor(() -> "Can't search now! Try again later!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
