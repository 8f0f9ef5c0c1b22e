/*
 * Robolectric tests that drive three screens as a user would and check what they show. The disease
 * cards and chart screens are reached from the main menu after signing in, while password recovery
 * starts from the login screen. Each test settles pending work by idling the main looper or
 * polling with waitFor before it reads the WebView or the answer text.
 */
package org.belrarix.empresi.mobile.android;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.droidlfv2.widgets.DataComboWidget;

import java.util.ArrayList;

import org.belrarix.empresi.mobile.android.activities.DiseaseCardsActivity;
import org.belrarix.empresi.mobile.android.activities.EMAiLoginActivity;
import org.belrarix.empresi.mobile.android.activities.GraphActivity;
import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.activities.RecomverMyPasswordActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebScreensTest extends AppTestCase {

    @Test
    public void pickingADiseaseLoadsItsCard() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_disease_cards);
        DiseaseCardsActivity cards = next(menu, DiseaseCardsActivity.class);
        DataComboWidget diseases = cards.findViewById(R.id.cmbDisease);
        ShadowWebView page = shadowOf((WebView) cards.findViewById(R.id.webView));
        assertEquals(5, diseases.getAdapter().getCount());
        // Five selections, from index 4 down to 0, so each step moves to a different item than the
        // one before and must cause a load of its own.
        for (int i = 4; i >= 0; i--) {
            diseases.setSelectedItem(i);
            // Runs the work posted to the main looper, so the load that the selection starts has
            // happened before the URL is read.
            shadowOf(Looper.getMainLooper()).idle();
            String id = diseases.getSelectedItem().id;
            assertEquals("file:///android_asset/dcards/" + id + ".html", page.getLastLoadedUrl());
            // AssetManager.open throws when the asset is missing, so this proves that the card the
            // WebView was pointed at really exists in the assets.
            cards.getAssets().open("dcards/" + id + ".html").close();
        }
    }

    @Test
    public void chartScreenShowsTheServersChart() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_graph);
        GraphActivity graph = next(menu, GraphActivity.class);
        ShadowWebView page = shadowOf((WebView) graph.findViewById(R.id.graphWebView));
        // The chart arrives later, as HTML passed to loadDataWithBaseURL, so the test polls until
        // the first one is there.
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<h2>Outbreaks by disease</h2>"));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<rect "));

        ((Spinner) graph.findViewById(R.id.spReportType)).setSelection(1);
        ((Spinner) graph.findViewById(R.id.spChartType)).setSelection(1);
        // Switching both spinners to their second entry must bring a new page whose heading and
        // drawing both change, and both checks must hold on the same latest page.
        waitFor(() -> page.getLastLoadDataWithBaseURL().data.contains("<h2>Outbreaks by diagnosis status</h2>")
                && page.getLastLoadDataWithBaseURL().data.contains("<path "));
    }

    @Test
    public void recoverPasswordShowsTheAnswerAndRefusesABlankField() throws Exception {
        EMAiLoginActivity login = Robolectric.buildActivity(EMAiLoginActivity.class).setup().get();
        clickText(login, "Forgot your password?");
        RecomverMyPasswordActivity recover = next(login, RecomverMyPasswordActivity.class);
        TextView answer = recover.findViewById(R.id.txtRecoverAnswer);

        // A blank field is refused with a toast, and the answer text stays empty.
        clickText(recover, "Send");
        assertTrue(ShadowToast.showedToast("Please enter your user id or e-mail address."));
        assertEquals("", answer.getText().toString());

        ((EditText) recover.findViewById(R.id.etUserIdOrEmail)).setText(" dvo1@example.org ");
        clickText(recover, "Send");
        waitFor(() -> answer.getText().toString().startsWith("A reminder"));
        // The answer masks the local part of the address after its first character.
        assertEquals("A reminder of the credentials of user dvo1 was sent to d***@example.org.", answer.getText().toString());
    }

    /**
     * Clicks the single view in the window whose text contains the given text, and fails with that
     * text as the message when none or several match. It then idles the main looper so the work
     * the click posted has run.
     */
    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
