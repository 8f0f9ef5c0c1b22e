/*
 * Shows a chart that the server draws for the report type and chart type picked in two spinners.
 * onCreate fills each spinner from a labels array, keeps the matching values array, and registers
 * the activity as the listener of both spinners. Any selection reads both spinners, maps their
 * positions to values and starts a GraphTask, unless that pair was the last one requested. The
 * task fetches the HTML off the main thread. onPostExecute then loads it into the WebView, or
 * shows a toast when nothing came back.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.android.services.WebServiceClient;

/**
 * Data analysis: the chart the server draws for the report type and chart type picked in the two
 * spinners, shown in a WebView.
 */
public class GraphActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Spinner spReportType;
    private Spinner spChartType;
    private WebView graphWebView;

    private String[] reportTypes;
    private String[] chartTypes;

    /**
     * The last requested pair, so the two selection events the spinners fire when first laid out
     * make a single request.
     */
    private String lastRequest;

    private AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        setTitle(getString(R.string.data_analysis));
        prefs = App.getInstance().preferences;

        reportTypes = getResources().getStringArray(R.array.graph_report_type_values);
        chartTypes = getResources().getStringArray(R.array.graph_chart_type_values);

        spReportType = (Spinner) findViewById(R.id.spReportType);
        spChartType = (Spinner) findViewById(R.id.spChartType);
        graphWebView = (WebView) findViewById(R.id.graphWebView);
        graphWebView.getSettings().setJavaScriptEnabled(true);

        spReportType.setAdapter(createAdapter(R.array.graph_report_type_labels));
        spChartType.setAdapter(createAdapter(R.array.graph_chart_type_labels));
        spReportType.setOnItemSelectedListener(this);
        spChartType.setOnItemSelectedListener(this);
    }

    private ArrayAdapter<CharSequence> createAdapter(int labelsId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, labelsId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The values are looked up by spinner position, so each values array must have the same
        // order and length as its labels array. Which spinner fired is ignored, and the request
        // always uses both current selections.
        String reportType = reportTypes[spReportType.getSelectedItemPosition()];
        String chartType = chartTypes[spChartType.getSelectedItemPosition()];
        // For example, a first layout event and a second one for the same pair "x/y" lead to a
        // single request.
        if ((reportType + "/" + chartType).equals(lastRequest)) return;
        // The pair is recorded before the request is made, so picking the same pair again after a
        // failure sends nothing; only a change to either spinner retries.
        lastRequest = reportType + "/" + chartType;

        String language = getResources().getConfiguration().locale.getLanguage();
        // Any language other than French or Spanish falls back to English; for example "de"
        // becomes "en".
        if (!language.equals("fr") && !language.equals("es")) language = "en";

        // The order of these five arguments must match the params indexes that doInBackground
        // passes to generateGraphNew.
        new GraphTask().execute(reportType, chartType, language, prefs.userId, prefs.idPilot);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private class GraphTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                return new WebServiceClient().generateGraphNew(params[0], params[1], params[2], params[3], params[4]);
            } catch (Exception e) {
                // Any failure becomes an empty page, so onPostExecute shows the unavailable toast
                // rather than the task throwing.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String html) {
            if (html == null || html.trim().length() == 0) {
                Toast.makeText(GraphActivity.this, getString(R.string.graph_unavailable), Toast.LENGTH_LONG).show();
                return;
            }
            graphWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }
}
