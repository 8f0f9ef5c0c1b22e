// Stand-in for the app's servers: the SOAP services (sign-in with the reference data, pending events, credential
// reminders) and the REST API under app_root (one-time keys, events near a position, versions, notifications, charts).
// It listens on 127.0.0.1 on free ports; the fixed HTTPS SOAP URLs reach it through the JVM's HTTPS proxy setting: a
// tunnel port answers CONNECT and relays the bytes to a TLS port whose certificate keytool makes for the SOAP hosts.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obleria.droidlfv2.utils.crypto.TEA;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StandInServer
{
	static final String DEFAULT_NAMESPACE = "http://remote.services.empresi3g.belrarix.org/";
	static final String USER_NOT_ENABLED = "User not enabled";
	private static final String SOAP_PATH = "/services/ws/";
	private static final String CHALLENGE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int MAX_CHALLENGES = 20;
	private static final String[] SOAP_HOSTS = { "soap-service.example", "outbreak-service.example", "outbreak-reports.example" };
	private static final String KEY_STORE_PASSWORD = "stand-in";

	private static StandInServer instance;

	private final File dataDir;
	private final HttpServer http;
	private final HttpsServer https;
	private final ServerSocket tunnel;
	private final File keyStore;
	private final ExecutorService executor;
	private final File chartDir;
	private final SecureRandom random = new SecureRandom();

	// data and state, guarded by this
	private StandInData data;
	private final Map<String, List<String>> challenges = new HashMap<String, List<String>>();
	private final Set<String> acknowledged = new HashSet<String>();
	private final Map<String, String> registrations = new HashMap<String, String>();
	private int exports;

	private StandInServer( File dataDir ) throws IOException
	{
		this.dataDir = dataDir;
		this.data = new StandInData( dataDir );
		this.chartDir = Files.createTempDirectory( "stand-in-charts" ).toFile();
		chartDir.deleteOnExit();
		executor = Executors.newCachedThreadPool( new ThreadFactory()
		{
			@Override
			public Thread newThread( Runnable r )
			{
				Thread t = new Thread( r, "stand-in-server" );
				t.setDaemon( true );
				return t;
			}
		} );
		HttpHandler handler = new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				answer( exchange );
			}
		};
		http = HttpServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), 0 ), 0 );
		http.setExecutor( executor );
		http.createContext( "/", handler );
		http.start();

		keyStore = new File( chartDir.getParentFile(), chartDir.getName() + "-tls.p12" );
		keyStore.deleteOnExit();
		https = HttpsServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), 0 ), 0 );
		https.setHttpsConfigurator( new HttpsConfigurator( tlsContext() ) );
		https.setExecutor( executor );
		https.createContext( "/", handler );
		https.start();
		tunnel = new ServerSocket( 0, 50, InetAddress.getByName( "127.0.0.1" ) );
		executor.execute( new Runnable()
		{
			@Override
			public void run()
			{
				acceptTunnels();
			}
		} );
	}

	// ------------------------------------------------------------------------
	// Public API
	// ------------------------------------------------------------------------

	/** Starts the server once per class loader, with data from stubs/server/data under the working directory. */
	public static synchronized StandInServer start()
	{
		if ( instance == null )
		{
			try
			{
				instance = new StandInServer( new File( "stubs/server/data" ) );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException( "Stand-in server could not start", e );
			}
		}
		return instance;
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public String getAppRoot()
	{
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/**
	 * Sends HTTPS of this JVM through this server, which answers the fixed SOAP URLs, and has the JVM trust only this
	 * server's certificate. Call it before the JVM's first HTTPS connection.
	 */
	public void pointHttpsProxyHere()
	{
		System.setProperty( "https.proxyHost", "127.0.0.1" );
		System.setProperty( "https.proxyPort", String.valueOf( tunnel.getLocalPort() ) );
		System.setProperty( "javax.net.ssl.trustStore", keyStore.getPath() );
		System.setProperty( "javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD );
		System.setProperty( "javax.net.ssl.trustStoreType", "PKCS12" );
	}

	/** Reloads the data files and forgets challenges, acknowledgements, registrations and exported charts. */
	public synchronized void reset()
	{
		try
		{
			data = new StandInData( dataDir );
		}
		catch ( IOException e )
		{
			throw new IllegalStateException( "Stand-in server could not reload its data", e );
		}
		challenges.clear();
		acknowledged.clear();
		registrations.clear();
		exports = 0;
		deleteCharts();
	}

	public synchronized boolean isAcknowledged( String eventId )
	{
		return acknowledged.contains( eventId );
	}

	/** The push registration ids that devices have posted, one per user ("" before sign-in). */
	public synchronized List<String> getRegisteredIds()
	{
		return new ArrayList<String>( registrations.values() );
	}

	public void stop()
	{
		synchronized ( StandInServer.class )
		{
			if ( instance == this )
			{
				instance = null;
			}
		}
		http.stop( 0 );
		https.stop( 0 );
		try
		{
			tunnel.close();
		}
		catch ( IOException ignored )
		{
			// already closed
		}
		executor.shutdownNow();
		synchronized ( this )
		{
			deleteCharts();
			chartDir.delete();
		}
	}

	private void deleteCharts()
	{
		File[] files = chartDir.listFiles();
		if ( files != null )
		{
			for ( File f : files )
			{
				f.delete();
			}
		}
	}

	// ------------------------------------------------------------------------
	// TLS: the certificate, and the tunnel that the JVM's HTTPS proxy setting opens with CONNECT
	// ------------------------------------------------------------------------

	// keytool, run with an argument list, makes a key pair whose certificate names the SOAP hosts.
	private SSLContext tlsContext() throws IOException
	{
		Process keytool = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath(),
				"-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", KEY_STORE_PASSWORD,
				"-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + SOAP_HOSTS[0],
				"-ext", "SAN=dns:" + String.join( ",dns:", SOAP_HOSTS ) ).redirectErrorStream( true ).start();
		String output = new String( readAll( keytool.getInputStream() ), StandardCharsets.UTF_8 );
		try
		{
			if ( keytool.waitFor() != 0 )
			{
				throw new IOException( "keytool failed: " + output );
			}
			KeyStore store = KeyStore.getInstance( "PKCS12" );
			InputStream in = Files.newInputStream( keyStore.toPath() );
			try
			{
				store.load( in, KEY_STORE_PASSWORD.toCharArray() );
			}
			finally
			{
				in.close();
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			keys.init( store, KEY_STORE_PASSWORD.toCharArray() );
			SSLContext context = SSLContext.getInstance( "TLS" );
			context.init( keys.getKeyManagers(), null, null );
			return context;
		}
		catch ( GeneralSecurityException | InterruptedException e )
		{
			throw new IOException( "Stand-in TLS setup failed", e );
		}
	}

	private void acceptTunnels()
	{
		while ( !tunnel.isClosed() )
		{
			try
			{
				final Socket client = tunnel.accept();
				executor.execute( new Runnable()
				{
					@Override
					public void run()
					{
						openTunnel( client );
					}
				} );
			}
			catch ( IOException e )
			{
				// closed by stop()
			}
		}
	}

	// Reads "CONNECT host:443 HTTP/1.1" and its headers, answers 200 and relays both ways to the TLS port.
	private void openTunnel( final Socket client )
	{
		try
		{
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			int c;
			while ( !head.toString().endsWith( "\r\n\r\n" ) && ( c = in.read() ) != -1 )
			{
				head.append( (char) c );
			}
			if ( !head.toString().startsWith( "CONNECT " ) )
			{
				client.close();
				return;
			}
			final Socket tls = new Socket( InetAddress.getByName( "127.0.0.1" ), https.getAddress().getPort() );
			client.getOutputStream().write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
			client.getOutputStream().flush();
			executor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					relay( tls, client );
				}
			} );
			relay( client, tls );
		}
		catch ( IOException e )
		{
			closeQuietly( client );
		}
	}

	private static void relay( Socket from, Socket to )
	{
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ( ( n = in.read( buffer ) ) != -1 )
			{
				out.write( buffer, 0, n );
				out.flush();
			}
		}
		catch ( IOException e )
		{
			// the other side closed
		}
		finally
		{
			closeQuietly( from );
			closeQuietly( to );
		}
	}

	private static void closeQuietly( Socket socket )
	{
		try
		{
			socket.close();
		}
		catch ( IOException ignored )
		{
			// already closed
		}
	}

	// ------------------------------------------------------------------------
	// Dispatch
	// ------------------------------------------------------------------------

	private void answer( HttpExchange exchange ) throws IOException
	{
		try
		{
			byte[] body = readAll( exchange.getRequestBody() );
			String path = exchange.getRequestURI().getPath();
			if ( path == null )
			{
				path = "/";
			}
			if ( path.startsWith( SOAP_PATH ) )
			{
				soap( exchange, body );
			}
			else
			{
				rest( exchange, path.substring( 1 ), body );
			}
		}
		catch ( Exception e )
		{
			try
			{
				send( exchange, 500, "text/plain; charset=utf-8", "Stand-in server error: " + e );
			}
			catch ( Exception ignored )
			{
				// the answer had already begun
			}
		}
		finally
		{
			exchange.close();
		}
	}

	// ------------------------------------------------------------------------
	// SOAP
	// ------------------------------------------------------------------------

	private void soap( HttpExchange exchange, byte[] body ) throws Exception
	{
		Element method = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			Document doc = factory.newDocumentBuilder().parse( new ByteArrayInputStream( body ) );
			Element envelopeBody = descendant( doc.getDocumentElement(), "Body" );
			method = envelopeBody == null ? null : firstChild( envelopeBody );
		}
		catch ( Exception e )
		{
			method = null;
		}
		if ( method == null )
		{
			sendSoapFault( exchange, "soap:Client", "No SOAP envelope with a body element was posted" );
			return;
		}
		String name = localName( method.getTagName() );
		String namespace = namespace( method );
		List<Element> params = children( method );

		String result;
		if ( "authenticateEmaiUserAndDownloadApp".equals( name ) )
		{
			result = authenticate( param( params, "userId", 0 ), param( params, "password", 1 ) );
		}
		else if ( "loadPendingEventsList".equals( name ) )
		{
			result = pendingEvents( param( params, "userId", 0 ) );
		}
		else if ( "remindUserCredentials".equals( name ) )
		{
			result = remind( param( params, "userIdOrEmail", 0 ) );
		}
		else
		{
			sendSoapFault( exchange, "soap:Client", "Unknown method " + name );
			return;
		}

		StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		sb.append( "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" );
		sb.append( "<ns2:" ).append( name ).append( "Response xmlns:ns2=\"" ).append( xml( namespace ).replace( "\"", "&quot;" ) ).append( '"' );
		if ( result == null )
		{
			sb.append( "/>" );
		}
		else
		{
			sb.append( "><return>" ).append( xml( result ) ).append( "</return></ns2:" ).append( name ).append( "Response>" );
		}
		sb.append( "</soap:Body></soap:Envelope>" );
		send( exchange, 200, "text/xml; charset=utf-8", sb.toString() );
	}

	private synchronized String authenticate( String userId, String password )
	{
		Map<String, String> user = data.user( userId );
		if ( user == null || password == null || !user.get( "password" ).equals( password ) )
		{
			return USER_NOT_ENABLED;
		}
		return data.referenceScript( user, getAppRoot() );
	}

	// null (an answer with no child) when nothing is pending
	private synchronized String pendingEvents( String userId ) throws IOException
	{
		JsonArray events = new JsonArray();
		for ( Map<String, String> p : data.pendingEvents )
		{
			if ( p.get( "user_id" ).equals( userId ) && !acknowledged.contains( p.get( "id" ) ) )
			{
				Map<String, String> outbreak = data.outbreak( p.get( "outbreak_uid" ) );
				JsonObject event = new JsonObject();
				event.addProperty( "id", p.get( "id" ) );
				event.addProperty( "content", StandInData.toJson( data.outbreakJson( outbreak ) ) );
				event.addProperty( "originator", StandInData.urlEncode( p.get( "originator" ) ) );
				event.add( "attachments", data.attachments( outbreak ) );
				events.add( event );
			}
		}
		return events.size() == 0 ? null : StandInData.toJson( events );
	}

	private synchronized String remind( String userIdOrEmail )
	{
		Map<String, String> user = data.userByIdOrEmail( userIdOrEmail );
		if ( user == null )
		{
			return "No user has the id or e-mail address " + ( userIdOrEmail == null ? "" : userIdOrEmail.trim() ) + ".";
		}
		String email = user.get( "email" );
		int at = email.indexOf( '@' );
		String masked = at > 0 ? email.charAt( 0 ) + "***" + email.substring( at ) : email;
		return "A reminder of the credentials of user " + user.get( "user_id" ) + " was sent to " + masked + ".";
	}

	private void sendSoapFault( HttpExchange exchange, String code, String message ) throws IOException
	{
		send( exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>" + code
				+ "</faultcode><faultstring>" + xml( message ) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>" );
	}

	// a parameter by element name, else by position
	private static String param( List<Element> params, String name, int position )
	{
		for ( Element e : params )
		{
			if ( localName( e.getTagName() ).equals( name ) )
			{
				return e.getTextContent();
			}
		}
		return position < params.size() ? params.get( position ).getTextContent() : null;
	}

	private static String localName( String tagName )
	{
		return tagName.substring( tagName.indexOf( ':' ) + 1 );
	}

	// the namespace declared for the element's prefix, looked up through its ancestors
	private static String namespace( Element e )
	{
		String tag = e.getTagName();
		String attribute = tag.indexOf( ':' ) < 0 ? "xmlns" : "xmlns:" + tag.substring( 0, tag.indexOf( ':' ) );
		for ( Node n = e; n instanceof Element; n = n.getParentNode() )
		{
			if ( ( (Element) n ).hasAttribute( attribute ) )
			{
				return ( (Element) n ).getAttribute( attribute );
			}
		}
		return DEFAULT_NAMESPACE;
	}

	private static Element descendant( Element e, String localName )
	{
		if ( localName( e.getTagName() ).equals( localName ) )
		{
			return e;
		}
		for ( Element child : children( e ) )
		{
			Element found = descendant( child, localName );
			if ( found != null )
			{
				return found;
			}
		}
		return null;
	}

	private static Element firstChild( Element e )
	{
		List<Element> children = children( e );
		return children.isEmpty() ? null : children.get( 0 );
	}

	private static List<Element> children( Element e )
	{
		List<Element> out = new ArrayList<Element>();
		for ( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if ( n instanceof Element )
			{
				out.add( (Element) n );
			}
		}
		return out;
	}

	private static String xml( String s )
	{
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\r", "&#13;" );
	}

	// ------------------------------------------------------------------------
	// REST
	// ------------------------------------------------------------------------

	private void rest( HttpExchange exchange, String path, byte[] body ) throws Exception
	{
		String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
		boolean multipart = contentType != null && contentType.toLowerCase().startsWith( "multipart/" );
		Map<String, String> params = form( exchange.getRequestURI().getRawQuery() );
		if ( !multipart )
		{
			params.putAll( form( new String( body, StandardCharsets.UTF_8 ) ) );
		}

		if ( path.startsWith( "sec/" ) )
		{
			String[] parts = path.split( "/" );
			if ( parts.length != 4 || !checkKey( parts[2], parts[3] ) )
			{
				send( exchange, 403, "text/plain; charset=utf-8", "Forbidden" );
				return;
			}
			secured( exchange, parts[1], parts[2], params );
			return;
		}
		if ( "getToken".equals( path ) )
		{
			String challenge = challenge( params.get( "userId" ) );
			if ( challenge == null )
			{
				send( exchange, 403, "text/plain; charset=utf-8", "Forbidden" );
			}
			else
			{
				send( exchange, 200, "text/plain; charset=utf-8", challenge );
			}
		}
		else if ( "registerNotification".equals( path ) )
		{
			if ( !register( params.get( "userId" ), params.get( "regId" ) ) )
			{
				send( exchange, 403, "text/plain; charset=utf-8", "Forbidden" );
			}
			else
			{
				send( exchange, 200, "text/plain; charset=utf-8", "Device registered for " + params.get( "userId" ) );
			}
		}
		else if ( "getOutbreakNotificationId".equals( path ) )
		{
			send( exchange, 200, "text/plain; charset=utf-8", eventIdOf( params.get( "id" ) ) );
		}
		else if ( "notificationReceived".equals( path ) )
		{
			if ( acknowledge( params.get( "id" ) ) )
			{
				send( exchange, 200, "text/plain; charset=utf-8", "Event " + params.get( "id" ) + " acknowledged" );
			}
			else
			{
				send( exchange, 404, "text/plain; charset=utf-8", "No event " + params.get( "id" ) );
			}
		}
		else if ( "isNotificationSent".equals( path ) )
		{
			send( exchange, 200, "text/plain; charset=utf-8", String.valueOf( isSent( params.get( "uid" ) ) ) );
		}
		else if ( "generateGraph".equals( path ) )
		{
			graph( exchange, params, multipart ? contentType : null, body );
		}
		else if ( "Empres-i-Android.version.txt".equals( path ) )
		{
			StringBuilder sb = new StringBuilder();
			for ( String line : StandInData.readLines( new File( dataDir, path ) ) )
			{
				sb.append( line.trim() );
			}
			send( exchange, 200, "text/plain; charset=utf-8", sb.toString() );
		}
		else if ( "Empres-i-Android.apk".equals( path ) )
		{
			send( exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes( new File( dataDir, path ).toPath() ) );
		}
		else
		{
			send( exchange, 404, "text/plain; charset=utf-8", "Not found: /" + path );
		}
	}

	private void secured( HttpExchange exchange, String service, String userId, Map<String, String> params ) throws Exception
	{
		if ( "eventsNearMe".equals( service ) )
		{
			String answer;
			try
			{
				answer = eventsNearMe( params );
			}
			catch ( NumberFormatException e )
			{
				send( exchange, 400, "text/plain; charset=utf-8", "Bad request: " + e.getMessage() );
				return;
			}
			send( exchange, 200, "application/json; charset=utf-8", answer );
		}
		else if ( "eventTypeDevice".equals( service ) )
		{
			String answer;
			synchronized ( this )
			{
				answer = "0;" + data.setting( "db_version" ) + ";" + data.setting( "app_version" );
			}
			send( exchange, 200, "text/plain; charset=utf-8", answer );
		}
		else if ( "synchronizeResource".equals( service ) )
		{
			String answer;
			synchronized ( this )
			{
				answer = "0;" + data.upgradeScript();
			}
			send( exchange, 200, "text/plain; charset=utf-8", answer );
		}
		else if ( "findNotificationOutbreak".equals( service ) )
		{
			String answer = notificationOutbreak( userId, params.get( "id" ) );
			if ( answer == null )
			{
				send( exchange, 404, "text/plain; charset=utf-8", "No event " + params.get( "id" ) + " for " + userId );
			}
			else
			{
				send( exchange, 200, "application/json; charset=utf-8", answer );
			}
		}
		else
		{
			send( exchange, 404, "text/plain; charset=utf-8", "Not found: sec/" + service );
		}
	}

	// ---- one-time keys

	private synchronized String challenge( String userId )
	{
		if ( data.user( userId ) == null )
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < 20; i++ )
		{
			sb.append( CHALLENGE_CHARS.charAt( random.nextInt( CHALLENGE_CHARS.length() ) ) );
		}
		List<String> list = challenges.get( userId );
		if ( list == null )
		{
			list = new ArrayList<String>();
			challenges.put( userId, list );
		}
		list.add( sb.toString() );
		if ( list.size() > MAX_CHALLENGES )
		{
			list.remove( 0 );
		}
		return sb.toString();
	}

	// The key is the challenge TEA-encrypted with the user's password, base64 made URL-path-safe. TEA is
	// deterministic, so the key each outstanding challenge gives is compared; a match uses that challenge up.
	private synchronized boolean checkKey( String userId, String key )
	{
		Map<String, String> user = data.user( userId );
		List<String> list = challenges.get( userId );
		if ( user == null || list == null )
		{
			return false;
		}
		String given = key.replace( '-', '+' ).replace( '_', '/' ).replace( "=", "" );
		for ( String challenge : list )
		{
			String expected = new String( new TEA( user.get( "password" ), true ).encrypt( challenge.getBytes( StandardCharsets.UTF_8 ) ),
					StandardCharsets.US_ASCII ).replaceAll( "[=\\s]", "" );
			if ( expected.equals( given ) )
			{
				list.remove( challenge );
				return true;
			}
		}
		return false;
	}

	// ---- events near a position

	private synchronized String eventsNearMe( Map<String, String> params )
	{
		final double latitude = Double.parseDouble( required( params, "latitude" ) );
		final double longitude = Double.parseDouble( required( params, "longitude" ) );
		double radius = Double.parseDouble( required( params, "radius" ) );
		int maxResults = params.containsKey( "maxResults" ) && params.get( "maxResults" ).length() > 0 ? Integer.parseInt( params.get( "maxResults" ) ) : 50;
		int months = months( params.get( "args" ) );
		String disease = params.get( "disease" ) == null ? "" : params.get( "disease" ).trim();

		Date since = null;
		if ( months >= 0 )
		{
			Calendar c = Calendar.getInstance();
			c.setTime( data.today() );
			c.add( Calendar.MONTH, -months );
			since = c.getTime();
		}
		final Map<Map<String, String>, Double> distances = new HashMap<Map<String, String>, Double>();
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for ( Map<String, String> o : data.outbreaks )
		{
			if ( !"1".equals( o.get( "published" ) ) )
			{
				continue;
			}
			double km = distanceKm( latitude, longitude, Double.parseDouble( o.get( "latitude" ) ), Double.parseDouble( o.get( "longitude" ) ) );
			if ( ( radius >= 0 && km > radius ) || ( since != null && data.date( o.get( "observed" ) ).before( since ) )
					|| ( disease.length() > 0 && !disease.equals( o.get( "disease" ) ) ) )
			{
				continue;
			}
			distances.put( o, km );
			found.add( o );
		}
		Collections.sort( found, new Comparator<Map<String, String>>()
		{
			@Override
			public int compare( Map<String, String> a, Map<String, String> b )
			{
				return Double.compare( distances.get( a ), distances.get( b ) );
			}
		} );
		JsonArray out = new JsonArray();
		for ( int i = 0; i < found.size() && i < maxResults; i++ )
		{
			out.add( data.outbreakJson( found.get( i ) ) );
		}
		return StandInData.toJson( out );
	}

	private static String required( Map<String, String> params, String name )
	{
		String value = params.get( name );
		if ( value == null || value.length() == 0 )
		{
			throw new NumberFormatException( name + " is missing" );
		}
		return value;
	}

	// "months=N" among args separated by ';', ',' or '&'; -1 (any time) when absent
	private static int months( String args )
	{
		if ( args != null )
		{
			for ( String arg : args.split( "[;,&]" ) )
			{
				String[] kv = arg.split( "=", 2 );
				if ( kv.length == 2 && kv[0].trim().equals( "months" ) )
				{
					return Integer.parseInt( kv[1].trim() );
				}
			}
		}
		return -1;
	}

	static double distanceKm( double lat1, double lon1, double lat2, double lon2 )
	{
		double dLat = Math.toRadians( lat2 - lat1 );
		double dLon = Math.toRadians( lon2 - lon1 );
		double a = Math.sin( dLat / 2 ) * Math.sin( dLat / 2 )
				+ Math.cos( Math.toRadians( lat1 ) ) * Math.cos( Math.toRadians( lat2 ) ) * Math.sin( dLon / 2 ) * Math.sin( dLon / 2 );
		return 6371.0 * 2 * Math.atan2( Math.sqrt( a ), Math.sqrt( 1 - a ) );
	}

	// ---- notifications

	// a device registers at its first start, before anyone has signed in on it (empty userId)
	private synchronized boolean register( String userId, String regId )
	{
		if ( userId == null || ( userId.length() > 0 && data.user( userId ) == null ) || regId == null || regId.length() == 0 )
		{
			return false;
		}
		registrations.put( userId, regId );
		return true;
	}

	private synchronized String notificationOutbreak( String userId, String eventId ) throws IOException
	{
		Map<String, String> event = data.pendingEvent( eventId );
		if ( event == null || !event.get( "user_id" ).equals( userId ) )
		{
			return null;
		}
		Map<String, String> outbreak = data.outbreak( event.get( "outbreak_uid" ) );
		JsonObject answer = new JsonObject();
		answer.addProperty( "json", StandInData.toJson( data.outbreakJson( outbreak ) ) );
		answer.add( "attachments", data.attachments( outbreak ) );
		return StandInData.toJson( answer );
	}

	private synchronized String eventIdOf( String outbreakUid )
	{
		for ( Map<String, String> p : data.pendingEvents )
		{
			if ( p.get( "outbreak_uid" ).equals( outbreakUid ) )
			{
				return p.get( "id" );
			}
		}
		return "";
	}

	private synchronized boolean acknowledge( String eventId )
	{
		if ( data.pendingEvent( eventId ) == null )
		{
			return false;
		}
		acknowledged.add( eventId );
		return true;
	}

	// whether the outbreak of that event has already been sent on to the server (by any officer)
	private synchronized boolean isSent( String outbreakUid )
	{
		for ( Map<String, String> p : data.pendingEvents )
		{
			if ( p.get( "outbreak_uid" ).equals( outbreakUid ) && "1".equals( p.get( "sent" ) ) )
			{
				return true;
			}
		}
		return false;
	}

	// ---- charts

	private void graph( HttpExchange exchange, Map<String, String> params, String multipartType, byte[] body ) throws IOException
	{
		String reportType = params.get( "reportType" );
		if ( "EXPORT_CHART".equals( reportType ) )
		{
			Part part = multipartType == null ? null : part( multipartType, body, "attachment" );
			if ( part == null )
			{
				send( exchange, 400, "text/plain; charset=utf-8", "No attachment was uploaded" );
				return;
			}
			File stored;
			synchronized ( this )
			{
				String user = params.get( "idUser" ) == null ? "anonymous" : params.get( "idUser" );
				String name = ( user + "-" + ( ++exports ) + "-" + ( part.fileName == null ? "chart" : new File( part.fileName ).getName() ) )
						.replaceAll( "[^A-Za-z0-9._-]", "_" );
				stored = new File( chartDir, name );
				stored.deleteOnExit();
				OutputStream out = new FileOutputStream( stored );
				try
				{
					out.write( part.content );
				}
				finally
				{
					out.close();
				}
			}
			send( exchange, 200, "text/plain; charset=utf-8", "Chart stored as " + stored.getName() + " (" + part.content.length + " bytes) in "
					+ chartDir.getAbsolutePath() );
			return;
		}
		String chartType = params.get( "chartType" );
		if ( !StandInCharts.isReportType( reportType ) || !( "BAR".equals( chartType ) || "PIE".equals( chartType ) ) )
		{
			send( exchange, 400, "text/plain; charset=utf-8", "Unknown report type " + reportType + " or chart type " + chartType );
			return;
		}
		String page;
		synchronized ( this )
		{
			page = StandInCharts.page( data, reportType, "PIE".equals( chartType ), StandInCharts.language( params.get( "language" ) ) );
		}
		send( exchange, 200, "text/html; charset=utf-8", page );
	}

	private static final class Part
	{
		String fileName;
		byte[] content;
	}

	// the named part of a multipart/form-data body
	private static Part part( String contentType, byte[] body, String name )
	{
		int b = contentType.indexOf( "boundary=" );
		if ( b < 0 )
		{
			return null;
		}
		String boundary = contentType.substring( b + 9 ).split( ";" )[0].trim().replace( "\"", "" );
		// ISO-8859-1 keeps one char per byte
		String text = new String( body, StandardCharsets.ISO_8859_1 );
		String delimiter = "--" + boundary;
		int pos = text.indexOf( delimiter );
		while ( pos >= 0 )
		{
			int start = pos + delimiter.length();
			if ( text.startsWith( "--", start ) )
			{
				break;
			}
			int headersEnd = text.indexOf( "\r\n\r\n", start );
			int next = text.indexOf( "\r\n" + delimiter, start );
			if ( headersEnd < 0 || next < 0 || headersEnd > next )
			{
				break;
			}
			String headers = text.substring( start, headersEnd );
			if ( headers.contains( "name=\"" + name + "\"" ) )
			{
				Part part = new Part();
				int f = headers.indexOf( "filename=\"" );
				if ( f >= 0 )
				{
					part.fileName = headers.substring( f + 10, headers.indexOf( '"', f + 10 ) );
				}
				part.content = text.substring( headersEnd + 4, next ).getBytes( StandardCharsets.ISO_8859_1 );
				return part;
			}
			pos = next + 2;
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// HTTP helpers
	// ------------------------------------------------------------------------

	private static Map<String, String> form( String encoded ) throws UnsupportedEncodingException
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if ( encoded == null || encoded.length() == 0 )
		{
			return map;
		}
		for ( String pair : encoded.split( "&" ) )
		{
			if ( pair.length() == 0 )
			{
				continue;
			}
			int eq = pair.indexOf( '=' );
			String key = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), "UTF-8" );
			String value = eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" );
			map.put( key, value );
		}
		return map;
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ( ( n = in.read( buffer ) ) > 0 )
		{
			out.write( buffer, 0, n );
		}
		return out.toByteArray();
	}

	private static void send( HttpExchange exchange, int status, String contentType, String text ) throws IOException
	{
		send( exchange, status, contentType, text.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void send( HttpExchange exchange, int status, String contentType, byte[] bytes ) throws IOException
	{
		exchange.getResponseHeaders().set( "Content-Type", contentType );
		exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length );
		if ( bytes.length > 0 )
		{
			OutputStream out = exchange.getResponseBody();
			out.write( bytes );
			out.close();
		}
	}
}
