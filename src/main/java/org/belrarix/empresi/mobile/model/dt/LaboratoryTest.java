package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A laboratory test and/or the samples taken for it. laboratory is null when the laboratory is
 * not listed, and notListedLab then names it. The keys "a" to "i" are the JSON names.
 */
public class LaboratoryTest extends Object implements Serializable {

    @SerializedName("a")
    public List<String> samples = new ArrayList<>();
    @SerializedName("b")
    public String testType;
    @SerializedName("c")
    public String species;
    @SerializedName("d")
    public Date resultDate;
    @SerializedName("e")
    public String result;
    @SerializedName("f")
    public String country;
    @SerializedName("g")
    public String laboratory;
    @SerializedName("h")
    public String notListedLab;
    @SerializedName("i")
    public Date samplingDate;

    public LaboratoryTest() {}

    /**
     * Overwrites all nine fields, nulls included. A null samples list becomes an empty one.
     */
    public void setValues(List<String> samples, String testType, String species, Date resultDate, String result, String country, String laboratory, String notListedLab, Date samplingDate) {
        setSamples(samples);
        this.testType = testType;
        this.species = species;
        this.resultDate = resultDate;
        this.result = result;
        this.country = country;
        this.laboratory = laboratory;
        this.notListedLab = notListedLab;
        this.samplingDate = samplingDate;
    }

    /**
     * Overwrites the sample fields only; the test fields are kept.
     */
    public void setValues(List<String> samples, String species, Date samplingDate) {
        setSamples(samples);
        this.species = species;
        this.samplingDate = samplingDate;
    }

    private void setSamples(List<String> samples) {
        this.samples = samples != null ? samples : new ArrayList<String>();
    }
}
