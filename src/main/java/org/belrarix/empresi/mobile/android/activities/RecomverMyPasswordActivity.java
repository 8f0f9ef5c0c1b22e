/*
 * Asks the server to remind a user of their credentials through a SOAP 1.1 "remindUserCredentials"
 * call, and shows whatever text comes back. remindCredentials checks the input on the UI thread,
 * shows a wait message and starts a RemindTask. The task runs remindFromServer off the main
 * thread, and onPostExecute replaces the wait message with the result. remindFromServer turns
 * every failure into a localized message, so the task always has text to show.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.utilities.NetworkConnectionUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Lets a user who forgot the credentials ask the server to send them, by user id or e-mail. The
 * server's answer is shown as it comes.
 */
public class RecomverMyPasswordActivity extends AppCompatActivity {

    private static final String LOG_TAG = RecomverMyPasswordActivity.class.getSimpleName();

    public static final String REMIND_METHOD = "remindUserCredentials";

    EditText etUserIdOrEmail;
    TextView txtRecoverAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        etUserIdOrEmail = (EditText) findViewById(R.id.etUserIdOrEmail);
        txtRecoverAnswer = (TextView) findViewById(R.id.txtRecoverAnswer);
    }

    /**
     * Bound to the button in the layout (android:onClick).
     */
    public void remindCredentials(View view) {
        String userIdOrEmail = etUserIdOrEmail.getText().toString().trim();
        // The input is trimmed first, so whitespace-only input counts as empty and no request is
        // sent.
        if (userIdOrEmail.length() == 0) {
            Toast.makeText(this, getString(R.string.recover_enter_user_id_or_email), Toast.LENGTH_SHORT).show();
            return;
        }
        // The wait text stays until RemindTask.onPostExecute overwrites it with the answer.
        txtRecoverAnswer.setText(getString(R.string.recover_please_wait));
        new RemindTask().execute(userIdOrEmail);
    }

    String remindFromServer(String userIdOrEmail) {
        SoapObject request = new SoapObject(NetworkConnectionUtils.NAME_SPACE, REMIND_METHOD);
        request.addProperty("userIdOrEmail", userIdOrEmail);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(NetworkConnectionUtils.URL);

        try {
            // The SOAP action is the namespace and the method name joined with nothing between
            // them.
            androidHttpTransport.call(NetworkConnectionUtils.NAME_SPACE + REMIND_METHOD, envelope);
            SoapObject soapData = (SoapObject) envelope.bodyIn;
            // The server's answer is the first property of the response body, read as text.
            return soapData.getProperty(0).toString();
        } catch (ArrayIndexOutOfBoundsException ai) {
            // The answer has no return value.
            return getString(R.string.recover_no_answer);
        } catch (Exception e) {
            // Any other failure, network errors included, is logged at debug level and shown as
            // the generic failure message.
            Log.d(LOG_TAG, "There are issues: " + e.toString());
            return getString(R.string.recover_failed);
        }
    }

    private class RemindTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return remindFromServer(params[0]);
        }

        @Override
        protected void onPostExecute(String answer) {
            txtRecoverAnswer.setText(answer);
        }
    }
}
