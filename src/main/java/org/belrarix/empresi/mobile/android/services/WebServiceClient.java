package org.belrarix.empresi.mobile.android.services;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.obleria.droidlfv2.model.ValuePair;
import com.obleria.droidlfv2.utils.SecurityUtils;
import com.obleria.droidlfv2.utils.WebUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.json.JSONObject;

public class WebServiceClient
{

	private static final String WS_EVENTS_NEAR_ME = "sec/eventsNearMe";
	private static final String EVENT_TYPE_DEVICE = "sec/eventTypeDevice";
	private static final String WS_SYNCHRONIZE_RESOURCE = "sec/synchronizeResource";
	private static final String REGISTER_DEVICE = "registerNotification";
	private static final String WS_FIND_NOTIFICATION_OUTBREAK = "sec/findNotificationOutbreak";
	private static final String WS_GET_ID_OUTBREAK_NOTIFICATION = "getOutbreakNotificationId";
	private static final String WS_SET_NOTIFICATION_RECEIVED = "notificationReceived";
	private static final String WS_IS_NOTIFICATION_ALREADY_SENT = "isNotificationSent";
	private static final String WS_GET_TOKEN = "getToken";
	private static final String WS_GENERATE_GRAPH = "generateGraph";

	private static final String TMP_IMAGES_DIR = FileService.getDir( FileService.TMPFILE_PATH );
	private static final String LOG_TAG = WebServiceClient.class.getSimpleName();

	private AppPreferences prefs;
	private HttpPost httppost;

	private HttpClient httpclient;

	public WebServiceClient()
	{
		this.prefs = App.getInstance().preferences;

	}

	public void abort()
	{

		if ( httppost != null )
		{
			httppost.abort();
		}

	}

	public List<Outbreak> findOutbreaksNearMe( double latitude, double longitude, int radius, int months, String disease )
										throws Exception
	{
		HttpURLConnection httpConnection = null;
		try
		{
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter( "userId", prefs.userId )
					.appendQueryParameter( "idEventType", "ei-dt" )
					.appendQueryParameter( "appVersion", "1.0" )
					.appendQueryParameter( "dbVersion", "1.0" )
					.appendQueryParameter( "maxResults", "50" )
					.appendQueryParameter( "radius", String.valueOf( radius ) )
					.appendQueryParameter( "args", "months=" + months )
					.appendQueryParameter( "latitude", String.valueOf( latitude ) )
					.appendQueryParameter( "longitude", String.valueOf( longitude ) )
					.appendQueryParameter( "disease", disease );

			String queryPart = builder.build().getEncodedQuery();

			String token = SecurityUtils.getOneTimeKeyNew( null, prefs.userId, prefs.password, prefs.appRoot + WS_GET_TOKEN );
			String url = prefs.appRoot + WS_EVENTS_NEAR_ME + "/" + prefs.userId + "/" + token;

			URL connectURL = new URL( url );

			httpConnection = (HttpURLConnection) connectURL.openConnection();
			httpConnection.setDoOutput( true );
			httpConnection.setChunkedStreamingMode( 0 );
			httpConnection.setRequestMethod( "POST" );

			OutputStream os = httpConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
			writer.write( queryPart );
			writer.flush();
			os.close();

			httpConnection.connect();

			if ( httpConnection.getResponseCode() == 403 )
			{
				throw new SecurityException();
			}

			InputStream in = httpConnection.getInputStream();

			Scanner scanner = new Scanner( in );

			scanner.useDelimiter( "\\A" );
			boolean hasInput = scanner.hasNext();

			if ( !hasInput )
			{
				throw new SecurityException();
			}

			String responseText = scanner.next();

			if ( responseText == null || !responseText.startsWith( "[" ) )
			{
				Log.d( LOG_TAG, "Into if of findOutbreaksNearMe() the response is: " + responseText );
				throw new RuntimeException( "Unable to invoke the remote service." );
			}

			Log.d( LOG_TAG, "Into else of findOutbreaksNearMe() the response is: " + responseText );

			return Outbreak.fromJSONArray( responseText );

		}
		finally
		{
			if ( httpConnection != null )
			{
				httpConnection.disconnect();
			}
		}
	}

