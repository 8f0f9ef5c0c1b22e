package org.belrarix.empresi.mobile.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The reporting user. fullName is kept URL-encoded, as the server sends it. The key "a" is the
 * JSON name.
 */
public class UserInfo extends Object implements Serializable {

    @SerializedName("a")
    public String fullName;

    public UserInfo() {}
}
