package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A video attached to an outbreak. fileName is the bare name of the file in the temporary files
 * directory. The keys "a" and "b" are the JSON names.
 */
public class Video extends Object implements Serializable {

    @SerializedName("a")
    public String fileName;
    @SerializedName("b")
    public String description;

    public Video() {}

    public Video(String fileName, String description) {
        this.fileName = fileName;
        this.description = description;
    }
}
