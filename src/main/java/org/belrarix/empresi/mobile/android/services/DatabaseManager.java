/*
 * Local SQLite store for outbreak reports and for localized lookups of reference entities, built
 * on a library base class that supplies db and open(). ei_outbreak keeps each outbreak as JSON
 * plus list columns: locality, disease and status text, save and send times, notification flag,
 * originator and id. ei_attachment holds the image and video files as blobs keyed by outbreak id.
 * saveOutbreak rewrites both tables in one transaction, and downloadAttachments writes the blobs
 * back to the temp directory. Localized queries read the description_<lang> column for the device
 * language when it is en, fr or es, and fall back to en otherwise.
 */
package org.belrarix.empresi.mobile.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obleria.droidlfv2.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.model.dt.Image;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.Video;

@SuppressWarnings("PMD.UseConcurrentHashMap")
public class DatabaseManager extends com.obleria.droidlfv2.persistence.DatabaseManager{

	/**
	 * Resolved when the class loads, from the app's external "database" folder, so the App
	 * instance must already exist.
	 */
	public static final String DATABASE_NAME = FileService.getDir(FileService.DATABASE_PATH) + "empresi.db";
	private static final String TAG = "org.belrarix.empresi.mobile.android.services.DatabaseManager";
	public static final int DATABASE_VERSION = 1;
	/**
	 * E_ names are entity types passed to getEntityDescription. T_ names are table names that
	 * getDescription puts directly into SQL.
	 */
	public static final String E_ANIMAL_FAMILY = "animal_family";
	public static final String E_C_MEASURE = "c_measure";
	public static final String E_CLINICAL_SIGN = "clinicalSign";
	public static final String E_COUNTRY = "country";
	public static final String E_DIAG_SOURCE = "diagnosis_source";
	public static final String E_DIAG_STATUS = "diagStatus";
	public static final String E_DISEASE = "disease";
	public static final String E_GROSS_PATHOLOGY = "grossPathology";
	public static final String E_SAMPLE = "sample";

	/**
	 * This table has a single description column rather than one per language, which is why
	 * getDescription handles it separately.
	 */
	public static final String T_LABORATORY = "ei_laboratory";
	public static final String T_SPECIES = "ei_species";

