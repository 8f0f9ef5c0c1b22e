/*
 * Lists the locally stored outbreak events whose status matches the status extra of the starting
 * intent. A database cursor feeds an OutBreaksEventsListAdapter in a RecyclerView, and an
 * empty-list text is shown instead when no rows match. Tapping a row opens an action dialog whose
 * choices depend on the folder code, and for rows outside "S" and "D" a background thread first
 * asks the web service whether the event was already sent, marking it sent locally if so. A swipe
 * or the refresh menu item runs GetDvo2EventsTask, which fetches pending events over SOAP, writes
 * their attachments and saves each one. Every change ends by rebuilding the list through
 * handleRecyclerView.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.activities.dialogs.DeleteOutbreakDialogFragment;
import org.belrarix.empresi.mobile.android.adapters.OutBreaksEventsListAdapter;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.FileService;
import org.belrarix.empresi.mobile.android.services.WebServiceClient;
import org.belrarix.empresi.mobile.android.utilities.NetworkConnectionUtils;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class OutbreaksListActivity extends AppCompatActivity implements OutBreaksEventsListAdapter.OutBreakEventClickHandler,
        DeleteOutbreakDialogFragment.DeleteOutbreakDialogListener , LoaderManager.LoaderCallbacks<Cursor> {

    public static final String LOG_TAG = "OutbreaksListActivity";
    /**
     * Lets the anonymous dialog listeners pass the activity as a Context, since this inside them
     * refers to the listener.
     */
    private final Context context = this;
    /**
     * Cursor currently behind the list; row positions reported to onOutBreakEventClicked index
     * into it, so it is reassigned together with each new adapter.
     */
    private Cursor mOutBreakCursor;
    OutBreaksEventsListAdapter mOutBreaksEventsListAdapter;
    private RecyclerView mRecyclerView;
    private TextView mNoEventsTextView;
    /**
     * Labels of the row action dialog; their order must match the case numbers in its click
     * listener, which differ between the "S" folder (two items) and the others (three).
     */
    private CharSequence[] items;
    private String lang;

    /**
     * Folder code from the status extra; "D" and "S" choose the title and dialog actions, "N"
     * alone gets the refresh menu, and any other value takes the else branches. It must be
     * non-null once a row is clicked, as it is compared through folder.equals.
     */
    private String folder;
    private AppPreferences prefs;
    private String isSent;

    /**
     * SOAP namespace, endpoint and action used by getDVO2EventsFromServer; GET_DVO2_EVENTS_METHOD
     * is the remote operation name.
     */
    private static final String NAMESPACE = "http://remote.services.empresi3g.belrarix.org/";
    private static final String WSDL_URL = "https://outbreak-service.example/services/ws/emai";
    public static final String ACTION = "http://outbreak-service.example/services/ws/emai/EmaiServiceRemoteBeanServiceSoapBinding";
    public static final String GET_DVO2_EVENTS_METHOD = "loadPendingEventsList";
    private WebServiceClient wsClient;
    SwipeRefreshLayout dvo2SwipeRefreshLayout;


    /**
     * Prefix for attachment files; saveAttachments appends the file name to it directly, with no
     * separator added.
     */
    private static final String TMP_IMAGES_DIR = FileService.getDir(FileService.TMPFILE_PATH);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String languageToLoad  = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        setContentView(R.layout.outbreaks_list);

        dvo2SwipeRefreshLayout = findViewById(R.id.outbreak_swipe_to_refresh);
        // A swipe shows the layout's own spinner and calls updateDvo2Events; the spinner is
        // stopped in the task's onPostExecute, or at once when offline.
        dvo2SwipeRefreshLayout.setOnRefreshListener(this::updateDvo2Events);

        folder = getIntent().getStringExtra("org.belrarix.empresi.android.OutbreakStatus");
        prefs = App.getInstance().preferences;

        Resources res = getResources();
        wsClient = new WebServiceClient();


        // Title suffix: draft for "D", sent items for "S", otherwise an event label chosen by the
        // idPilot preference, where "3" gives the adt_event string.
        if ("D".equals(folder)){
            setTitle(" " + getString(R.string.event_list) + " - " + getString(R.string.draft));
        }

        else if ("S".equals(folder)) {
            setTitle(" " + getString(R.string.event_list) + " - " + getString(R.string.sent_items));
        } else {

            if (prefs.idPilot.equals("3"))
                    setTitle(" " + getString(R.string.event_list) + " - " + getString(R.string.adt_event));
                else
                    setTitle(" " + getString(R.string.event_list) + " - " + getString(R.string.dvo_event));

        }

        if (getSupportActionBar() != null) {
            showHomeLogo();
        }

        boolean isPilot = prefs.isPilot;


        // Same extra as folder; it selects the rows loaded here and is handed to the adapter.
        String status = getIntent().getStringExtra("org.belrarix.empresi.android.OutbreakStatus");

        mOutBreakCursor = App.getDatabaseManager().findOutbreaksByStatus(status);

        // Hands the cursor's lifecycle to the activity so it is deactivated and closed along with
        // it; each later query is registered the same way.
        startManagingCursor(mOutBreakCursor);

        mRecyclerView = findViewById(R.id.events_recycler_view);
        mNoEventsTextView = findViewById(R.id.empty_text_view);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(layoutManager);

        // The activity is passed as the click handler, so row taps arrive in
        // onOutBreakEventClicked.
        mOutBreaksEventsListAdapter = new OutBreaksEventsListAdapter(status, this);


        // With no rows the adapter is not attached at all and only the empty-list text is visible;
        // a null cursor is handled the same way.
        if (mOutBreakCursor != null && mOutBreakCursor.getCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoEventsTextView.setVisibility(View.GONE);
            mOutBreaksEventsListAdapter.setmCursor(mOutBreakCursor);
            mRecyclerView.setAdapter(mOutBreaksEventsListAdapter);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mNoEventsTextView.setVisibility(View.VISIBLE);
        }

        boolean isTablet = res.getBoolean(R.bool.isTablet);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the "N" folder gets the refresh item, so onOptionsItemSelected can only see that id
        // there.
        if ("N".equals(folder)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.outbreaks_list_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_refresh_dvo_events) {
            // The menu path does not come from a swipe gesture, so the spinner is started by hand
            // before the same refresh runs.
            dvo2SwipeRefreshLayout.setRefreshing(true);
            updateDvo2Events();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void showHomeLogo() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * Re-queries by the intent's status and swaps in a fresh adapter; called after a confirmed
     * deletion, after marking an event sent and after a fetch. When rows exist the list is made
     * visible again even if it was hidden before; when none exist the previous adapter stays
     * attached but the list is hidden.
     */
    private void handleRecyclerView() {

        String status = getIntent().getStringExtra("org.belrarix.empresi.android.OutbreakStatus");

        mOutBreakCursor = App.getDatabaseManager().findOutbreaksByStatus(status);

        startManagingCursor(mOutBreakCursor);

        mRecyclerView = findViewById(R.id.events_recycler_view);
        mNoEventsTextView = findViewById(R.id.empty_text_view);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(layoutManager);

        mOutBreaksEventsListAdapter = new OutBreaksEventsListAdapter(status, this);


        if (mOutBreakCursor != null && mOutBreakCursor.getCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoEventsTextView.setVisibility(View.GONE);
            mOutBreaksEventsListAdapter.setmCursor(mOutBreakCursor);
            mRecyclerView.setAdapter(mOutBreaksEventsListAdapter);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mNoEventsTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Moves the shared cursor to the tapped row and reads the event sid from column index 6 before
     * building the dialog. In "S" the items are overview and remove, so case 1 deletes without
     * confirmation; elsewhere case 1 is modify/send and case 2 asks for confirmation first.
     */
    @Override
    public void onOutBreakEventClicked(int position) {
        mOutBreakCursor.moveToPosition(position);
        final String sid = mOutBreakCursor.getString(6);
        if (folder.equals("S")) {
            items = new CharSequence[2];
            items[0] = getString(R.string.overview);
            items[1] = getString(R.string.remove_local_folder);
        } else {
            items = new CharSequence[3];
            items[0] = getString(R.string.overview);
            items[1] = getString(R.string.modify_send);
            items[2] = getString(R.string.remove_local_folder);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(OutbreaksListActivity.this);
        builder.setTitle(getString(R.string.choose_an_action));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // The overview receives the outbreak looked up by sid plus a language
                        // code.
                        Intent intent = new Intent(context, OverviewActivity.class);
                        intent.putExtra("org.belrarix.empresi.android.Outbreak", App.getDatabaseManager().findOutbreakById(sid));
                        // Only en, fr and es pass through; any other device language, for example
                        // "de", is sent as "en".
                        lang = getResources().getConfiguration().locale.getLanguage();
                        if (lang.equals("en")){
                            lang = "en";
                        } else if( lang.equals("fr")) {
                            lang = "fr";
                        } else if (lang.equals("es")) {
                            lang = "es";
                        } else {
                            lang = "en";
                        }

                        intent.putExtra("lang", lang);

                        startActivity(intent);
                        break;
                    case 1:

                        // Sent items are deleted at once; a new cursor for status "S" and a new
                        // adapter over it replace the old pair so positions stay in step, and the
                        // list is hidden if the deletion emptied it.
                        if (folder.equals("S")) {
                            App.getDatabaseManager().deleteOutbreakById(sid);
                            if (mOutBreaksEventsListAdapter != null) {

                                mOutBreakCursor = App.getDatabaseManager().findOutbreaksByStatus("S");
                                startManagingCursor(mOutBreakCursor);

                                mOutBreaksEventsListAdapter = new OutBreaksEventsListAdapter("S", OutbreaksListActivity.this);
                                mOutBreaksEventsListAdapter.setmCursor(mOutBreakCursor);

                                mRecyclerView.setAdapter(mOutBreaksEventsListAdapter);

                                if (mOutBreakCursor != null && mOutBreakCursor.getCount() <= 0) {
                                    mRecyclerView.setVisibility(View.GONE);
                                    mNoEventsTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (folder.equals("D")) {
                            // The editor is started without extras; the outbreak is placed in
                            // App.getInstance().outbreak just before, and its attachments are
                            // downloaded first.
                            App.getInstance().outbreak = App.getDatabaseManager().findOutbreakById(sid);
                            App.getDatabaseManager().downloadAttachments(sid);
                            Intent intent1 = new Intent(context, EditOutbreakActivityNew.class);
                            startActivity(intent1);
                        } else {


                            // Set before the thread starts, so alertDialog and the notification
                            // cancel below both read this outbreak's empresiId.
                            App.getInstance().outbreak = App.getDatabaseManager().findOutbreakById(sid);

                            // An event that another officer has already sent on is moved to the sent folder instead
                            new Thread(() -> {
                                try {
                                    // The network call runs off the UI thread; only the exact
                                    // string "true" counts as already sent, and any exception is
                                    // printed and falls through to opening the editor.
                                    if ("true".equals(wsClient.isNotificationAlreadySent(sid))) {
                                        // Returning here skips the editor; alertDialog posts its
                                        // own dialog to the UI thread.
                                        alertDialog(sid);
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Back on the UI thread to start the activity and to create and
                                // execute the AsyncTask, which has to be started from the main
                                // thread.
                                runOnUiThread(() -> {
                                    App.getDatabaseManager().downloadAttachments(sid);
                                    Intent intent1 = new Intent(context, EditOutbreakActivityNew.class);

                                    startActivity(intent1);

                                    // Dismiss the notification that announced this event
                                    try {
                                        new AsyncTask<Void, Void, String>() {
                                            @Override
                                            protected String doInBackground(Void... params) {
                                                try {
                                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                    // Cancels the notification whose id equals this
                                                    // outbreak's empresiId; a failure is only printed.
                                                    mNotificationManager.cancel(App.getInstance().outbreak.empresiId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return "" + App.getInstance().outbreak.empresiId;
                                            }

                                            @Override
                                            protected void onPostExecute(String result) {
                                            }
                                        }.execute(null, null, null);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                });
                            }).start();
                        }
                        break;
                    case 2:
                        // Removal goes through a confirmation dialog; the deletion itself happens
                        // in onDeleteOutbreakDialogPositiveClick.
                        handleOutbreakDeleting(sid);
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Can be called from any thread, as all its work is posted to the UI thread. The dialog cannot
     * be cancelled, so the user must press Ok, which records the event locally as sent over
     * "Internet", clears its notification flag, saves it, rebuilds the list and cancels its
     * notification.
     */
    protected void alertDialog(final String sid) {
        runOnUiThread(new Runnable(){
            public void run(){

                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(OutbreaksListActivity.this);
                builder.setMessage(getString(R.string.event_already_sent))
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Outbreak updateOutbreak = App.getDatabaseManager().findOutbreakById(sid);
                                // Both fields receive the same Date object, so the sent and
                                // last-saved times are identical.
                                updateOutbreak.sentDate = updateOutbreak.lastSavedOn = new Date();
                                updateOutbreak.sentChannel = "Internet";
                                updateOutbreak.isNotification = false;
                                App.getDatabaseManager().saveOutbreak(updateOutbreak);

                                handleRecyclerView();

                                new AsyncTask<Void, Void, String>() {
                                    @Override
                                    protected String doInBackground(Void... params) {
                                        try {
                                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            // Uses App.getInstance().outbreak, which
                                            // onOutBreakEventClicked set to this same sid before
                                            // calling alertDialog.
                                            mNotificationManager.cancel(App.getInstance().outbreak.empresiId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return "" + App.getInstance().outbreak.empresiId;
                                    }

                                    @Override
                                    protected void onPostExecute(String result) {
                                    }
                                }.execute(null, null, null);
                            }
                        });
                builder.create().show();

            }
        });

    }


    /**
     * The sid travels in the fragment's argument bundle, so it is still there if the fragment is
     * recreated, and it comes back in onDeleteOutbreakDialogPositiveClick.
     */
    private void handleOutbreakDeleting(String sid) {
        DeleteOutbreakDialogFragment dialog = new DeleteOutbreakDialogFragment();
        Bundle b =new Bundle();
        b.putString(DeleteOutbreakDialogFragment.OUT_BREAK_SID, sid);
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), "Delete Outbreak");
    }


    /**
     * Deletes the confirmed sid and rebuilds the list from a fresh query.
     */
    @Override
    public void onDeleteOutbreakDialogPositiveClick(DialogFragment dialog, String outbreakSid) {
        App.getDatabaseManager().deleteOutbreakById(outbreakSid);
        handleRecyclerView();
    }

    @Override
    public void onDeleteOutbreakDialogNegativeClick(DialogFragment dialog) {
        //do nothing
    }

    /**
     * Suppressed because the inner task class holds a reference to this activity. Without a
     * connection the task is not started, so the spinner is stopped here; otherwise the task's
     * onPostExecute stops it.
     */
    @SuppressLint("StaticFieldLeak")
    void updateDvo2Events() {
        Log.d(LOG_TAG, "The swipe to refresh called");

        if (NetworkConnectionUtils.isNetworkConnected(this)) {
            GetDvo2EventsTask getDvo2EventsTask = new GetDvo2EventsTask();

            getDvo2EventsTask.execute();
        } else {
            NetworkConnectionUtils.enableConnectionDialog(this);
            dvo2SwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs on the task's worker thread and returns the text shown in the toast. Sends
     * loadPendingEventsList with the user id as a SOAP 1.1 request, takes the first property of
     * the response body as a JSON array string and hands it to saveDvo2Events.
     */
    public String getDVO2EventsFromServer() {

        String userId = prefs.userId;

        SoapObject request = new SoapObject(NAMESPACE, GET_DVO2_EVENTS_METHOD);

        PropertyInfo idPropInfo = new PropertyInfo();
        idPropInfo.type = PropertyInfo.INTEGER_CLASS;

        // The user id is a string preference and is sent as it is stored.
        request.addProperty("userId", userId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);

        try {
            androidHttpTransport.call(ACTION, envelope);

            SoapObject soapObject = (SoapObject) envelope.bodyIn;

            // A response body with no properties raises ArrayIndexOutOfBoundsException here, which
            // is reported as no pending events below.
            String result = soapObject.getProperty(0).toString();

            return saveDvo2Events(result);

        } catch (ArrayIndexOutOfBoundsException ai) {

            Log.d(LOG_TAG, "There are issues: " + ai.toString());

            return "There are no events pending";

        } catch (Exception ex) {

            // Transport errors, a body that is not a SoapObject and any other failure end in this
            // generic message.
            return "There was an issue, try later";
        }

    }

    /**
     * Parses the array and, for each object, writes its "attachments" files, builds an Outbreak
     * from the "content" JSON, flags it as a notification with its originator and numeric "id",
     * saves it and acknowledges it with notificationReceived. A failure stops before that event is
     * saved or acknowledged, but earlier events in the array stay saved and acknowledged. For
     * example, if the second of three events has a bad attachment, only the first is stored and
     * the result is "Notification alert sending failed".
     */
    private String saveDvo2Events(String events) {

        try {

            // Text that is not a JSON array throws JSONException, reported as "There was a
            // error!".
            JSONArray eventsJsonArr = new JSONArray(events);

            // An empty array stores nothing and reports no new events.
            if (eventsJsonArr.length() > 0) {
                for (int i = 0; i < eventsJsonArr.length(); i++) {
                    JSONObject outbreakObject = eventsJsonArr.getJSONObject(i);

                    JSONObject attachmentsJSON = outbreakObject.getJSONObject("attachments");
                    saveAttachments(attachmentsJSON);

                    // getString throws JSONException when a key is missing, so one incomplete
                    // event ends the loop with the JSON error message.
                    String content = outbreakObject.getString("content");
                    String notificationId = outbreakObject.getString("id");
                    String originator = outbreakObject.getString("originator");

                    Outbreak outbreak = Outbreak.fromJSON(content);
                    outbreak.isNotification = true;
                    outbreak.originator = originator;
                    // The id must be numeric; a NumberFormatException falls into the generic catch
                    // below.
                    outbreak.empresiId = notificationId != null ? Integer.parseInt(notificationId) : null;

                    App.getDatabaseManager().saveOutbreak(outbreak);

                    //notify
                    wsClient.notificationReceived(notificationId);

                }

                return "DVO2 events fetched";
            } else {
                return "No new DVO2 events";
            }
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "Error getting DVO2 events: " + ex.toString());
            return "There was a error!";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Notification alert sending failed";
        }
    }

    /**
     * Each key of the object is taken as a file name and its value as Base64 file content; the
     * decoded bytes are written to TMP_IMAGES_DIR plus that name, replacing any file already
     * there.
     */
    private void saveAttachments(JSONObject attachmentsObject) {
        List<Bitmap> images;
        try {
            images = new ArrayList<>();
            Iterator<String> iterator = attachmentsObject.keys();
            while(iterator.hasNext()) {
                String oneImage = iterator.next();
                // Keep only the file name so a server key cannot point outside the temp directory
                String fileName = new File(oneImage).getName();
                // The stream is opened before the try so the finally block can close it even when
                // decoding or writing fails.
                FileOutputStream out = new FileOutputStream(TMP_IMAGES_DIR + fileName);
                try {
                    Log.d(LOG_TAG, "Attachment saved: " + TMP_IMAGES_DIR + fileName);
                    // Malformed Base64 makes decode throw IllegalArgumentException, which is
                    // wrapped and rethrown below.
                    byte[] decodedBytes = Base64.decode(attachmentsObject.getString(oneImage), Base64.DEFAULT);
                    out.write(decodedBytes);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error saving images: " + e.toString());
            // The event is then neither saved nor acknowledged without its attachments
            throw new RuntimeException(e);
        }

    }

    /**
     * Runs getDVO2EventsFromServer off the UI thread, then on the UI thread stops the spinner,
     * shows the returned message as a toast and rebuilds the list so fetched events appear.
     */
    private class GetDvo2EventsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            Log.d(LOG_TAG, "The swipe to refresh in doInBackground");
            return getDVO2EventsFromServer();
        }

        @Override
        protected void onPostExecute(String fetchedEvents) {
            super.onPostExecute(fetchedEvents);
            dvo2SwipeRefreshLayout.setRefreshing(false);

            Toast.makeText(getApplicationContext(), fetchedEvents, Toast.LENGTH_SHORT).show();
            Log.d(LOG_TAG, "The swipe to refresh at onPostExecute");

            //trigger refresh
            handleRecyclerView();
        }
    }
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

}
