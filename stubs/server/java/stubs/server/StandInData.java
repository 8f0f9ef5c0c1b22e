// Stand-in for the app's servers (the SOAP services and the REST API): the data they serve, read from the plain-text
// files in stubs/server/data, and what is built from it (the SQL scripts and outbreaks in the app's JSON format).
package stubs.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInData
{
	static final String[] LANGUAGES = { "en", "fr", "es" };

	// the local database schema; the ei_outbreak pair is compared line by line by EMAiLoginActivity
	static final String DROP_OUTBREAK = "DROP TABLE IF EXISTS ei_outbreak;";
	static final String CREATE_OUTBREAK = "CREATE TABLE ei_outbreak (id TEXT,lastSavedOn INTEGER,sentOn INTEGER,locality TEXT,disease TEXT,status TEXT,json TEXT,dbVersion TEXT, appVersion TEXT, isNotification BOOLEAN, originator TEXT, empresi_id INTEGER, PRIMARY KEY (id));";
	private static final String[][] REFERENCE_TABLES = {
			{ "dlf_entity", "id TEXT, entity TEXT, description_en TEXT, description_fr TEXT, description_es TEXT, idx_order INTEGER" },
			{ "dlf_entity_relation", "rel_type TEXT, parent_id TEXT, child_id TEXT" },
			{ "ei_species", "id TEXT, description_en TEXT, description_fr TEXT, description_es TEXT, family TEXT, captive INTEGER, domestic INTEGER, wild INTEGER" },
			{ "ei_laboratory", "id TEXT, description TEXT, country TEXT" },
			{ "ei_species_prod_sys", "species_id TEXT, animal_type TEXT, prod_sys TEXT" } };
	private static final String SETTINGS_COLUMNS = "user_id TEXT, password TEXT, app_root TEXT, sms_gateway TEXT, force_sms TEXT, app_version TEXT, db_version TEXT, is_initialized TEXT, is_pilot TEXT, country_name TEXT, role TEXT, id_pilot TEXT, full_name TEXT";
	// a returning user keeps ei_outbreak, so the attachments of its outbreaks are kept too
	private static final String CREATE_ATTACHMENT = "CREATE TABLE IF NOT EXISTS ei_attachment (outbreak_id TEXT, file_name TEXT, file_content BLOB);";

	final File dir;
	final Map<String, String> settings;
	final List<Map<String, String>> users;
	final List<Map<String, String>> entities;
	final List<Map<String, String>> relations;
	final List<Map<String, String>> species;
	final List<Map<String, String>> speciesProdSys;
	final List<Map<String, String>> laboratories;
	final List<Map<String, String>> outbreaks;
	final List<Map<String, String>> pendingEvents;
	private final Date today;

	StandInData( File dir ) throws IOException
	{
		this.dir = dir;
		Calendar c = Calendar.getInstance();
		c.set( Calendar.HOUR_OF_DAY, 0 );
		c.set( Calendar.MINUTE, 0 );
		c.set( Calendar.SECOND, 0 );
		c.set( Calendar.MILLISECOND, 0 );
		today = c.getTime();

		settings = readSettings( new File( dir, "settings.txt" ) );
		users = readTable( "users.tsv" );
		entities = readTable( "entities.tsv" );
		relations = readTable( "relations.tsv" );
		species = readTable( "species.tsv" );
		speciesProdSys = readTable( "species_prod_sys.tsv" );
		laboratories = readTable( "laboratories.tsv" );
		outbreaks = readTable( "outbreaks.tsv" );
		pendingEvents = readTable( "pending_events.tsv" );
		check();
	}

	// ------------------------------------------------------------------------
	// Reading
	// ------------------------------------------------------------------------

	static List<String> readLines( File file ) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) );
		try
		{
			String line;
			while ( ( line = reader.readLine() ) != null )
			{
				if ( line.trim().length() > 0 && !line.startsWith( "#" ) )
				{
					lines.add( line );
				}
			}
		}
		finally
		{
			reader.close();
		}
		return lines;
	}

	// The first line that is not a comment names the columns.
	private List<Map<String, String>> readTable( String name ) throws IOException
	{
		List<String> lines = readLines( new File( dir, name ) );
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if ( lines.isEmpty() )
		{
			return rows;
		}
		String[] header = lines.get( 0 ).split( "\t", -1 );
		for ( int i = 1; i < lines.size(); i++ )
		{
			String[] cells = lines.get( i ).split( "\t", -1 );
			if ( cells.length != header.length )
			{
				throw new IllegalStateException( name + ": " + header.length + " columns expected, not " + cells.length + " in: " + lines.get( i ) );
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			for ( int j = 0; j < header.length; j++ )
			{
				row.put( header[j], cells[j].trim() );
			}
			rows.add( row );
		}
		return rows;
	}

	private static Map<String, String> readSettings( File file ) throws IOException
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for ( String line : readLines( file ) )
		{
			int eq = line.indexOf( '=' );
			if ( eq < 0 )
			{
				throw new IllegalStateException( file.getName() + ": not key=value: " + line );
			}
			map.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ).trim() );
		}
		return map;
	}

	// Fails early on data the answers could not be built from.
	private void check()
	{
		for ( String key : new String[] { "app_version", "db_version" } )
		{
			if ( setting( key ).length() != 12 || !setting( key ).matches( "[0-9]+" ) )
			{
				throw new IllegalStateException( "settings.txt: " + key + " must be yyyyMMddHHmm" );
			}
		}
		for ( Map<String, String> e : entities )
		{
			Integer.parseInt( e.get( "idx_order" ) );
		}
		for ( Map<String, String> s : species )
		{
			Integer.parseInt( s.get( "captive" ) );
			Integer.parseInt( s.get( "domestic" ) );
			Integer.parseInt( s.get( "wild" ) );
		}
		for ( Map<String, String> o : outbreaks )
		{
			date( o.get( "observed" ) );
			date( o.get( "reported" ) );
			Double.parseDouble( o.get( "latitude" ) );
			Double.parseDouble( o.get( "longitude" ) );
			if ( speciesRow( o.get( "species" ) ) == null )
			{
				throw new IllegalStateException( "outbreaks.tsv: unknown species " + o.get( "species" ) );
			}
		}
		for ( Map<String, String> p : pendingEvents )
		{
			Long.parseLong( p.get( "id" ) );
			if ( outbreak( p.get( "outbreak_uid" ) ) == null || user( p.get( "user_id" ) ) == null )
			{
				throw new IllegalStateException( "pending_events.tsv: unknown outbreak or user in event " + p.get( "id" ) );
			}
		}
	}

	// ------------------------------------------------------------------------
	// Look-ups
	// ------------------------------------------------------------------------

	String setting( String key )
	{
		String value = settings.get( key );
		return value == null ? "" : value;
	}

	Map<String, String> user( String userId )
	{
		return find( users, "user_id", userId );
	}

	Map<String, String> userByIdOrEmail( String idOrEmail )
	{
		if ( idOrEmail == null )
		{
			return null;
		}
		String wanted = idOrEmail.trim();
		for ( Map<String, String> u : users )
		{
			if ( u.get( "user_id" ).equals( wanted ) || u.get( "email" ).equalsIgnoreCase( wanted ) )
			{
				return u;
			}
		}
		return null;
	}

	Map<String, String> outbreak( String uid )
	{
		return find( outbreaks, "uid", uid );
	}

	Map<String, String> pendingEvent( String id )
	{
		return find( pendingEvents, "id", id );
	}

	Map<String, String> speciesRow( String id )
	{
		return find( species, "id", id );
	}

	private static Map<String, String> find( List<Map<String, String>> rows, String column, String value )
	{
		if ( value == null )
		{
			return null;
		}
		for ( Map<String, String> row : rows )
		{
			if ( value.equals( row.get( column ) ) )
			{
				return row;
			}
		}
		return null;
	}

	String description( String entity, String id, String lang )
	{
		for ( Map<String, String> e : entities )
		{
			if ( e.get( "entity" ).equals( entity ) && e.get( "id" ).equals( id ) )
			{
				return e.get( "description_" + lang );
			}
		}
		return id;
	}

	int order( String entity, String id )
	{
		for ( Map<String, String> e : entities )
		{
			if ( e.get( "entity" ).equals( entity ) && e.get( "id" ).equals( id ) )
			{
				return Integer.parseInt( e.get( "idx_order" ) );
			}
		}
		return Integer.MAX_VALUE;
	}

	// "yyyyMMdd" or "today-N" (N days before the day the data was loaded)
	Date date( String value )
	{
		if ( value.startsWith( "today" ) )
		{
			Calendar c = Calendar.getInstance();
			c.setTime( today );
			if ( value.length() > 5 )
			{
				c.add( Calendar.DAY_OF_MONTH, Integer.parseInt( value.substring( 5 ) ) );
			}
			return c.getTime();
		}
		try
		{
			SimpleDateFormat f = new SimpleDateFormat( "yyyyMMdd" );
			f.setLenient( false );
			return f.parse( value );
		}
		catch ( ParseException e )
		{
			throw new IllegalStateException( "not a date: " + value );
		}
	}

	Date today()
	{
		return today;
	}

	// the base64 text of data/attachments/<name>.b64, comment lines left out
	String attachmentBase64( String name ) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for ( String line : readLines( new File( new File( dir, "attachments" ), name + ".b64" ) ) )
		{
			sb.append( line.trim() );
		}
		return sb.toString();
	}

	JsonObject attachments( Map<String, String> outbreak ) throws IOException
	{
		JsonObject o = new JsonObject();
		for ( String name : list( outbreak.get( "images" ) ) )
		{
			o.addProperty( name, attachmentBase64( name ) );
		}
		return o;
	}

	static List<String> list( String commaList )
	{
		List<String> out = new ArrayList<String>();
		if ( commaList != null )
		{
			for ( String s : commaList.split( "," ) )
			{
				if ( s.trim().length() > 0 )
				{
					out.add( s.trim() );
				}
			}
		}
		return out;
	}

	static String urlEncode( String s )
	{
		try
		{
			return URLEncoder.encode( s, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}

	// ------------------------------------------------------------------------
	// Outbreaks in the app's JSON format (short keys, dates yyyyMMdd, subtypes ";a;b;")
	// ------------------------------------------------------------------------

	JsonObject outbreakJson( Map<String, String> o )
	{
		String observed = day( date( o.get( "observed" ) ) );
		String reported = day( date( o.get( "reported" ) ) );
		String speciesId = o.get( "species" );

		JsonObject json = new JsonObject();
		json.addProperty( "a", reported );
		json.addProperty( "b", o.get( "uid" ) );
		JsonObject userInfo = new JsonObject();
		userInfo.addProperty( "a", urlEncode( o.get( "reporter" ) ) );
		json.add( "c", userInfo );
		// every report was sent by its reporter: published ones to the server, the others to a DVO
		json.addProperty( "e", reported );
		json.addProperty( "f", "Internet" );

		JsonObject general = new JsonObject();
		general.addProperty( "a", observed );
		general.addProperty( "b", reported );
		general.addProperty( "c", o.get( "locality" ) );
		general.addProperty( "d", Double.valueOf( o.get( "latitude" ) ) );
		general.addProperty( "e", Double.valueOf( o.get( "longitude" ) ) );
		addIfSet( general, "f", o.get( "infection_source" ) );
		addIfSet( general, "g", o.get( "comments" ) );
		general.addProperty( "h", Boolean.FALSE );
		addIfSet( general, "i", o.get( "surveillance" ) );
		json.add( "g", general );

		JsonObject diagnosis = new JsonObject();
		diagnosis.addProperty( "a", o.get( "disease" ) );
		List<String> subtypes = list( o.get( "subtypes" ) );
		if ( !subtypes.isEmpty() )
		{
			StringBuilder sb = new StringBuilder();
			for ( String s : subtypes )
			{
				sb.append( ';' ).append( description( "subtype", s, "en" ) );
			}
			diagnosis.addProperty( "b", sb.append( ';' ).toString() );
		}
		diagnosis.addProperty( "c", o.get( "status" ) );
		diagnosis.addProperty( "d", reported );
		addIfSet( diagnosis, "e", o.get( "diagnosis_source" ) );
		json.add( "h", diagnosis );

		JsonObject affected = new JsonObject();
		affected.addProperty( "a", Boolean.FALSE );
		JsonArray speciesList = new JsonArray();
		JsonObject sp = new JsonObject();
		sp.addProperty( "a", speciesId );
		sp.addProperty( "b", speciesRow( speciesId ).get( "family" ) );
		sp.addProperty( "c", o.get( "animal_type" ) );
		addIfSet( sp, "d", o.get( "prod_sys" ) );
		addCount( sp, "e", o.get( "at_risk" ) );
		addCount( sp, "f", o.get( "cases" ) );
		addCount( sp, "g", o.get( "deaths" ) );
		addCount( sp, "h", o.get( "destroyed" ) );
		speciesList.add( sp );
		affected.add( "d", speciesList );
		affected.add( "e", signs( list( o.get( "clinical_signs" ) ), speciesId ) );
		affected.add( "f", signs( list( o.get( "lesions" ) ), speciesId ) );
		json.add( "i", affected );

		JsonArray tests = new JsonArray();
		for ( String t : list( o.get( "tests" ) ) )
		{
			String[] parts = t.split( ":" );
			if ( parts.length != 4 )
			{
				throw new IllegalStateException( "outbreaks.tsv: test not testType:result:laboratory:samples: " + t );
			}
			JsonObject test = new JsonObject();
			JsonArray samples = new JsonArray();
			for ( String s : parts[3].split( "\\+" ) )
			{
				samples.add( s );
			}
			test.add( "a", samples );
			test.addProperty( "b", parts[0] );
			test.addProperty( "c", speciesId );
			test.addProperty( "d", reported );
			test.addProperty( "e", parts[1] );
			Map<String, String> lab = find( laboratories, "id", parts[2] );
			test.addProperty( "f", lab != null ? lab.get( "country" ) : o.get( "country" ) );
			test.addProperty( "g", parts[2] );
			test.addProperty( "i", observed );
			tests.add( test );
		}
		json.add( "j", tests );

		JsonArray images = new JsonArray();
		for ( String name : list( o.get( "images" ) ) )
		{
			JsonObject image = new JsonObject();
			image.addProperty( "a", name );
			image.addProperty( "b", o.get( "locality" ) );
			images.add( image );
		}
		json.add( "k", images );
		json.add( "l", array( list( o.get( "treatments" ) ) ) );
		json.add( "m", array( list( o.get( "measures" ) ) ) );
		json.add( "o", new JsonArray() );
		return json;
	}

	static String toJson( Object json )
	{
		return new GsonBuilder().disableHtmlEscaping().create().toJson( json );
	}

	static String day( Date d )
	{
		return new SimpleDateFormat( "yyyyMMdd" ).format( d );
	}

	private static JsonArray signs( List<String> ids, String speciesId )
	{
		JsonArray out = new JsonArray();
		for ( String id : ids )
		{
			JsonObject sign = new JsonObject();
			sign.addProperty( "a", id );
			sign.addProperty( "b", Boolean.FALSE );
			sign.addProperty( "c", speciesId );
			out.add( sign );
		}
		return out;
	}

	private static JsonArray array( List<String> values )
	{
		JsonArray out = new JsonArray();
		for ( String v : values )
		{
			out.add( v );
		}
		return out;
	}

	private static void addIfSet( JsonObject o, String key, String value )
	{
		if ( value != null && value.length() > 0 )
		{
			o.addProperty( key, value );
		}
	}

	private static void addCount( JsonObject o, String key, String value )
	{
		if ( value != null && value.length() > 0 )
		{
			o.addProperty( key, Integer.valueOf( value ) );
		}
	}

	// ------------------------------------------------------------------------
	// SQL scripts: one complete statement per line, "--" comments unindented
	// ------------------------------------------------------------------------

	// The sign-in script: every table, the reference rows and the user's settings row.
	String referenceScript( Map<String, String> user, String appRoot )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "-- reference data for user " ).append( oneLine( user.get( "user_id" ) ) ).append( '\n' );
		sb.append( "DROP TABLE IF EXISTS dlf_app_settings;\n" );
		sb.append( "CREATE TABLE dlf_app_settings (" ).append( SETTINGS_COLUMNS ).append( ");\n" );
		appendReferenceTables( sb );
		sb.append( DROP_OUTBREAK ).append( '\n' );
		sb.append( CREATE_OUTBREAK ).append( '\n' );
		sb.append( CREATE_ATTACHMENT ).append( '\n' );
		appendReferenceRows( sb );
		sb.append( "INSERT INTO dlf_app_settings (user_id, password, app_root, sms_gateway, force_sms, app_version, db_version, is_initialized, is_pilot, country_name, role, id_pilot, full_name) VALUES (" )
				.append( sql( user.get( "user_id" ) ) ).append( ", " )
				.append( sql( user.get( "password" ) ) ).append( ", " )
				.append( sql( appRoot ) ).append( ", " )
				.append( sql( setting( "sms_gateway" ) ) ).append( ", " )
				.append( sql( setting( "force_sms" ) ) ).append( ", " )
				.append( sql( setting( "app_version" ) ) ).append( ", " )
				.append( sql( setting( "db_version" ) ) ).append( ", " )
				.append( sql( setting( "is_initialized" ) ) ).append( ", " )
				.append( sql( user.get( "is_pilot" ) ) ).append( ", " )
				.append( sql( user.get( "country_name" ) ) ).append( ", " )
				.append( sql( user.get( "role" ) ) ).append( ", " )
				.append( sql( user.get( "id_pilot" ) ) ).append( ", " )
				.append( sql( urlEncode( user.get( "full_name" ) ) ) ).append( ");\n" );
		return sb.toString();
	}

	// The database upgrade: the reference tables anew, then the settings' db_version.
	String upgradeScript()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "-- reference data upgrade to version " ).append( setting( "db_version" ) ).append( '\n' );
		appendReferenceTables( sb );
		appendReferenceRows( sb );
		sb.append( "UPDATE dlf_app_settings SET db_version = " ).append( sql( setting( "db_version" ) ) ).append( ";\n" );
		return sb.toString();
	}

	private static void appendReferenceTables( StringBuilder sb )
	{
		for ( String[] table : REFERENCE_TABLES )
		{
			sb.append( "DROP TABLE IF EXISTS " ).append( table[0] ).append( ";\n" );
			sb.append( "CREATE TABLE " ).append( table[0] ).append( " (" ).append( table[1] ).append( ");\n" );
		}
	}

	private void appendReferenceRows( StringBuilder sb )
	{
		for ( Map<String, String> e : entities )
		{
			sb.append( "INSERT INTO dlf_entity (id, entity, description_en, description_fr, description_es, idx_order) VALUES (" )
					.append( sql( e.get( "id" ) ) ).append( ", " ).append( sql( e.get( "entity" ) ) ).append( ", " )
					.append( sql( e.get( "description_en" ) ) ).append( ", " ).append( sql( e.get( "description_fr" ) ) ).append( ", " )
					.append( sql( e.get( "description_es" ) ) ).append( ", " ).append( Integer.parseInt( e.get( "idx_order" ) ) ).append( ");\n" );
		}
		for ( Map<String, String> r : relations )
		{
			sb.append( "INSERT INTO dlf_entity_relation (rel_type, parent_id, child_id) VALUES (" ).append( sql( r.get( "rel_type" ) ) )
					.append( ", " ).append( sql( r.get( "parent_id" ) ) ).append( ", " ).append( sql( r.get( "child_id" ) ) ).append( ");\n" );
		}
		for ( Map<String, String> s : species )
		{
			sb.append( "INSERT INTO ei_species (id, description_en, description_fr, description_es, family, captive, domestic, wild) VALUES (" )
					.append( sql( s.get( "id" ) ) ).append( ", " ).append( sql( s.get( "description_en" ) ) ).append( ", " )
					.append( sql( s.get( "description_fr" ) ) ).append( ", " ).append( sql( s.get( "description_es" ) ) ).append( ", " )
					.append( sql( s.get( "family" ) ) ).append( ", " ).append( Integer.parseInt( s.get( "captive" ) ) ).append( ", " )
					.append( Integer.parseInt( s.get( "domestic" ) ) ).append( ", " ).append( Integer.parseInt( s.get( "wild" ) ) ).append( ");\n" );
		}
		for ( Map<String, String> l : laboratories )
		{
			sb.append( "INSERT INTO ei_laboratory (id, description, country) VALUES (" ).append( sql( l.get( "id" ) ) ).append( ", " )
					.append( sql( l.get( "description" ) ) ).append( ", " ).append( sql( l.get( "country" ) ) ).append( ");\n" );
		}
		for ( Map<String, String> p : speciesProdSys )
		{
			sb.append( "INSERT INTO ei_species_prod_sys (species_id, animal_type, prod_sys) VALUES (" ).append( sql( p.get( "species_id" ) ) )
					.append( ", " ).append( sql( p.get( "animal_type" ) ) ).append( ", " ).append( sql( p.get( "prod_sys" ) ) ).append( ");\n" );
		}
	}

	// a quoted SQL string literal that stays on one line
	static String sql( String value )
	{
		return "'" + oneLine( value == null ? "" : value ).replace( "'", "''" ) + "'";
	}

	private static String oneLine( String value )
	{
		return value.replace( '\r', ' ' ).replace( '\n', ' ' );
	}
}
