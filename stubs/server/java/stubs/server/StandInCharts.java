// Stand-in for the app's servers: the chart page of the generateGraph service, an HTML page with an SVG bar or pie
// chart counting the stored outbreaks by disease, diagnosis status or month of observation.
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class StandInCharts
{
	static final String BY_DISEASE = "OUTBREAKS_BY_DISEASE";
	static final String BY_STATUS = "OUTBREAKS_BY_STATUS";
	static final String BY_MONTH = "OUTBREAKS_BY_MONTH";

	private static final String[] COLOURS = { "#c0392b", "#2e86c1", "#f1c40f", "#27ae60", "#8e44ad", "#e67e22", "#16a085", "#7f8c8d" };

	// index 0 en, 1 fr, 2 es
	private static final Map<String, String[]> TEXTS = new LinkedHashMap<String, String[]>();
	static
	{
		TEXTS.put( BY_DISEASE, new String[] { "Outbreaks by disease", "Foyers par maladie", "Focos por enfermedad" } );
		TEXTS.put( BY_STATUS, new String[] { "Outbreaks by diagnosis status", "Foyers par statut du diagnostic", "Focos por estado del diagnóstico" } );
		TEXTS.put( BY_MONTH, new String[] { "Outbreaks by month of observation", "Foyers par mois d'observation", "Focos por mes de observación" } );
		TEXTS.put( BY_DISEASE + ".key", new String[] { "Disease", "Maladie", "Enfermedad" } );
		TEXTS.put( BY_STATUS + ".key", new String[] { "Status", "Statut", "Estado" } );
		TEXTS.put( BY_MONTH + ".key", new String[] { "Month", "Mois", "Mes" } );
		TEXTS.put( "count", new String[] { "Outbreaks", "Foyers", "Focos" } );
		TEXTS.put( "total", new String[] { "Total", "Total", "Total" } );
		TEXTS.put( "none", new String[] { "No outbreak is stored.", "Aucun foyer n'est enregistré.", "No hay ningún foco registrado." } );
	}

	private StandInCharts()
	{
	}

	static boolean isReportType( String reportType )
	{
		return BY_DISEASE.equals( reportType ) || BY_STATUS.equals( reportType ) || BY_MONTH.equals( reportType );
	}

	static String language( String language )
	{
		for ( String l : StandInData.LANGUAGES )
		{
			if ( l.equals( language ) )
			{
				return l;
			}
		}
		return "en";
	}

	static String page( StandInData data, String reportType, boolean pie, String lang )
	{
		Map<String, Integer> counts = count( data, reportType );
		int total = 0;
		for ( int n : counts.values() )
		{
			total += n;
		}
		String title = text( reportType, lang );

		StringBuilder sb = new StringBuilder();
		sb.append( "<!DOCTYPE html>\n<html lang=\"" ).append( lang ).append( "\"><head><meta charset=\"UTF-8\">" )
				.append( "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" ).append( esc( title ) )
				.append( "</title><style>body{font-family:sans-serif;margin:8px}table{border-collapse:collapse;margin-top:8px}" )
				.append( "td,th{border:1px solid #999;padding:2px 6px}td.n{text-align:right}</style></head>\n<body>\n<h2>" )
				.append( esc( title ) ).append( "</h2>\n" );
		if ( total == 0 )
		{
			sb.append( "<p>" ).append( esc( text( "none", lang ) ) ).append( "</p>\n</body></html>\n" );
			return sb.toString();
		}
		if ( pie )
		{
			pie( sb, counts, total );
		}
		else
		{
			bars( sb, counts );
		}
		sb.append( "<table id=\"chart-data\" data-report=\"" ).append( reportType ).append( "\" data-chart=\"" ).append( pie ? "PIE" : "BAR" )
				.append( "\">\n<tr><th>" ).append( esc( text( reportType + ".key", lang ) ) ).append( "</th><th>" )
				.append( esc( text( "count", lang ) ) ).append( "</th></tr>\n" );
		int i = 0;
		for ( Map.Entry<String, Integer> e : counts.entrySet() )
		{
			sb.append( "<tr data-key=\"" ).append( esc( e.getKey() ) ).append( "\"><td><span style=\"color:" ).append( colour( i++ ) )
					.append( "\">&#9632;</span> " ).append( esc( label( data, reportType, e.getKey(), lang ) ) ).append( "</td><td class=\"n\">" )
					.append( e.getValue() ).append( "</td></tr>\n" );
		}
		sb.append( "<tr><th>" ).append( esc( text( "total", lang ) ) ).append( "</th><th class=\"n\">" ).append( total )
				.append( "</th></tr>\n</table>\n</body></html>\n" );
		return sb.toString();
	}

	// counts of the stored (published) outbreaks, keyed by entity id in list order or by yyyy-MM
	private static Map<String, Integer> count( final StandInData data, String reportType )
	{
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		final String entity = BY_DISEASE.equals( reportType ) ? "disease" : "diagStatus";
		for ( Map<String, String> o : data.outbreaks )
		{
			if ( !"1".equals( o.get( "published" ) ) )
			{
				continue;
			}
			String key;
			if ( BY_MONTH.equals( reportType ) )
			{
				key = new SimpleDateFormat( "yyyy-MM" ).format( data.date( o.get( "observed" ) ) );
			}
			else
			{
				key = BY_DISEASE.equals( reportType ) ? o.get( "disease" ) : o.get( "status" );
			}
			Integer n = counts.get( key );
			counts.put( key, n == null ? 1 : n + 1 );
		}
		if ( BY_MONTH.equals( reportType ) )
		{
			return counts;
		}
		// entities in their list order
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>( counts.entrySet() );
		Collections.sort( entries, new Comparator<Map.Entry<String, Integer>>()
		{
			@Override
			public int compare( Map.Entry<String, Integer> a, Map.Entry<String, Integer> b )
			{
				return Integer.compare( data.order( entity, a.getKey() ), data.order( entity, b.getKey() ) );
			}
		} );
		Map<String, Integer> ordered = new LinkedHashMap<String, Integer>();
		for ( Map.Entry<String, Integer> e : entries )
		{
			ordered.put( e.getKey(), e.getValue() );
		}
		return ordered;
	}

	private static String label( StandInData data, String reportType, String key, String lang )
	{
		if ( BY_DISEASE.equals( reportType ) )
		{
			return data.description( "disease", key, lang );
		}
		if ( BY_STATUS.equals( reportType ) )
		{
			return data.description( "diagStatus", key, lang );
		}
		Date month = data.date( key.replace( "-", "" ) + "01" );
		return new SimpleDateFormat( "MMMM yyyy", new Locale( lang ) ).format( month );
	}

	private static void bars( StringBuilder sb, Map<String, Integer> counts )
	{
		int max = 1;
		for ( int n : counts.values() )
		{
			max = Math.max( max, n );
		}
		int barWidth = 40;
		int gap = 12;
		int height = 200;
		int width = counts.size() * ( barWidth + gap ) + gap;
		sb.append( "<svg id=\"chart\" xmlns=\"http://www.w3.org/2000/svg\" width=\"" ).append( width ).append( "\" height=\"" ).append( height + 20 )
				.append( "\" viewBox=\"0 0 " ).append( width ).append( ' ' ).append( height + 20 ).append( "\">\n" );
		int i = 0;
		for ( Map.Entry<String, Integer> e : counts.entrySet() )
		{
			int h = Math.round( (float) height * e.getValue() / max );
			int x = gap + i * ( barWidth + gap );
			sb.append( "<rect data-key=\"" ).append( esc( e.getKey() ) ).append( "\" x=\"" ).append( x ).append( "\" y=\"" ).append( height - h )
					.append( "\" width=\"" ).append( barWidth ).append( "\" height=\"" ).append( h ).append( "\" fill=\"" ).append( colour( i ) )
					.append( "\"/>" );
			sb.append( "<text x=\"" ).append( x + barWidth / 2 ).append( "\" y=\"" ).append( height + 15 ).append( "\" text-anchor=\"middle\">" )
					.append( e.getValue() ).append( "</text>\n" );
			i++;
		}
		sb.append( "</svg>\n" );
	}

	private static void pie( StringBuilder sb, Map<String, Integer> counts, int total )
	{
		int r = 100;
		sb.append( "<svg id=\"chart\" xmlns=\"http://www.w3.org/2000/svg\" width=\"220\" height=\"220\" viewBox=\"-110 -110 220 220\">\n" );
		double angle = 0;
		int i = 0;
		for ( Map.Entry<String, Integer> e : counts.entrySet() )
		{
			double sweep = 2 * Math.PI * e.getValue() / total;
			if ( e.getValue() == total )
			{
				sb.append( "<circle data-key=\"" ).append( esc( e.getKey() ) ).append( "\" r=\"" ).append( r ).append( "\" fill=\"" ).append( colour( i ) )
						.append( "\"/>\n" );
			}
			else
			{
				sb.append( "<path data-key=\"" ).append( esc( e.getKey() ) ).append( "\" d=\"M0,0 L" ).append( point( r, angle ) ).append( " A" ).append( r )
						.append( ',' ).append( r ).append( " 0 " ).append( sweep > Math.PI ? 1 : 0 ).append( ",1 " ).append( point( r, angle + sweep ) )
						.append( " Z\" fill=\"" ).append( colour( i ) ).append( "\"/>\n" );
			}
			angle += sweep;
			i++;
		}
		sb.append( "</svg>\n" );
	}

	// a point on the circle, clockwise from twelve o'clock
	private static String point( int r, double angle )
	{
		return String.format( Locale.ROOT, "%.2f,%.2f", r * Math.sin( angle ), -r * Math.cos( angle ) );
	}

	private static String colour( int i )
	{
		return COLOURS[i % COLOURS.length];
	}

	private static String text( String key, String lang )
	{
		String[] t = TEXTS.get( key );
		return "fr".equals( lang ) ? t[1] : "es".equals( lang ) ? t[2] : t[0];
	}

	static String esc( String s )
	{
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}
}
