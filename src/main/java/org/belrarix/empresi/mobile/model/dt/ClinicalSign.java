/*
 * Holds one clinical sign with whether it concerns humans and which animal species, as a plain
 * value object that Gson writes under the short keys a, b and c.
 */
package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClinicalSign extends Object implements Serializable {

    @SerializedName("a")
    public String clinicalSign;
    @SerializedName("b")
    public Boolean isHuman;
    @SerializedName("c")
    public String animalSpecies;

    public ClinicalSign() {}

    public ClinicalSign(String clinicalSign, Boolean isHuman, String animalSpecies) {
        setValues(clinicalSign, isHuman, animalSpecies);
    }

    /**
     * Assigns all three fields as given, nulls included.
     */
    public void setValues(String clinicalSign, Boolean isHuman, String animalSpecies) {
        this.clinicalSign = clinicalSign;
        this.isHuman = isHuman;
        this.animalSpecies = animalSpecies;
    }
}
