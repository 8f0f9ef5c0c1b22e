/*
 * Holds the figures for one affected animal species: its family, type and production system, and
 * the counts at risk, cases, deaths, destroyed, slaughtered and vaccinated, written by Gson under
 * keys a to j.
 */
package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SpeciesAffected extends Object implements Serializable {

    @SerializedName("a")
    public String animalSpecies;
    @SerializedName("b")
    public String animalFamily;
    @SerializedName("c")
    public String animalType;
    @SerializedName("d")
    public String productionSystem;
    /**
     * Counts are boxed Integer, so each may be null as well as a number; no range is checked.
     */
    @SerializedName("e")
    public Integer atRisk;
    @SerializedName("f")
    public Integer cases;
    @SerializedName("g")
    public Integer deaths;
    @SerializedName("h")
    public Integer destroyed;
    @SerializedName("i")
    public Integer slaughtered;
    @SerializedName("j")
    public Integer vaccinated;

    public SpeciesAffected() {}

    public SpeciesAffected(String animalSpecies, String animalFamily, String animalType, String productionSystem, Integer atRisk, Integer cases, Integer deaths, Integer destroyed, Integer slaughtered, Integer vaccinated) {
        setValues(animalSpecies, animalFamily, animalType, productionSystem, atRisk, cases, deaths, destroyed, slaughtered, vaccinated);
    }

    /**
     * Assigns all ten values in parameter order with no checks; the constructor passes its
     * arguments straight through, so callers must keep the same order.
     */
    public void setValues(String animalSpecies, String animalFamily, String animalType, String productionSystem, Integer atRisk, Integer cases, Integer deaths, Integer destroyed, Integer slaughtered, Integer vaccinated) {
        this.animalSpecies = animalSpecies;
        this.animalFamily = animalFamily;
        this.animalType = animalType;
        this.productionSystem = productionSystem;
        this.atRisk = atRisk;
        this.cases = cases;
        this.deaths = deaths;
        this.destroyed = destroyed;
        this.slaughtered = slaughtered;
        this.vaccinated = vaccinated;
    }
}
