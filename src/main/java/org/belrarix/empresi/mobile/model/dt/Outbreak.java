/*
 * Models one outbreak report built from nested user, general, diagnosis and affected parts plus
 * lists of tests, images, treatments, control measures and videos. toJSON and the two fromJSON
 * methods move it through Gson using short key names and a year-month-day date pattern, and
 * convert diagnosis.subtypes between the comma form used in the app and a semicolon-wrapped form
 * used in JSON. lastSavedOn and sentDate together decide whether a report counts as new, draft or
 * sent.
 */
package org.belrarix.empresi.mobile.model.dt;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.belrarix.empresi.mobile.model.UserInfo;

public class Outbreak extends Object implements Serializable {

    /**
     * Fields without SerializedName, such as empresiId, originator and isNotification, appear in
     * JSON under their own field names.
     */
    public Integer empresiId;
    @SerializedName("b")
    public String uid;
    public String originator;
    @SerializedName("f")
    public String sentChannel;
    @SerializedName("e")
    public Date sentDate;
    @SerializedName("a")
    public Date lastSavedOn;
    public Boolean isNotification;
    @SerializedName("d")
    public String diseaseTrackingId;

    @SerializedName("c")
    public UserInfo userInfo = new UserInfo();
    @SerializedName("g")
    public GeneralInfo generalInfo = new GeneralInfo();
    @SerializedName("h")
    public Diagnosis diagnosis = new Diagnosis();
    @SerializedName("i")
    public Affected affected = new Affected();

    @SerializedName("j")
    public List<LaboratoryTest> tests;
    @SerializedName("k")
    public List<Image> images;
    @SerializedName("l")
    public List<String> treatments;
    @SerializedName("m")
    public List<String> controlMeasures;
    @SerializedName("o")
    public List<Video> videos;

    private static final String JSON_FROM_DATE_FORMAT = "MMM dd, yyyy";
    /**
     * Used both for writing and for reading dates, as eight digits of year, month and day, so a
     * time of day is not kept.
     */
    private static final String JSON_TO_DATE_FORMAT = "yyyyMMdd";

    /**
     * Gson uses this constructor when reading, so lists missing from the JSON stay empty instead
     * of null.
     */
    public Outbreak() {
        tests = new ArrayList<>();
        images = new ArrayList<>();
        treatments = new ArrayList<>();
        controlMeasures = new ArrayList<>();
        videos = new ArrayList<>();
    }

    public Outbreak(boolean generateUid) {
        this();
        if(generateUid){
            // The random long can be negative, e.g. "UID--42".
            uid = "UID-" + new Random().nextLong();
        }
    }

    public String toJSON() {

        String backupDiseaseSubtypes = null;

        if(diagnosis != null &&
            diagnosis.subtypes != null &&
            diagnosis.subtypes.length() > 0){

            backupDiseaseSubtypes = diagnosis.subtypes;
        }

        // subtypes are serialized as ";a;b;" and restored afterwards
        if(diagnosis != null &&
            diagnosis.subtypes != null &&
            diagnosis.subtypes.length() > 0){
            // Example: "H5, N1" splits into "H5" and " N1", each is trimmed and prefixed with ";",
            // giving ";H5;N1;". An empty string is set to null instead, and since only non-empty
            // values are restored below it remains null after the call.
            String[] tmpArr = diagnosis.subtypes.split(",");
            String tmpSubtypes = "";
            for(int i=0;i<tmpArr.length;++i){
                tmpSubtypes += ";" + tmpArr[i].trim();
            }
            diagnosis.subtypes = tmpSubtypes + ";";
        }else if(diagnosis != null){
            diagnosis.subtypes = null;
        }

        GsonBuilder gb = new GsonBuilder();
        gb.setDateFormat(JSON_TO_DATE_FORMAT);
        String json = gb.create().toJson(this);

        if(diagnosis != null &&
            diagnosis.subtypes != null &&
            diagnosis.subtypes.length() > 0){
            // Puts back the comma form saved earlier, so callers see the object unchanged once the
            // JSON string is built.
            diagnosis.subtypes = backupDiseaseSubtypes;
        }

        return json;
    }

    public static Outbreak fromJSON(String jsonStr) {
        GsonBuilder gb = new GsonBuilder();
        gb.setDateFormat(JSON_TO_DATE_FORMAT);
        Outbreak outbreak = gb.create().fromJson(jsonStr, Outbreak.class);

        // Gson returns null for empty input, hence the null check before converting subtypes.
        if(outbreak != null &&
            outbreak.diagnosis != null &&
            outbreak.diagnosis.subtypes != null &&
            outbreak.diagnosis.subtypes.length() > 0){

            outbreak.diagnosis.subtypes = fixSubtypesFromJson(outbreak.diagnosis.subtypes);
        }

        return outbreak;
    }

    public static List<Outbreak> fromJSONArray(String jsonStr) {
        GsonBuilder gb = new GsonBuilder();
        gb.setDateFormat(JSON_TO_DATE_FORMAT);
        List<Outbreak> outbreakList = gb.create().fromJson(jsonStr, new TypeToken<List<Outbreak>>() {}.getType());

        if(outbreakList != null &&
            outbreakList.size() > 0){
            for(Outbreak outbreak : outbreakList){
                if(outbreak != null &&
                    outbreak.diagnosis != null &&
                    outbreak.diagnosis.subtypes != null &&
                    outbreak.diagnosis.subtypes.length() > 0){

                    outbreak.diagnosis.subtypes = fixSubtypesFromJson(outbreak.diagnosis.subtypes);
                }
            }
        }

        return outbreakList;
    }

    // turns ";a;b;" back into "a, b"
    private static String fixSubtypesFromJson(String json){
        // Expects the wrapped form: dropping the first and last character of ";H5;N1;" leaves
        // "H5;N1", which becomes "H5, N1".
        String tmpStr = json.substring(1);
        tmpStr = tmpStr.substring(0,tmpStr.length()-1);
        String jsonArr[] = tmpStr.split(";");

        String retVal = "";
        for(int i=0;i<jsonArr.length;++i){
            retVal += ((i>0?", ":"") + jsonArr[i].trim());
        }
        return retVal;
    }

    public boolean isNew() {
        return lastSavedOn == null;
    }

    public boolean isDraft() {
        // Saved but never sent; a report with sentDate counts as sent even when lastSavedOn is
        // null, so isNew and isSent can both be true.
        return lastSavedOn != null && sentDate == null;
    }

    public boolean isSent() {
        return sentDate != null;
    }
}
