/*
 * Checks an outbreak report one rule at a time and stops at the first failing rule. When a rule
 * fails, it leaves four public results for the caller to read after validate returns false: a
 * return code, a localized message, the tab index and the view id of the field to highlight. The
 * checks run in a fixed order: coordinates, locality and dates; then the diagnosis; then that
 * humans or species are affected; and last, that clinical signs and lesions agree with the human
 * flag and the species list. Each call first resets the results to RC_OK, so values from an
 * earlier call don't carry over.
 */
package org.belrarix.empresi.mobile.android.services;

import android.content.Context;

import com.obleria.droidlfv2.utils.StringUtils;

import java.util.Date;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.GrossPathology;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;

public class OutbreakValidator {

    public static final int RC_OK = 0;
    public static final int RC_MISSING_MANDATORY_FIELD = 1;
    public static final int RC_WRONG_DATA = 2;

    /**
     * Holds one of the RC_ constants after validate; message, tabPosition and fieldId describe the
     * same failure.
     */
    public int retCode;
    public String message;
    public int tabPosition;
    public int fieldId;
    public String tabHeader;


    /**
     * Reads generalInfo, diagnosis and affected without null checks, and loops over
     * affected.clinicalSigns and affected.grossPathologies directly, so all of these must be
     * non-null.
     */
    public boolean validate(Context context, Outbreak outbreak){

        boolean result = true;
        set(RC_OK,null,0,0);

        // Latitude is a boxed number, so a null here means no value was entered; the range test
        // below is inclusive, so -90 and 90 pass and 90.5 fails.
        if (outbreak.generalInfo.latitude == null){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_latitude), 0, R.id.txtLatitude);
            return false;
        } else if (outbreak.generalInfo.latitude < -90 || outbreak.generalInfo.latitude > 90){
            set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_latitude_out_range), 0, R.id.txtLatitude);
            return false;
        } else if (outbreak.generalInfo.longitude == null){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_longitude), 0, R.id.txtLongitude);
            return false;
        } else if (outbreak.generalInfo.longitude < -180 || outbreak.generalInfo.longitude > 180){
            set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_longitude_out_range), 0, R.id.txtLongitude);
            return false;
        } else if (StringUtils.isEmpty(outbreak.generalInfo.localityName)){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_locality), 0, R.id.txtLocalityName);
            return false;
        } else if (outbreak.generalInfo.reportingDate == null){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_report_date), 0, R.id.dtReportingDate);
            return false;
        } else if (outbreak.generalInfo.reportingDate.after(new Date())){
            set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_report_date_future), 0, R.id.dtReportingDate);
            return false;
        } else if (outbreak.generalInfo.observationDate != null && outbreak.generalInfo.reportingDate.before(outbreak.generalInfo.observationDate)){
            set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_report_date_before_onset), 0, R.id.dtObservationDate);
            return false;
        } else if (StringUtils.isEmpty(outbreak.diagnosis.disease)){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_disease), 2, R.id.cmbDisease);
            return false;
        }else if (StringUtils.isEmpty(outbreak.diagnosis.status)){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_diag_status), 2, R.id.cmbDiagStatus);
            return false;

        } else if (StringUtils.isEmpty(outbreak.diagnosis.diagnosisSource)){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_reporting_officer), 0, R.id.cmbDiagnosisSource);
            return false;
        }  else if (!(outbreak.affected.humans != null && outbreak.affected.humans)  &&
                !(outbreak.affected.species != null && outbreak.affected.species.size() != 0) ){
            set(RC_MISSING_MANDATORY_FIELD,context.getResources().getString(R.string.str_val_insert_species_or_human), 1, R.id.btnAddSpecies);
            return false;
        } else {

            // Without humans affected, no clinical sign or lesion may be marked as human
            if (outbreak.affected.humans == null || !outbreak.affected.humans){
                for ( ClinicalSign cs : outbreak.affected.clinicalSigns){
                    if (cs.isHuman){
                        set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_human_not_checked_clinical_sign), 1, R.id.btnAddClinicalSign);
                        return false;
                    }
                }
            }

            if (outbreak.affected.humans == null || !outbreak.affected.humans){
                for ( GrossPathology gp : outbreak.affected.grossPathologies){
                    if (gp.isHuman){
                        set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_human_not_checked_lesion), 1, R.id.btnAddGrossPathology);
                        return false;
                    }
                }
            }



        // Each clinical sign and lesion with a species must refer to an affected species

            for ( ClinicalSign cs : outbreak.affected.clinicalSigns){
                // If the species list is null or empty, nothing can be matched against, so every
                // sign passes; otherwise the sign needs a matching species.
                boolean speciesPresent = true;
                if (outbreak.affected.species != null && outbreak.affected.species.size() >0){
                    speciesPresent = false;
                    for (SpeciesAffected sa: outbreak.affected.species){
                        // A sign with no species always matches. For example, with species list
                        // [A], a sign for A passes, a sign with null species passes, and a sign
                        // for B fails.
                        if (cs.animalSpecies == null || sa.animalSpecies.equals(cs.animalSpecies)){
                            speciesPresent = true;
                            break;
                        }
                    }
                }
                if (!speciesPresent){
                    set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_species_not_present_clinical_sign), 1, R.id.btnAddClinicalSign);
                    return false;
                }
            }



            for ( GrossPathology gp : outbreak.affected.grossPathologies){
                boolean speciesPresent = true;
                if (outbreak.affected.species != null && outbreak.affected.species.size() >0){
                    speciesPresent = false;
                    for (SpeciesAffected sa: outbreak.affected.species){
                        // Same matching rule as for clinical signs: a null species on the lesion
                        // matches, otherwise it must equal some affected species.
                        if (gp.animalSpecies == null || sa.animalSpecies.equals(gp.animalSpecies)){
                            speciesPresent = true;
                            break;
                        }
                    }
                }
                if (!speciesPresent){
                    set(RC_WRONG_DATA,context.getResources().getString(R.string.str_val_species_not_present_lesion), 1, R.id.btnAddGrossPathology);
                    return false;
                }
            }




        }


        // Reached only after every check has passed, so result is still true here.
        return result;
    }

    /**
     * Writes the four outputs together, so each failure replaces everything left by an earlier
     * one.
     */
    private void set(int retCode, String message, int tabPosition, int fieldId){
        this.retCode = retCode;
        this.message = message;
        this.tabPosition = tabPosition;
        this.fieldId = fieldId;
    }

}
