package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * The disease and its diagnosis. subtypes is "H5, N1" in memory and ";H5;N1;" in the JSON (see
 * Outbreak.toJSON). status is a diagStatus id: TENTATIVE, CONFIRMED or DENIED. The keys "a" to "e"
 * are the JSON names.
 */
public class Diagnosis extends Object implements Serializable {

    @SerializedName("a")
    public String disease;
    @SerializedName("b")
    public String subtypes;
    @SerializedName("c")
    public String status;
    @SerializedName("d")
    public Date diagnosisDate;
    @SerializedName("e")
    public String diagnosisSource;

    public Diagnosis() {}
}
