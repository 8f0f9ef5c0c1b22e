package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Where and when the outbreak was seen. Wrapper types keep null (not given) apart from 0 or false.
 * The keys "a" to "i" are the JSON names.
 */
public class GeneralInfo extends Object implements Serializable {

    @SerializedName("a")
    public Date observationDate;
    @SerializedName("b")
    public Date reportingDate;
    @SerializedName("c")
    public String localityName;
    @SerializedName("d")
    public Double latitude;
    @SerializedName("e")
    public Double longitude;
    @SerializedName("f")
    public String infectionSource;
    @SerializedName("g")
    public String generalComments;
    @SerializedName("h")
    public Boolean confidential;
    @SerializedName("i")
    public String surveillanceType;

    public GeneralInfo() {}
}
