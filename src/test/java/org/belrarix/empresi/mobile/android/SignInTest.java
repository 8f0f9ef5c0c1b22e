/*
 * Checks the login screen: a valid user's sign-in stores the user and pilot and loads reference
 * data, while blank fields and a wrong password leave the user on the login screen.
 */
package org.belrarix.empresi.mobile.android;

import android.widget.EditText;

import org.belrarix.empresi.mobile.android.activities.EMAiLoginActivity;
import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.application.App;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestCase {

    @Test
    public void validUserLoadsReferenceDataAndOpensThePilotMenu() throws Exception {
        // After sign-in the preferences hold the user and pilot ids, ASF has a description in the
        // reference data and the menu title names the pilot country.
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        assertEquals(DVO, App.getInstance().preferences.userId);
        assertEquals("2", App.getInstance().preferences.idPilot);
        assertTrue(App.getDatabaseManager().getDescription("dlf_entity", "ASF", "").length() > 0);
        assertTrue(menu.getTitle().toString().contains("Uganda"));
    }

    @Test
    public void wrongPasswordAndBlankFieldsAreRefused() throws Exception {
        EMAiLoginActivity login = Robolectric.buildActivity(EMAiLoginActivity.class).setup().get();
        login.userLogin(null);
        // The blank-field toast is checked without waiting, so it is shown synchronously.
        assertTrue(ShadowToast.showedToast("Check userid/email and password"));

        ((EditText) login.findViewById(R.id.etUserId)).setText(DVO);
        ((EditText) login.findViewById(R.id.etUserPassword)).setText("not-the-password!");
        login.userLogin(null);
        // A wrong password brings the server's message later, so the test waits for the toast and
        // then confirms the login activity is not finishing.
        waitForToast("User not enabled");
        assertFalse(login.isFinishing());
    }
}
