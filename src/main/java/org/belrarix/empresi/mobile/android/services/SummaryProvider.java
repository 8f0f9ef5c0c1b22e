/*
 * Builds readable text for lab tests, affected species, clinical signs and lesions, for display in
 * lists. Stored codes are turned into descriptions through a shared database manager. Each method
 * first reduces the device language to English, French or Spanish, and any other language falls
 * back to English. A fallback value is passed to each lookup for codes that don't resolve.
 */
package org.belrarix.empresi.mobile.android.services;

import com.obleria.droidlfv2.utils.FormatUtils;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class SummaryProvider {

    /**
     * Fetched once, when the class is first used, so the application's database manager must exist
     * before any summary is requested.
     */
    private static DatabaseManager db = App.getDatabaseManager();

    public static String getSummary(LaboratoryTest t){
        StringBuffer summary = new StringBuffer();

        // Only en, fr and es are passed to the lookups; for example, a device set to "de" ends up
        // with "en".
        String lang = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en")){
            lang = "en";
        } else if (lang.equals("fr")){
            lang = "fr" ;
        } else if (lang.equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }


        // Builds one line per field: the result date formatted by format_MDY, then test result,
        // test type, species and country. Unresolved codes show "n/a". The species lookup uses no
        // language.
        summary.append(App.getInstance().getString(R.string.str_ove_result_date2)+ " " + FormatUtils.format_MDY(t.resultDate)).
                append("\n" + App.getInstance().getString(R.string.str_lab_test_result) + ": " + db.getEntityDescription(DatabaseManager.E_TEST_RESULT,t.result,"n/a", lang)).
                append("\n" + App.getInstance().getString(R.string.str_lab_test_type) +": " + db.getEntityDescription(DatabaseManager.E_TEST_TYPE,t.testType,"n/a", lang)).
                append("\n" + App.getInstance().getString(R.string.str_spe_species) +": " + db.getDescription(DatabaseManager.T_SPECIES,t.species,"n/a")).
                append("\n" + App.getInstance().getString(R.string.str_ove_country)+": " + db.getEntityDescription(DatabaseManager.E_COUNTRY, t.country,"n/a", lang)).
                append("\n" + App.getInstance().getString(R.string.str_lab_laboratory)+": " );

        String reporting = "";
        // With no laboratory code, falls back to the free-text lab name, and to the localized "na"
        // string when that text is null or only whitespace.
        if (t.laboratory == null){
            reporting = t.notListedLab;
            if (reporting == null || reporting.trim().equals("")){
                reporting = App.getInstance().getString(R.string.na);
            }
        } else {
            reporting = db.getDescription(DatabaseManager.T_LABORATORY,t.laboratory,App.getInstance().getString(R.string.na));
        }

        summary.append(reporting);

        return summary.toString();

    }

    public static String getSummary(SpeciesAffected s){

        String lang = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en")){
            lang = "en";
        } else if (lang.equals("fr")){
            lang = "fr" ;
        } else if (lang.equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }

        // Empty fallbacks let an unknown species be detected below. An unknown family with a known
        // species still yields a string starting with " - ".
        String family = db.getEntityDescription(DatabaseManager.E_ANIMAL_FAMILY,s.animalFamily,"",lang);
        String species = db.getDescription(DatabaseManager.T_SPECIES,s.animalSpecies,"");

        if (species == null || species.equals("")){
            return App.getInstance().getString(R.string.str_ove_no_species);
        }


        return family +" - " + species;

    }

    public static String getSummary(ClinicalSign s){

        String lang = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en")){
            lang = "en";
        } else if (lang.equals("fr")){
            lang = "fr" ;
        } else if (lang.equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }

        String cSign = db.getEntityDescription(DatabaseManager.E_CLINICAL_SIGN,s.clinicalSign,"",lang);
        String species = db.getDescription(DatabaseManager.T_SPECIES,s.animalSpecies,"");

        // The human flag wins over the species. The species lookup above still runs, but its
        // result is not used.
        if (s.isHuman){
           return cSign + " - " + App.getInstance().getString(R.string.str_spe_human);
        }
        // An unresolved species gives an empty fallback, so the text ends in " - " with nothing
        // after it.
        return cSign + " - " + species ;
    }

    public static String getSummary(GrossPathology s){

        String lang = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en")){
            lang = "en";
        } else if (lang.equals("fr")){
            lang = "fr" ;
        } else if (lang.equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }

        String gPathology = db.getEntityDescription(DatabaseManager.E_GROSS_PATHOLOGY,s.grossPathology,"",lang);
        String species = db.getDescription(DatabaseManager.T_SPECIES,s.animalSpecies,"");

        // Same rule as for clinical signs: lesions flagged human show the localized human label in
        // place of a species.
        if (s.isHuman){
            return gPathology + " - " + App.getInstance().getString(R.string.str_spe_human);
        }
        return gPathology + " - " + species ;
    }
}
