/*
 * Drives the outbreak map end to end: it signs in, grants location permissions, fixes a GPS
 * position, opens the map from the main menu and then changes the search filter through its
 * dialog. Each expected result is a set of locality names. The names are read off the markers,
 * which are found by walking the map fragment's view tree for views tagged with a Marker whose own
 * tag is an Outbreak. The steps must run in this order, because each search starts from the map
 * and filter that the previous step left. It ends with a search against an unreachable server and
 * one on an activity that was only created.
 */
package org.belrarix.empresi.mobile.android;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import com.google.android.gms.maps.model.Marker;
import com.obleria.droidlfv2.widgets.DataComboWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.activities.OutbreakMapActivityNew;
import org.belrarix.empresi.mobile.android.activities.OverviewActivity;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Outbreaks near the platform's position, the filter dialog and a marker's overview. */
public class MapTest extends AppTestCase {

    @Test
    public void markersNearKampalaAreFilteredAndOpenTheOverview() throws Exception {
        // signIn comes from AppTestCase and hands back the main menu reached after signing in.
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        // Permissions are granted on the application shadow, so any activity started later finds
        // them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow of the menu's LocationManager is used to enable the GPS provider and feed it
        // a fix.
        ShadowLocationManager gps = shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location kampala = new Location(LocationManager.GPS_PROVIDER);
        kampala.setLatitude(0.3476);
        kampala.setLongitude(32.5825);
        kampala.setTime(System.currentTimeMillis());
        // simulateLocation makes the fix the provider's last known location and passes it to
        // registered listeners.
        gps.simulateLocation(kampala);

        click(menu, R.id.btn_map);
        // next comes from AppTestCase and yields the OutbreakMapActivityNew started from the menu.
        OutbreakMapActivityNew map = next(menu, OutbreakMapActivityNew.class);
        // a pilot user sees the last 3 months within 300 km: not Entebbe (100 days), not the Kenyan coast
        waitFor(() -> localities(map).equals(new HashSet<>(Arrays.asList("Wakiso", "Mukono"))));

        shadowOf(map).clickMenuItem(R.id.mnu_search_filter);
        // The filter dialog opens from the options menu item and is fetched as the latest dialog
        // Robolectric recorded.
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.spMonths)).setSelection(4); // All
        ((Spinner) filter.findViewById(R.id.spRadius)).setSelection(2); // 300
        ((DataComboWidget) filter.findViewById(R.id.cmbDiseaseNearMe)).setSelectedItem("HPAI");
        // btnSearch runs the search with the three chosen values; waitFor polls until the marker
        // set matches, so the comparison does not depend on when the results arrive.
        filter.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> localities(map).equals(new HashSet<>(Arrays.asList("Mukono", "Mbarara"))));

        for (View view : markers(map)) {
            // The Mbarara marker is picked by the locality of the Outbreak on its Marker, and
            // clicking that view is how a marker tap reaches the map here.
            if ("Mbarara".equals(((Outbreak) ((Marker) view.getTag()).getTag()).generalInfo.localityName)) view.performClick();
        }
        OverviewActivity overview = next(map, OverviewActivity.class);
        WebView web = overview.findViewById(R.id.webview);
        // The overview renders the clicked outbreak as HTML in its WebView, so the locality must
        // appear in the last data loaded with a base URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Mbarara"));

        // the dialog opens on the filter in force; a radius of All has no distance limit
        shadowOf(map).clickMenuItem(R.id.mnu_search_filter);
        filter = ShadowDialog.getLatestDialog();
        Spinner radius = filter.findViewById(R.id.spRadius);
        DataComboWidget disease = filter.findViewById(R.id.cmbDiseaseNearMe);
        // The spinners are read as their selected strings and the combo as its SimpleEntity id;
        // they must hold the values chosen for the previous search.
        assertEquals(Arrays.asList("All", "300", "HPAI"), Arrays.asList(
                ((Spinner) filter.findViewById(R.id.spMonths)).getSelectedItem(), radius.getSelectedItem(), disease.getSelectedItem().id));
        radius.setSelection(4);
        disease.setSelectedItem("RVF");
        filter.findViewById(R.id.btnSearch).performClick();
        // Once the distance limit is lifted, only the RVF outbreak on the coast matches, so the
        // set holds that single locality.
        waitFor(() -> localities(map).equals(new HashSet<>(Arrays.asList("Mombasa"))));

        // a search the server can't answer says why
        setAppRoot("http://127.0.0.1:1/");
        // The app root was just pointed at port 1 on the loopback address, where the connection is
        // refused, and waitForToast expects that error text in a toast.
        map.onSearchButtonClicked(3, 300, "");
        waitForToast("Connection refused");

        // a search before the map is ready waits for it
        OutbreakMapActivityNew early = Robolectric.buildActivity(OutbreakMapActivityNew.class).create().get();
        // create() alone stops the lifecycle before start and resume.
        early.onSearchButtonClicked(3, 300, "");
    }

    /**
     * Gathers every marker's locality into a set, so marker order and repeated localities don't
     * affect the comparisons.
     */
    private static HashSet<String> localities(OutbreakMapActivityNew map) {
        HashSet<String> out = new HashSet<>();
        for (View view : markers(map)) {
            out.add(((Outbreak) ((Marker) view.getTag()).getTag()).generalInfo.localityName);
        }
        return out;
    }

    /** The stand-in map shows each marker as a view tagged with its Marker. */
    private static List<View> markers(OutbreakMapActivityNew map) {
        List<View> out = new ArrayList<>();
        // The walk starts at the map fragment's root view, so the fragment must already be
        // attached with its view created.
        collect(map.getSupportFragmentManager().findFragmentById(R.id.map).getView(), out);
        return out;
    }

    /**
     * Depth-first walk: a view is added when its tag is a Marker, and its children are visited
     * whether or not it matched, so nested marker views are found too.
     */
    private static void collect(View view, List<View> out) {
        if (view.getTag() instanceof Marker) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
