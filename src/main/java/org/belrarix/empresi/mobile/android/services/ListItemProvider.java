/*
 * Turns outbreak sub-records into short display texts for list rows. getLineListItem chooses a
 * record type by one of the int constants and casts the object to match. It then resolves the
 * record's coded fields to descriptions in the app's current language through DatabaseManager. Lab
 * tests yield a TestSampleListItem with up to five lines; the other types fill a two-line item.
 * getAffectedQuantitativeInfo builds the comma-separated count summary used here and by
 * HtmlGenerator.
 */
package org.belrarix.empresi.mobile.android.services;

import com.obleria.droidlfv2.model.TestSampleListItem;
import com.obleria.droidlfv2.model.TwoLineListItem;
import com.obleria.droidlfv2.utils.FormatUtils;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class ListItemProvider {

    /**
     * Type selectors for getLineListItem; the object passed must be of the matching class or the
     * cast there throws ClassCastException.
     */
    final public static int SPECIES_AFFECTED = 0;
    final public static int LAB_TEST = 1;
    final public static int CLINICAL_SIGN = 2;
    final public static int GROSS_PATHOLOGY = 3;
    final public static int SAMPLES = 4;

    /**
     * Set once when the class is loaded and shared by all static calls.
     */
    private static DatabaseManager db = App.getDatabaseManager();

    /**
     * An unrecognized dataType falls through the switch and returns an empty TwoLineListItem.
     */
    public static TwoLineListItem getLineListItem(int dataType, Object o) {

        TwoLineListItem listItem = new TwoLineListItem();
        // The language is read from the current resource configuration, so a prior locale switch,
        // such as the one HtmlGenerator makes, changes these texts.
        String lang = App.getInstance().getResources().getConfiguration().locale.getLanguage();

        switch(dataType) {
            case SPECIES_AFFECTED: {
                SpeciesAffected sa = (SpeciesAffected)o;
                db.getEntityDescription(DatabaseManager.E_ANIMAL_FAMILY, sa.animalFamily, "", lang);
                // Example: species "Cattle" and type "Domestic" give "Cattle (Domestic)"; lookups
                // that find nothing contribute empty strings.
                listItem.textLine1 = String.format("%s (%s)", db.getDescription(DatabaseManager.T_SPECIES, sa.animalSpecies, ""), db.getEntityDescription(DatabaseManager.E_ANIMAL_TYPE, sa.animalType, "", lang));
                listItem.textLine2 = getAffectedQuantitativeInfo(sa);
                break;
            }
            case LAB_TEST: {
                LaboratoryTest test = (LaboratoryTest)o;
                String result =  db.getEntityDescription(DatabaseManager.E_TEST_RESULT, test.result, "", lang);
                String country = db.getEntityDescription(DatabaseManager.E_COUNTRY, test.country, "", lang);
                String testType = db.getEntityDescription(DatabaseManager.E_TEST_TYPE, test.testType, "", lang);
                String species = db.getDescription(DatabaseManager.T_SPECIES,test.species,App.getInstance().getString(R.string.str_spe_no_species_specified));

                // Sample descriptions are joined with ", " and the trailing separator is trimmed
                // once anything was added; samples "A" and "B" give "A, B".
                String samples = "";
                for (int j = 0; j < test.samples.size(); j++)
                    samples += db.getEntityDescription(DatabaseManager.E_SAMPLE, test.samples.get(j), "", lang) + ", ";

                if(!samples.equals("")) {
                    samples = samples.substring(0, samples.length() - 2);
                }

                // The item is replaced by a TestSampleListItem, which makes the casts below valid.
                // Sample lines are set only when samples exist, and test lines only when the test
                // type resolves to non-empty text. The species line is always set.
                listItem = new TestSampleListItem();
                if(!samples.equals("")){
                    listItem.textLine1 = String.format(App.getInstance().getString(R.string.str_sam_samples)+": %s",
                            FormatUtils.format_MDY(test.samplingDate));
                    listItem.textLine2 = String.format("%s", samples);
                }

                if(!testType.equals("")) {
                    ((TestSampleListItem) listItem).textLine3 = String.format("Tests: %s: %s: %s",
                            FormatUtils.format_MDY(test.resultDate), result, country);
                    ((TestSampleListItem) listItem).textLine4 = String.format("%s", testType);
                }

                ((TestSampleListItem) listItem).textLine5 = String.format("%s",species);
                break;
            }
            case CLINICAL_SIGN: {
                ClinicalSign cs = (ClinicalSign)o;
                String signName = db.getEntityDescription(DatabaseManager.E_CLINICAL_SIGN, cs.clinicalSign, "", lang);
                // Species text prefers the animal species, then the localized human label when
                // isHuman is set, and otherwise a localized none-specified label.
                String species = "";
                if(cs.animalSpecies != null)
                    species = db.getDescription(DatabaseManager.T_SPECIES, cs.animalSpecies, "");
                else if(cs.isHuman)
                    species =  App.getInstance().getString(R.string.str_spe_human);
                else species = App.getInstance().getString(R.string.str_spe_no_species_human_specified);
                listItem.textLine1 = String.format("%s:", signName);
                listItem.textLine2 = String.format("%s ", species);
                break;
            }
            case GROSS_PATHOLOGY: {
                GrossPathology gp = (GrossPathology)o;
                String pathologyName = db.getEntityDescription(DatabaseManager.E_GROSS_PATHOLOGY, gp.grossPathology, "", lang);
                String species = "";
                if(gp.animalSpecies != null)
                    species = db.getDescription(DatabaseManager.T_SPECIES, gp.animalSpecies, "");
                else if(gp.isHuman)
                    species =  App.getInstance().getString(R.string.str_spe_human);
                else species =  App.getInstance().getString(R.string.str_spe_no_species_human_specified);
                listItem.textLine1 = String.format("%s:", pathologyName);
                listItem.textLine2 = String.format("%s ", species);
                break;
            }
            // Joins samples as in LAB_TEST, trimming only a trailing ", ". The sampling date and
            // the samples share the first line, split by a newline.
            case SAMPLES: {
                LaboratoryTest test = (LaboratoryTest) o;
                String samples = "";
                for (int j = 0; j < test.samples.size(); j++)
                    samples += db.getEntityDescription(DatabaseManager.E_SAMPLE, test.samples.get(j), "", lang) + ", ";
                if(samples.endsWith(", "))
                    samples = samples.substring(0, samples.length() - 2);

                String species = db.getDescription(DatabaseManager.T_SPECIES,test.species,App.getInstance().getString(R.string.str_spe_no_species_specified));
                listItem.textLine1 = String.format("%s\n%s", FormatUtils.format_MDY(test.samplingDate), samples);
                listItem.textLine2 = String.format("%s", species);
                break;
            }
        }

        return listItem;
    }

    /**
     * Each non-null count adds "label: n, ", in the fixed order at risk, cases, deaths, destroyed,
     * slaughtered, vaccinated. When none is set, the no-info label plus ", " is added, so there
     * are always two characters to cut. Example: cases 5 and deaths 2 give "<cases label>: 5,
     * <deaths label>: 2".
     */
    public static String getAffectedQuantitativeInfo(SpeciesAffected sa) {

        StringBuilder sb = new StringBuilder();

        if(sa.atRisk != null)
            sb.append(String.format(App.getInstance().getString(R.string.str_spe_animal_at_risk)+": %d, ", sa.atRisk));
        if(sa.cases != null)
            sb.append(String.format(App.getInstance().getString(R.string.str_spe_animal_cases)+": %d, ", sa.cases));
        if(sa.deaths != null)
            sb.append(String.format(App.getInstance().getString(R.string.str_spe_animal_deaths)+": %d, ", sa.deaths));
        if(sa.destroyed != null)
            sb.append(String.format(App.getInstance().getString(R.string.str_spe_animal_destroyed)+": %d, ", sa.destroyed));
        if(sa.slaughtered != null)
            sb.append(String.format(App.getInstance().getString(R.string.str_spe_animal_slaughtered)+": %d, ", sa.slaughtered));
        if(sa.vaccinated != null)
            sb.append(String.format(App.getInstance().getString(R.string.str_spe_animal_vaccinated)+": %d, ", sa.vaccinated));
        if(sb.length() == 0)
            sb.append(App.getInstance().getString(R.string.str_spe_no_quantitative_info)+", ");
        // Drops the final ", " separator.
        return sb.substring(0, sb.length() - 2);
    }
}