	public static final String E_ANIMAL_TYPE = "animal_type";
	public static final String E_INFECTION_SOURCE = "infection_source";
	public static final String E_PROD_SYS = "prod_sys";
	public static final String E_SUBTYPE = "subtype";
	public static final String E_SURV_TYPE = "survType";
	public static final String E_TEST_TYPE = "test_type";
	public static final String E_TEST_RESULT = "test_result";
	public static final String E_TREATMENT = "treatment";

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}
	
	/**
	 * Builds a code from the species' three flag columns in the fixed order C, D, W. For example,
	 * captive=1, domestic=0, wild=1 gives "CW", and no flags set gives "". A row for speciesId
	 * must exist, because the cursor is read without checking moveToFirst.
	 */
	public String findAnimalTypes(String speciesId) {
		open();
		Cursor cr = db.rawQuery(
			"select captive,domestic,wild from ei_species where id=?;"
			, new String[]{speciesId}
		);
		cr.moveToFirst();
		int captive = cr.getInt(0);
		int domestic = cr.getInt(1);
		int wild = cr.getInt(2);		
		String list = "";
		if(captive == 1)
			list += "C";
		if(domestic == 1)
			list += "D";
		if(wild == 1)
			list += "W";
		cr.close();
		return list;
	}
	
	/**
	 * Returns null for a null disease id. Otherwise it returns the localized subtype names linked
	 * to the disease through disease_subtypes relation rows, ordered by idx_order and then by
	 * name.
	 */
	public String[] findSubtypes(String diseaseId){
		open();
		if(diseaseId == null)
			return null;

        // For example, a device set to "de" matches none of the three branches and keeps "en".
        // Only these three fixed values are ever concatenated into column names.
        String currentLanguage = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        String language = "en";

        if (currentLanguage.equals("en")) {
            language = "en";
        }else if (currentLanguage.equals("fr")) {
            language = "fr";
        }else if (currentLanguage.equals("es")) {
            language = "es";
        }

		Cursor cr = db.rawQuery(
				"select description_" + language +
				" from dlf_entity e,dlf_entity_relation r" + 
				" where "
				+ "e.entity='subtype' "
				+ "and r.rel_type='disease_subtypes' "
				+ "and r.parent_id=? "
				+ "and e.id=r.child_id " + 
				"order by e.idx_order,e.description_" + language + ";"
				, new String[]{diseaseId}
		);	
		// The array is sized from the cursor count, so each row fills exactly one slot and no
		// matches gives an empty array.
		String[] out = new String[cr.getCount()];
		cr.moveToFirst();	
		for(int i = 0;!cr.isAfterLast();i++){
			out[i] = cr.getString(0);
			cr.moveToNext();
		}
		cr.close();
		return out;
	}
	
	@SuppressWarnings("PMD.AvoidPrintStackTrace")
	public String getDescription(String table, String entityId, String defValue) {
        String currentLanguage = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        String language = "en";

        if (currentLanguage.equals("en")) {
            language = "en";
        }else if (currentLanguage.equals("fr")) {
            language = "fr";
        }else if (currentLanguage.equals("es")) {
            language = "es";
        }

        if (entityId == null) {
			return defValue;
		}

		if (table.equals(T_LABORATORY)) {
			Cursor cr = db.rawQuery("select description from " + table + " where id=?;"
					, new String[]{entityId});
			String description = (cr.moveToFirst()) ? cr.getString(0) : defValue;
			cr.close();
			return description;
		}

		Cursor cr = db.rawQuery("select description_" + language.toLowerCase() + " from " + table + " where id=?;"
				, new String[]{entityId});
		String description = (cr.moveToFirst()) ? cr.getString(0) : defValue;
		cr.close();
		return description;
	}

	@SuppressWarnings("PMD.AvoidPrintStackTrace")
	public boolean saveOutbreak(Outbreak o) {
		this.open();
		boolean out = true;
		// Kept so the catch can undo the new timestamp that is set before the write.
		Date lastSavedOn = o.lastSavedOn;
        String currentLanguage = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        String language = "en";

        if (currentLanguage.equals("en")) {
            language = "en";
        }else if (currentLanguage.equals("fr")) {
            language = "fr";
        }else if (currentLanguage.equals("es")) {
            language = "es";
        }
		try {
			o.lastSavedOn = new Date();						
			long date = o.lastSavedOn.getTime();
			db.beginTransaction();
			// Deleting the attachments and then the row before inserting gives replace semantics,
			// so saving the same uid again never leaves duplicate rows or stale files.
			db.delete("ei_attachment", "outbreak_id=?", new String[]{o.uid});
			db.delete("ei_outbreak", "id=?", new String[]{o.uid});
			ContentValues values = new ContentValues();
			
			values.put("id", o.uid);	

			values.put("lastSavedOn", date);

			if (o.sentDate != null) {
				values.put("sentOn", o.sentDate.getTime());
			} else {
				values.putNull("sentOn");
			}
			values.put("locality", o.generalInfo.localityName);	
			// The descriptions are stored in the language active at save time, and a later
			// language change does not update them.
			values.put("disease", getEntityDescription(E_DISEASE, o.diagnosis != null ? o.diagnosis.disease : null, "", language));	
			values.put("status", getEntityDescription(E_DIAG_STATUS, o.diagnosis != null ? o.diagnosis.status : null, "", language));
			// The complete outbreak goes into this column, and findOutbreakById rebuilds the
			// object from it.
			values.put("json", o.toJSON());
			values.put("dbVersion", "1");
			values.put("appVersion", "1");

			// A null isNotification is stored, and kept in memory, as false.
			if (o.isNotification != null && o.isNotification) {
				values.put("isNotification",true);
			} else {
				values.put("isNotification", false);
				o.isNotification = false;
			}

			values.put("originator", o.originator);

			values.put("empresi_id", o.empresiId);


			db.insert("ei_outbreak", null, values);
			
			// Each image and video must exist in the temp directory under its fileName, because
			// its bytes are read from there at save time.
			for (Image image : o.images) {
				values.clear();
				values.put("outbreak_id", o.uid);
				values.put("file_name", image.fileName);
				values.put("file_content", FileUtils.getFileAsBytes(FileService.getTempFile(image.fileName)));
				db.insert("ei_attachment", null, values);
			}
			
			for (Video video : o.videos) {				
				values.clear();
				values.put("outbreak_id", o.uid);
				values.put("file_name", video.fileName);
				values.put("file_content", FileUtils.getFileAsBytes(FileService.getTempFile(video.fileName)));
				db.insert("ei_attachment", null, values);
			}
			
			// Changes are committed only when every step reaches this point. Otherwise
			// endTransaction in the finally block rolls them all back.
			db.setTransactionSuccessful();
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
			out = false;
			o.lastSavedOn = lastSavedOn;
		}finally {
			db.endTransaction();
		}
		return out;
	}
	
	/**
	 * "D" selects drafts that were never sent. "S" selects sent outbreaks that are not
	 * notifications. Any other value, including null, selects notifications. Rows are sorted by
	 * send time and then save time, newest first, and id is aliased to _id for cursor adapters.
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor findOutbreaksByStatus(String status){
		this.open();
		String sql = "select disease,status,locality,lastSavedOn,sentOn,isNotification,id as _id from ei_outbreak";
		if("D".equals(status)){
			sql += " where sentOn is null";
		}else if("S".equals(status)){
			sql += " where sentOn is not null and isNotification = 0";
		} else {
			sql += " where isNotification = 1";
		}
		
		sql += " order by sentOn desc,lastSavedOn desc";
		
		return db.rawQuery(sql, null);
	}
	
	/**
	 * Returns null when no row matches. Otherwise it rebuilds the outbreak from JSON and overlays
	 * isNotification (true only for a stored 1) and originator from their columns.
	 */
	public Outbreak findOutbreakById(String id){
		this.open();
		Cursor cr = db.rawQuery(
				"select json, isNotification, originator from ei_outbreak where id=?"
				, new String[]{id});	
		cr.moveToFirst();
		if(cr.getCount() == 0) {
			cr.close();
			return null;
		}
		String json = cr.getString(0);
		Boolean isNotification = cr.getInt(1) == 1;
		String originator = cr.getString(2);
		cr.close();
		Outbreak outbreak =  Outbreak.fromJSON(json);
		outbreak.isNotification = isNotification;
		outbreak.originator = originator;
		return outbreak;
	}
	
	/**
	 * Writes every stored attachment for the outbreak into the temp directory under its file name,
	 * overwriting existing files. A failed write is logged and the loop moves on to the next row.
	 */
	public void downloadAttachments(String outbreakId){
		this.open();
		Cursor cr = db.rawQuery(
				"SELECT file_name,file_content FROM ei_attachment where outbreak_id=?"
				, new String[]{outbreakId});
		cr.moveToFirst();	
		while(!cr.isAfterLast()){
			byte[] file = cr.getBlob(1);
			File f = FileService.getTempFile(cr.getString(0));
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				fos.write(file);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				FileUtils.close(fos);
			}
			cr.moveToNext();
		}
		cr.close();	
	}
	
	/**
	 * Attachments are deleted before the outbreak row. The two deletes are not wrapped in a
	 * transaction.
	 */
	public void deleteOutbreakById(String outbreakId){
		this.open();
		db.delete("ei_attachment", "outbreak_id=?", new String[]{outbreakId});
		db.delete("ei_outbreak", "id=?", new String[]{outbreakId});
	}
	
}