	public String getSynchronizeResource( String deviceType )
										throws Exception
	{

		try
		{
			httpclient = new DefaultHttpClient();

			String token = SecurityUtils.getOneTimeKey( httpclient, prefs.userId, prefs.password, prefs.appRoot
							+ WS_GET_TOKEN );
			String url = prefs.appRoot + WS_SYNCHRONIZE_RESOURCE + "/" + prefs.userId + "/" + token;

			httppost = new HttpPost( url );

			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 1 );
			parameters.add( new BasicNameValuePair( "userId", prefs.userId ) );
			parameters.add( new BasicNameValuePair( "idEventType", "ei-dt" ) );
			parameters.add( new BasicNameValuePair( "appVersion", "1.0" ) );
			parameters.add( new BasicNameValuePair( "dbVersion", "1.0" ) );
			parameters.add( new BasicNameValuePair( "deviceType", deviceType ) );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			String responseText = EntityUtils.toString( response.getEntity() );

			if ( responseText != null && responseText.startsWith( "0;" ) )
			{
				return responseText.substring( 2 );
			}
			else
			{
				throw new RuntimeException( "Unable to invoke the remote service." );
			}

		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	public ValuePair getEventTypeDeviceVersion( String deviceType )
										throws Exception
	{

		try
		{
			httpclient = new DefaultHttpClient();

			String token = SecurityUtils.getOneTimeKey( httpclient, prefs.userId, prefs.password, prefs.appRoot
							+ WS_GET_TOKEN );
			String url = prefs.appRoot + EVENT_TYPE_DEVICE + "/" + prefs.userId + "/" + token;

			httppost = new HttpPost( url );

			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 1 );
			parameters.add( new BasicNameValuePair( "userId", prefs.userId ) );
			parameters.add( new BasicNameValuePair( "idEventType", "ei-dt" ) );
			parameters.add( new BasicNameValuePair( "appVersion", "1.0" ) );
			parameters.add( new BasicNameValuePair( "dbVersion", "1.0" ) );
			parameters.add( new BasicNameValuePair( "deviceType", deviceType ) );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			String responseText = EntityUtils.toString( response.getEntity() );

			if ( responseText != null && responseText.startsWith( "0;" ) )
			{
				responseText = responseText.substring( 2 );

				String[] parts = responseText.split( ";" );

				Long idEventTypeDevice = Long.valueOf( parts[0] );
				Long version = Long.valueOf( parts[1] );

				return new ValuePair( idEventTypeDevice, version );
			}
			else
			{
				throw new RuntimeException( "Unable to invoke the remote service." );
			}

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	public ValuePair getLatestVesion()
										throws ParseException, IOException
	{

		try
		{

			String url;

			httpclient = new DefaultHttpClient();

			url = prefs.appRoot + "Empres-i-Android.version.txt";

			String res = WebUtils.getWebContent( httpclient, url );

			String[] parts = res.split( "[/]" );

			Integer latestVersion = Integer.valueOf( parts[0] );
			String latestReleaseDate = parts[1];

			return new ValuePair( latestVersion, latestReleaseDate );

		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	public File downloadApp()
										throws ClientProtocolException, IOException
	{
		try
		{
			httpclient = new DefaultHttpClient();
			String url = prefs.appRoot + "Empres-i-Android.apk";
			String destination = Environment.getExternalStorageDirectory() + "/download/Empres-i-Android.apk";

			File apkFile = new File( destination );

			WebUtils.download( httpclient, url, apkFile );
			return apkFile;
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	public void registerDevice( String deviceRegId )
										throws Exception
	{

		try
		{
			httpclient = new DefaultHttpClient();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 2 );

			parameters.add( new BasicNameValuePair( "userId", prefs.userId ) );
			parameters.add( new BasicNameValuePair( "regId", deviceRegId ) );

			String url = prefs.appRoot + REGISTER_DEVICE;
			httppost = new HttpPost( url );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

		}
		catch ( Exception e )
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	public Outbreak findNotificationOutbreak( String id )
										throws Exception
	{

		try
		{
			httpclient = new DefaultHttpClient();

			String token = SecurityUtils.getOneTimeKey( httpclient, prefs.userId, prefs.password, prefs.appRoot
							+ WS_GET_TOKEN );
			String url = prefs.appRoot + WS_FIND_NOTIFICATION_OUTBREAK + "/" + prefs.userId + "/" + token;

			httppost = new HttpPost( url );

			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 1 );
			parameters.add( new BasicNameValuePair( "id", id ) );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			String responseText = EntityUtils.toString( response.getEntity() );
			JSONObject jsonObject = new JSONObject( responseText );
			String jsonInString = jsonObject.getString( "json" );
			Outbreak outbreak = Outbreak.fromJSON( jsonInString );
			JSONObject attachmentsObject = new JSONObject( responseText ).getJSONObject( "attachments" );

			List<String> result = new ArrayList<String>();

			@SuppressWarnings("unchecked")
			Iterator<String> iter = attachmentsObject.keys();

			// each attachment is stored base64-decoded in the temporary images directory
			while ( iter.hasNext() )
			{
				String key = iter.next();
				if ( !isPlainFileName( key ) )
				{
					Log.d( LOG_TAG, "Skipping attachment with invalid name: " + key );
					continue;
				}
				String value = attachmentsObject.getString( key );
				FileOutputStream fos;
				fos = new FileOutputStream( TMP_IMAGES_DIR + key );

				try
				{
					byte[] attachment = android.util.Base64.decode( value, android.util.Base64.DEFAULT );
					fos.write( attachment );
				}
				finally
				{
					fos.close();
				}
			}

			return outbreak;
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	public String getIdOutbreakNotificationByUid( String uid )
										throws Exception
	{
		try
		{

			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );

			httpclient = new DefaultHttpClient( httpParameters );
			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 1 );
			parameters.add( new BasicNameValuePair( "id", uid ) );

			String url = prefs.appRoot + WS_GET_ID_OUTBREAK_NOTIFICATION;
			httppost = new HttpPost( url );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			return EntityUtils.toString( response.getEntity() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}

	public void notificationReceived( String id )
										throws Exception
	{
		try
		{

			httpclient = new DefaultHttpClient();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 1 );
			parameters.add( new BasicNameValuePair( "id", id ) );

			String url = prefs.appRoot + WS_SET_NOTIFICATION_RECEIVED;
			httppost = new HttpPost( url );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			EntityUtils.toString( response.getEntity() );

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	public String isNotificationAlreadySent( String uid )
										throws Exception
	{
		try
		{
			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );

			httpclient = new DefaultHttpClient( httpParameters );
			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 1 );
			parameters.add( new BasicNameValuePair( "uid", uid ) );

			String url = prefs.appRoot + WS_IS_NOTIFICATION_ALREADY_SENT;
			httppost = new HttpPost( url );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			return EntityUtils.toString( response.getEntity() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}

	public String generateGraph( String reportType, String chartType, String language, String idUser, String idPilot )
										throws Exception
	{
		try
		{

			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );

			httpclient = new DefaultHttpClient( httpParameters );
			List<NameValuePair> parameters = new ArrayList<NameValuePair>( 5 );
			parameters.add( new BasicNameValuePair( "reportType", reportType ) );
			parameters.add( new BasicNameValuePair( "chartType", chartType ) );
			parameters.add( new BasicNameValuePair( "language", language ) );
			parameters.add( new BasicNameValuePair( "idUser", idUser ) );
			parameters.add( new BasicNameValuePair( "idPilot", idPilot ) );

			String url = prefs.appRoot + WS_GENERATE_GRAPH;
			httppost = new HttpPost( url );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parameters, "UTF-8" );

			httppost.setEntity( entity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			return EntityUtils.toString( response.getEntity() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}

	/*
	 * Posts the graph parameters through HttpURLConnection and returns the raw
	 * response, or an empty string if the call fails.
	 */
	public String generateGraphNew( String reportType, String chartType, String language, String idUser, String idPilot )
										throws Exception
	{
		HttpURLConnection httpConnection = null;

		try
		{
			Uri.Builder builder = new Uri.Builder().appendQueryParameter( "reportType", reportType )
							.appendQueryParameter( "chartType", chartType )
							.appendQueryParameter( "language", language )
							.appendQueryParameter( "idUser", idUser )
							.appendQueryParameter( "idPilot", idPilot );

			String queryPart = builder.build().getEncodedQuery();

			String url = prefs.appRoot + WS_GENERATE_GRAPH;

			URL connectURL = new URL( url );

			httpConnection = (HttpURLConnection) connectURL.openConnection();
			httpConnection.setDoOutput( true );
			httpConnection.setChunkedStreamingMode( 0 );
			httpConnection.setRequestMethod( "POST" );
			httpConnection.setConnectTimeout( 10000 );

			OutputStream os = httpConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
			writer.write( queryPart );
			writer.flush();
			os.close();

			httpConnection.connect();

			if ( httpConnection.getResponseCode() == 403 )
			{
				throw new SecurityException();
			}

			InputStream in = httpConnection.getInputStream();

			Scanner scanner = new Scanner( in );

			scanner.useDelimiter( "\\A" );
			boolean hasInput = scanner.hasNext();

			if ( !hasInput )
			{
				throw new SecurityException();
			}

			return scanner.next();

		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return "";
		}
		finally
		{
			if ( httpConnection != null )
			{
				httpConnection.disconnect();
			}
		}

	}

	// A plain file name has no directory part and is not a relative directory reference
	private static boolean isPlainFileName( String name )
	{
		return name != null && name.length() > 0 && !name.equals( "." ) && !name.equals( ".." )
						&& name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0 && name.indexOf( '\u0000' ) < 0
						&& new File( name ).getName().equals( name );
	}

	// Convert a character array into a byte array
	private byte[] toBytes( char[] chars )
	{
		CharBuffer charBuffer = CharBuffer.wrap( chars );
		ByteBuffer byteBuffer = Charset.forName( "UTF-8" ).encode( charBuffer );
		byte[] bytes = Arrays.copyOfRange( byteBuffer.array(), byteBuffer.position(), byteBuffer.limit() );
		Arrays.fill( charBuffer.array(), '\u0000' );
		// clear sensitive data
		Arrays.fill( byteBuffer.array(), (byte) 0 );
		// clear sensitive data
		return bytes;
	}

	public String exportGraph( File file )
										throws Exception
	{
		try
		{

			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );

			httpclient = new DefaultHttpClient( httpParameters );
			MultipartEntity mpEntity = new MultipartEntity();

			FileBody uploadFilePart = new FileBody( file, "image/jpeg" );
			mpEntity.addPart( "attachment", uploadFilePart );

			String url = prefs.appRoot + WS_GENERATE_GRAPH + "?reportType=EXPORT_CHART&idUser=" + prefs.userId;
			httppost = new HttpPost( url );

			httppost.setEntity( mpEntity );

			HttpResponse response = httpclient.execute( httppost );

			int responseCode = response.getStatusLine().getStatusCode();

			if ( responseCode == 403 )
			{
				throw new SecurityException();
			}

			return EntityUtils.toString( response.getEntity() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}

}
