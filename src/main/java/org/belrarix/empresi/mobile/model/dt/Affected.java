package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Humans and animals affected. The lists start empty and are changed in place by the editors. The
 * keys "a" to "f" are the JSON names.
 */
public class Affected extends Object implements Serializable {

    @SerializedName("a")
    public Boolean humans;
    @SerializedName("b")
    public Integer humansAffected;
    @SerializedName("c")
    public Integer humanDeaths;
    @SerializedName("d")
    public List<SpeciesAffected> species = new ArrayList<>();
    @SerializedName("e")
    public List<ClinicalSign> clinicalSigns = new ArrayList<>();
    @SerializedName("f")
    public List<GrossPathology> grossPathologies = new ArrayList<>();

    public Affected() {}
}
