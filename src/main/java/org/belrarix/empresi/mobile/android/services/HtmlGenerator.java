/*
 * Builds one HTML page that summarizes an Outbreak record in a chosen language. convertToHtml
 * first switches the locale, so the resource strings and DatabaseManager lookups that follow come
 * out in that language. It then writes a fixed series of sections into one StringBuffer, each
 * opened by sectionHeader and closed by sectionFooter, with rows added through the htmlrow
 * helpers. Row values pass through getString, which turns null, Boolean, Date and String values
 * into display text and escapes them. mContext is set by convertToHtml and read by getString and
 * getStringList, so those helpers rely on a conversion being under way.
 */
package org.belrarix.empresi.mobile.android.services;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.obleria.droidlfv2.utils.FormatUtils;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class HtmlGenerator {

    private static final String LOG_TAG = HtmlGenerator.class.getSimpleName();


      /**
       * Read from the application instance on each convertToHtml call; it supplies the current
       * user's name and role when the outbreak carries no originator.
       */
      private AppPreferences prefs;
      /**
       * Assigned at the start of convertToHtml and dereferenced by getString and getStringList, so
       * it must be set before either runs.
       */
      Context mContext;

    /**
     * Obtained once when the generator is constructed and used for every coded-id-to-description
     * lookup.
     */
    private DatabaseManager db = App.getDatabaseManager();

    /**
     * Points both the JVM default locale and the context's resource configuration at the given
     * language code, so later string lookups resolve in that language; an empty code returns early
     * and keeps the current locale. Locale.setDefault affects the whole process, not just this
     * page.
     */
    private void changeLang(String lang, Context cont) {

        if (lang.equalsIgnoreCase(""))
            {return;}
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        cont.getResources().updateConfiguration(config, cont.getResources().getDisplayMetrics());
    }

    /**
     * Returns the complete page, and the order of the sections below is the order the reader sees.
     * Plang is applied as the locale and passed to each direct getEntityDescription call.
     * getStringList instead reads the language back from the context configuration, which this
     * method has just set.
     */
    public String convertToHtml(Outbreak outbreak, String Plang, Context currentContext) {

        mContext = currentContext;

        // Must run before any resource lookup below, otherwise labels would come out in the
        // previously active language.
        changeLang(Plang, currentContext);

        Resources resources = currentContext.getResources();

        Log.d(LOG_TAG,"The hack translated string in "+Plang+" is: Data Entry Information");

        prefs = App.getInstance().preferences;

        StringBuffer sb = new StringBuffer();

        // Opens the page wrapper that the return statement closes.
        sb.append("<html><body bgcolor=\"#2196F3\">");

        //Section: Data entry information

        sectionHeader(sb, currentContext.getResources().getString(R.string.str_ove_data_entry_info));
        // The UID row appears only for a non-empty uid and uses its own highlighted cell style
        // instead of htmlrow.
        if(outbreak.uid != null && !outbreak.uid.equals("")) {
             htmlrowUid(sb, resources.getString(R.string.str_gen_uid), outbreak.uid);
        }
        // Each value is rendered by getString according to its runtime type; a null value shows
        // the localized not-available text.
        htmlrow(sb,resources.getString(R.string.last_saved_on), outbreak.lastSavedOn);
        htmlrow(sb,resources.getString(R.string.last_sent_on), outbreak.sentDate);
        htmlrow(sb,resources.getString(R.string.str_ove_sent_through), outbreak.sentChannel);
        sectionFooter(sb);

        //Section: General information

        sectionHeader(sb, resources.getString(R.string.str_ove_general_information));

        String originator = "";

        try {

            String name = "";
            String role = "";

            // A stored originator is URL-decoded and given the diagnosis source description as its
            // role. Otherwise the user's preference name is used, falling back to the outbreak's
            // userInfo name when the preference decodes to empty, with the preference role.
            if(outbreak.originator != null && !outbreak.originator.equals("")) {
                name = URLDecoder.decode(outbreak.originator, "UTF-8");
                role = db.getEntityDescription(DatabaseManager.E_DIAG_SOURCE, outbreak.diagnosis.diagnosisSource, resources.getString(R.string.na), Plang);
            }
                else {

                name = URLDecoder.decode(prefs.fullName, "UTF-8");
                if (name.equals(""))
                { name= URLDecoder.decode(outbreak.userInfo.fullName, "UTF-8");}
                role = URLDecoder.decode(prefs.role, "UTF-8");

            }
            // Example: name "X" and role "Vet" give "X (Vet)". A name already reading "X (Lab)"
            // gives "X (Lab) (Vet)", which has two '(' characters, so it is cut before the last
            // '(' to "X (Lab)".
            originator = name.concat(" (").concat(role).concat(")").trim();
            // Keep only the first parenthesised part when the name already carried one
            if(countOccurrences(originator, '(') > 1)
                originator = originator.substring(0, originator.lastIndexOf('(')).trim();
        }
        catch (Exception e) {
            // Any decoding or lookup failure falls back to the raw stored originator; if that is
            // null, the row shows the not-available text.
            originator = outbreak.originator;
            e.printStackTrace();
        }
        htmlrow(sb,resources.getString(R.string.str_gen_originator), originator);
        htmlrow(sb, currentContext.getString(R.string.str_gen_locality_name), outbreak.generalInfo.localityName);
        htmlrow(sb,resources.getString(R.string.str_gen_latitude), outbreak.generalInfo.latitude);
        htmlrow(sb, resources.getString(R.string.str_gen_longitude), outbreak.generalInfo.longitude);
        htmlrow(sb, resources.getString(R.string.str_ove_reporting_date), outbreak.generalInfo.reportingDate);
        htmlrow(sb,resources.getString(R.string.str_ove_observation_date), outbreak.generalInfo.observationDate);

        // Coded fields are resolved through getEntityDescription with the localized not-specified
        // text passed as the fallback value.
        htmlrow(sb,resources.getString(R.string.survType),
                db.getEntityDescription(DatabaseManager.E_SURV_TYPE, outbreak.generalInfo.surveillanceType, resources.getString(R.string.str_ove_not_specified), Plang));

        htmlrow(sb,resources.getString(R.string.str_ove_infection_source),
                db.getEntityDescription(DatabaseManager.E_INFECTION_SOURCE, outbreak.generalInfo.infectionSource, resources.getString(R.string.str_ove_not_specified), Plang));

        htmlrow(sb, resources.getString(R.string.str_ove_general_comments), outbreak.generalInfo.generalComments);
        sectionFooter(sb);

        //Section: Diagnosis information

        sectionHeader(sb, resources.getString(R.string.str_ove_diagnosis_information));
        htmlrow(sb,resources.getString(R.string.str_ove_status),
                db.getEntityDescription(DatabaseManager.E_DIAG_STATUS, outbreak.diagnosis.status, resources.getString(R.string.na), Plang));
        htmlrow(sb,resources.getString(R.string.str_dis_disease),
                db.getEntityDescription(DatabaseManager.E_DISEASE, outbreak.diagnosis.disease, resources.getString(R.string.na), Plang));
        htmlrow(sb,resources.getString(R.string.str_ove_subtypes), outbreak.diagnosis.subtypes);
        htmlrow(sb,resources.getString(R.string.str_ove_diagnosis_source),
                db.getEntityDescription(DatabaseManager.E_DIAG_SOURCE, outbreak.diagnosis.diagnosisSource, resources.getString(R.string.na), Plang));
        sectionFooter(sb);

        //Section Affected species

        sectionHeader(sb, resources.getString(R.string.str_ove_affected_species));

        // The humans flag always gets a row. Case and death counts follow only when it is
        // Boolean.TRUE, and the null test keeps a null flag from being unboxed.
        htmlrow(sb,resources.getString(R.string.str_spe_humans_affected), outbreak.affected.humans);
        if(outbreak.affected.humans != null && outbreak.affected.humans) {
            htmlrow(sb,resources.getString(R.string.str_ove_humans_cases), outbreak.affected.humansAffected);
            htmlrow(sb,resources.getString(R.string.str_ove_humans_deaths), outbreak.affected.humanDeaths);
        }

        listheaderBold(sb, resources.getString(R.string.str_ove_species_details));

        // i counts species rows: its parity picks the alternating row background, and a zero after
        // the loop adds the placeholder row.
        int i = 0;
        for(SpeciesAffected species : outbreak.affected.species) {
            String bcolor = i%2 == 0? "#dae9f5" : "#f0f0f0";
            sb.append("<tr bgcolor=\"" + bcolor + "\"><td colspan=\"2\">");
            // Text is escaped before newlines become <br/>, so the inserted tags are not
            // themselves turned into entities.
            sb.append(convertBr(escapeHtml(SummaryProvider.getSummary(species))));
            sb.append("  Prod. Sys: "
                    + escapeHtml(db.getEntityDescription(DatabaseManager.E_PROD_SYS, species.productionSystem, resources.getString(R.string.na), Plang)) + "<br/>");
            // Appends the comma-separated counts from ListItemProvider after the production system
            // line.
            sb.append(ListItemProvider.getAffectedQuantitativeInfo(species));
            sb.append("</td></tr>");
            i++;
        }
        if(i == 0)
            sb.append("<tr><td colspan=\"2\" bgcolor=\"#dae9f5\">"+resources.getString(R.string.str_ove_no_species_inserted)+"</td></tr>");

        // Clinical signs and lesions are optional. A null or empty list writes neither the
        // sub-header nor any row, unlike species and tests, which show a placeholder row instead.
        if(outbreak.affected.clinicalSigns != null && outbreak.affected.clinicalSigns.size() > 0) {
            listheaderBold(sb, resources.getString(R.string.str_dis_clinical_sign));
            int j = 0;
            for(ClinicalSign clinicalSign : outbreak.affected.clinicalSigns) {
                String bcolor = j % 2 == 0 ? "#dae9f5" : "#f0f0f0";
                sb.append("<tr bgcolor=\"" + bcolor + "\"><td colspan=\"2\">");
                sb.append(convertBr(escapeHtml(SummaryProvider.getSummary(clinicalSign))));

                sb.append("</td></tr>");
                j++;
            }
        }

        if(outbreak.affected.grossPathologies != null&& outbreak.affected.grossPathologies.size() > 0) {
            listheaderBold(sb, resources.getString(R.string.str_dis_lesion));

            int j = 0;
            for(GrossPathology grossPathology : outbreak.affected.grossPathologies) {
                String bcolor = j % 2 == 0 ? "#dae9f5" : "#f0f0f0";
                sb.append("<tr bgcolor=\"" + bcolor + "\"><td colspan=\"2\">");
                sb.append(convertBr(escapeHtml(SummaryProvider.getSummary(grossPathology))));
                sb.append("</td></tr>");
                j++;
            }
        }

        sectionFooter(sb);

        //Section: Laboratory tests

        sectionHeader(sb, resources.getString(R.string.str_lab_laboratory_tests));

        // The disease tested repeats the diagnosis disease lookup rather than reading a field of
        // the tests.
        htmlrow(sb, resources.getString(R.string.str_lab_disease_tested),
                db.getEntityDescription(DatabaseManager.E_DISEASE, outbreak.diagnosis.disease, resources.getString(R.string.na), Plang));

        listheaderBold(sb, resources.getString(R.string.str_lab_test_details));

        // Counts test rows the same way i counts species rows: alternating colour, with a
        // placeholder when it stays zero.
        int number = 0;
        for(LaboratoryTest test : outbreak.tests) {
            String bcolor = number%2 == 0? "#dae9f5" : "#f0f0f0";
            sb.append("<tr bgcolor=\"" + bcolor + "\"><td colspan=\"2\">");
            sb.append(convertBr(escapeHtml(SummaryProvider.getSummary(test))));
            sb.append("</td></tr>");
            number++;
        }

        if(number == 0)
            sb.append("<tr><td colspan=\"2\" bgcolor=\"#dae9f5\">"+resources.getString(R.string.str_ove_no_tests_inserted)+"</td></tr>");

        sectionFooter(sb);

        //Section: Other information

        sectionHeader(sb, resources.getString(R.string.str_ove_other_information));

        // htmlrowMarkup is used because getStringList already returns escaped <li> markup that
        // must not be escaped a second time.
        htmlrowMarkup(sb, resources.getString(R.string.str_ctm_treatments),
                getStringList(outbreak.treatments, DatabaseManager.E_TREATMENT, currentContext.getResources().getString(R.string.na)));

        htmlrowMarkup(sb, resources.getString(R.string.str_ctm_control_measures),
                getStringList(outbreak.controlMeasures, DatabaseManager.E_C_MEASURE, currentContext.getResources().getString(R.string.na)));

        // size() is boxed to an Integer, so getString takes its final branch and renders it
        // through toString.
        htmlrow(sb, resources.getString(R.string.str_ove_number_photos), outbreak.images.size());
        sectionFooter(sb);

        return sb.append("</body></html>").toString();
    }

    /**
     * Returns defaultValue for a null or empty list. Otherwise each id becomes an escaped <li>
     * item, with an empty-string fallback, using the language of the current resource
     * configuration. Example: ids resolving to "A" and "B" give "<li>A</li><li>B</li>".
     */
    private String getStringList(List<String> list, String entityType, String defaultValue) {

        if (list == null || list.size() == 0)
            return defaultValue;
        else {
            String lang = mContext.getResources().getConfiguration().locale.getLanguage();
            StringBuffer sb = new StringBuffer();
            for(String id : list)
                sb.append("<li>" + escapeHtml(db.getEntityDescription(entityType, id, "", lang)) + "</li>");

            return convertBr(sb.toString());
        }
    }

    /**
     * Opens a bold title and a two-column table whose first column takes 30% of the width. Each
     * call must be matched by sectionFooter before the next section begins.
     */
    private void sectionHeader(StringBuffer body, String title) {
        body.append("<b>");
        body.append(title);
        body.append("</b>");
        body.append("<table width=\"100%\">");
        body.append("<col width=\"30%\"/>");
        body.append("<col/>");
    }

    private void sectionFooter(StringBuffer body) {
        body.append("</table>");
    }

    /**
     * Converts the value with getString, including escaping and null handling, then writes it as a
     * label/value row.
     */
    private void htmlrow(StringBuffer body, String name, Object value) {
        htmlrowMarkup(body, name, getString(value));
    }

    /**
     * Inserts both name and markup verbatim, so the caller must pass text that is already escaped
     * or deliberately contains tags.
     */
    private void htmlrowMarkup(StringBuffer body, String name, String markup) {
        body.append("<tr>");
        body.append("<td bgcolor=\"#e0e0e0\">");
        body.append(name);
        body.append("</td>");
        body.append("<td bgcolor=\"#f0f0f0\">");
        body.append(markup);
        body.append("</td>");
        body.append("</tr>");
    }

    private void listheader(StringBuffer body, String name) {
        body.append("<tr>");
        body.append("<td align=\"center\" colspan=\"2\" bgcolor=\"#e0e0e0\">");
        body.append(name);
        body.append("</td>");
        body.append("</tr>");
    }

    /**
     * Writes a centred, bold row spanning both columns, used as a sub-heading inside the current
     * section table.
     */
    private void listheaderBold(StringBuffer body, String name) {
        body.append("<tr>");
        body.append("<td align=\"center\" colspan=\"2\" bgcolor=\"#e0e0e0\">");
        body.append("<b>");
        body.append(name);
        body.append("</b>");
        body.append("</td>");
        body.append("</tr>");
    }

    /**
     * Same two-cell layout as htmlrowMarkup, but both cells share one background and a coloured
     * text style, and the value is passed through getString.
     */
    private void htmlrowUid(StringBuffer body, String name, String value) {
        body.append("<tr>");
        body.append("<td bgcolor=\"#f0f0f0\" style=\"color:#2196F3\">");
        body.append(name);
        body.append("</td>");
        body.append("<td bgcolor=\"#f0f0f0\"style=\"color:#2196F3\">");
        body.append(getString(value));
        body.append("</td>");
        body.append("</tr>");

    }

    /**
     * Branch order decides the output. null gives the localized not-available text and Boolean
     * gives the localized yes or no. Date is formatted by FormatUtils.format_MDY, and String is
     * escaped with newlines turned into <br/>. Anything else is escaped toString output.
     */
    private String getString(Object value) {

        if(value == null) return mContext.getResources().getString(R.string.na);
        else if (value instanceof Boolean) return ((Boolean)value) ? App.getInstance().getString(R.string.yes): mContext.getResources().getString(R.string.no);
        else if (value instanceof Date) return FormatUtils.format_MDY((Date)value);
        else if (value instanceof String) return convertBr(escapeHtml((String)value));
        return escapeHtml(value.toString());
    }

    /**
     * Null passes through unchanged; otherwise TextUtils.htmlEncode replaces characters such as <,
     * >, & and quotes with entities.
     */
    private String escapeHtml(String v) {
        return v == null ? null : TextUtils.htmlEncode(v);
    }

    /**
     * Only "\n" is replaced, so the '\r' of a "\r\n" pair stays in the text.
     */
    private String convertBr(String v) {
        return v.replace("\n", "<br/>");
    }

    private String encodeSpecialChars(String v) {
        return v.equalsIgnoreCase("%2C")? v.replace(v, " ") : "";
    }

    /**
     * Linear scan that counts occurrences of needle; for example '(' in "X (A) (B)" gives 2.
     */
    private int countOccurrences(String haystack, char needle)
    {
        int count = 0;
        for (int i=0; i < haystack.length(); i++)
        {
            if (haystack.charAt(i) == needle)
            {
                count++;
            }
        }
        return count;
    }

    private String convertToHex(String numberStr) {

        return numberStr == null || numberStr.equals("") ? "" : Long.toHexString(Long.valueOf(numberStr.substring(4)));
    }
}
