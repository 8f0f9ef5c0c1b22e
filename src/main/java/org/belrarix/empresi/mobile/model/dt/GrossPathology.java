/*
 * Holds one gross pathology finding with whether it concerns humans and which animal species; Gson
 * writes the fields under the short keys a, b and c, and the class is Java Serializable.
 */
package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GrossPathology extends Object implements Serializable {

    @SerializedName("a")
    public String grossPathology;
    @SerializedName("b")
    public Boolean isHuman;
    @SerializedName("c")
    public String animalSpecies;

    public GrossPathology() {}

    public GrossPathology(String grossPathology, Boolean isHuman, String animalSpecies) {
        setValues(grossPathology, isHuman, animalSpecies);
    }

    /**
     * Overwrites all three fields as given, nulls included.
     */
    public void setValues(String grossPathology, Boolean isHuman, String animalSpecies) {
        this.grossPathology = grossPathology;
        this.isHuman = isHuman;
        this.animalSpecies = animalSpecies;
    }
}
