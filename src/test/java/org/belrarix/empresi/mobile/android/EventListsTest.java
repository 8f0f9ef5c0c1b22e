/*
 * Exercises the DVO's pending-events list and the sent list. A refresh fetches events in the
 * background and stores them with status N. Edit and send either opens the editor or, for an event
 * already sent on, moves it to the sent list, and the main menu badge counts the stored pending
 * events. chooseAction picks a row's action by its label, and texts reads the row labels after
 * draining the main looper.
 */
package org.belrarix.empresi.mobile.android;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrarix.empresi.mobile.android.activities.EditOutbreakActivityNew;
import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.activities.OutbreaksListActivity;
import org.belrarix.empresi.mobile.android.activities.OverviewActivity;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.widgets.BadgeView;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sent list (overview, remove) and the pending events of a DVO. */
// OutbreaksListActivity keeps the temp directory of the first test that loads it in a static field, and
// Robolectric gives each test its own: the test that needs both events' attachments (pending...) must come first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventListsTest extends AppTestCase {

    @Test
    public void sentListIsFilledByAnEventAlreadySentOnAndOpensItsOverviewAndRemovesIt() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_dvo2);
        OutbreaksListActivity pending = next(menu, OutbreaksListActivity.class);
        // The refresh works in the background, and waitForToast blocks until its completion toast
        // appears.
        shadowOf(pending).clickMenuItem(R.id.action_refresh_dvo_events);
        waitForToast("DVO2 events fetched");
        RecyclerView rows = pending.findViewById(R.id.events_recycler_view);

        // Jinja was sent on by another officer: Edit and send says so and moves it to the sent folder
        chooseAction(rows, 0, pending.getString(R.string.modify_send));
        // The already-sent answer arrives asynchronously, so the alert message is polled rather
        // than read once.
        waitFor(() -> pending.getString(R.string.event_already_sent).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        // the list is refreshed: it no longer shows Jinja (and is empty if Jinja was all it held)
        assertTrue(rows.getVisibility() == View.GONE || !texts(rows).contains("Tentative Foot and mouth disease in Jinja"));
        // No editor may be started for an event that was already sent on.
        assertNull(shadowOf(pending).getNextStartedActivity());

        click(menu, R.id.btn_sent_outbreaks);
        OutbreaksListActivity list = next(menu, OutbreaksListActivity.class);
        rows = list.findViewById(R.id.events_recycler_view);
        assertEquals(Arrays.asList("Tentative Foot and mouth disease in Jinja"), texts(rows));

        chooseAction(rows, 0, list.getString(R.string.overview));
        OverviewActivity overview = next(list, OverviewActivity.class);
        WebView web = overview.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Jinja"));

        // Removing deletes the event from the database by its id, and the empty view appears.
        chooseAction(rows, 0, list.getString(R.string.remove_local_folder));
        assertNull(App.getDatabaseManager().findOutbreakById("UID-SV-0102"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_text_view).getVisibility());
    }

    @Test
    public void pendingEventsAreFetchedStoredAcknowledgedAndCountedOnTheMenu() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_dvo2);
        OutbreaksListActivity list = next(menu, OutbreaksListActivity.class);
        // Before any fetch the list shows its empty view.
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
        // Luweero is not sent on yet: Edit and send opens the editor
        chooseAction(rows, 1, list.getString(R.string.modify_send));
        // The editor is started asynchronously, so the test waits until Robolectric has recorded
        // the start.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(EditOutbreakActivityNew.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // acknowledged: the stand-in has nothing pending any more
        shadowOf(list).clickMenuItem(R.id.action_refresh_dvo_events);
        waitForToast("There are no events pending");
        assertEquals(2, texts(rows).size());

        // A freshly built main menu reads the pending count; the badge is the second child of the
        // button's parent frame.
        MainMenuActivity back = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        View button = back.findViewById(R.id.btn_dvo2);
        ViewGroup frame = (ViewGroup) button.getParent();
        BadgeView badge = (BadgeView) frame.getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    /** Taps the row and picks the action from the dialog it opens. */
    private static void chooseAction(RecyclerView rows, int position, String action) {
        // The action is found by its label, so a missing label fails the assert instead of
        // clicking the wrong index.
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
        // Only bound child views are read, so this checks that every adapter item has a row on
        // screen.
        assertEquals(rows.getAdapter().getItemCount(), out.size());
        return out;
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
