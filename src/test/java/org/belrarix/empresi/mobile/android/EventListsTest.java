package org.belrarix.empresi.mobile.android;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.activities.OutbreaksListActivity;
import org.belrarix.empresi.mobile.android.activities.OverviewActivity;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.widgets.BadgeView;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the sent list (overview, remove) and the pending events of a DVO. */
public class EventListsTest extends AppTestCase {

    @Test
    public void sentListOpensTheOverviewAndRemovesOneOutbreakKeepingTheOthers() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        saveSent("UID-T-1", "Wakiso", "ASF", 3);
        saveSent("UID-T-2", "Mukono", "HPAI", 2);
        saveSent("UID-T-3", "Jinja", "FMD", 1);
        click(menu, R.id.btn_sent_outbreaks);
        OutbreaksListActivity list = next(menu, OutbreaksListActivity.class);
        RecyclerView rows = list.findViewById(R.id.events_recycler_view);
        assertEquals(Arrays.asList("Confirmed Foot and mouth disease in Jinja",
                "Confirmed Highly pathogenic avian influenza in Mukono",
                "Confirmed African swine fever in Wakiso"), texts(rows));

        chooseAction(rows, 1, list.getString(R.string.overview));
        OverviewActivity overview = next(list, OverviewActivity.class);
        WebView web = overview.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Mukono"));

        chooseAction(rows, 1, list.getString(R.string.remove_local_folder));
        assertNull(App.getDatabaseManager().findOutbreakById("UID-T-2"));
        assertEquals(Arrays.asList("Confirmed Foot and mouth disease in Jinja",
                "Confirmed African swine fever in Wakiso"), texts(rows));
    }

    @Test
    public void pendingEventsAreFetchedStoredAcknowledgedAndCountedOnTheMenu() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_dvo2);
        OutbreaksListActivity list = next(menu, OutbreaksListActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_text_view).getVisibility());

        shadowOf(list).clickMenuItem(R.id.action_refresh_dvo_events);
        waitForToast("DVO2 events fetched");
        RecyclerView rows = list.findViewById(R.id.events_recycler_view);
        assertEquals(Arrays.asList("Tentative Foot and mouth disease in Jinja",
                "Tentative African swine fever in Luweero"), texts(rows));
        assertEquals(2, App.getDatabaseManager().findOutbreaksByStatus("N").getCount());
        Outbreak event = App.getDatabaseManager().findOutbreakById("UID-SV-0101");
        assertTrue(event.isNotification);
        assertEquals("Grace+Namubiru", event.originator);

        // acknowledged: the stand-in has nothing pending any more
        shadowOf(list).clickMenuItem(R.id.action_refresh_dvo_events);
        waitForToast("There are no events pending");
        assertEquals(2, texts(rows).size());

        MainMenuActivity back = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        View button = back.findViewById(R.id.btn_dvo2);
        ViewGroup frame = (ViewGroup) button.getParent();
        BadgeView badge = (BadgeView) frame.getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    private static void saveSent(String uid, String locality, String disease, int daysAgo) {
        Outbreak o = new Outbreak(false);
        o.uid = uid;
        o.generalInfo.localityName = locality;
        o.diagnosis.disease = disease;
        o.diagnosis.status = "CONFIRMED";
        o.sentDate = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        o.sentChannel = "Internet";
        assertTrue(App.getDatabaseManager().saveOutbreak(o));
    }

    /** Taps the row and picks the action from the dialog it opens. */
    private static void chooseAction(RecyclerView rows, int position, String action) {
        rows.getChildAt(position).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = Arrays.asList(dialog.getItems()).indexOf(action);
        assertTrue(item >= 0);
        dialog.clickOnItem(item);
        idleMain();
    }

    private static List<String> texts(RecyclerView rows) {
        idleMain();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        assertEquals(rows.getAdapter().getItemCount(), out.size());
        return out;
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
