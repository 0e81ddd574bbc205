package com.lanvebex.visualization;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @brief A class to build URLs to VISCA.
 * 
 */
public class ViscaURLBuilder
{
	/**
	 * @brief Build a derived access key from parameters.
	 *
	 * @param service The VISCA service.
	 * @param ID The primary ID.
	 * @param field The field, null for the service's node itself.
	 * @param format The format, null for native.
	 * @param version The version.
	 * @param repType The derived representation type.
	 * @return The derived access key.
	 */
	static public String buildDerivedAccessKey(String service, String ID, String field, String format, String version, String repType)
	{
		// Locale.ENGLISH keeps case mapping independent of the default locale; for example, a
		// Turkish locale maps 'I' differently.
		String out = PREFIX + "?s=" + service.toLowerCase(locale);
		out += "&id=" + ID;
		// Only field and version are URL-encoded; id, format and repType are inserted as given.
		// UTF-8 is always available in Java.
		if(null!=field) try	{	out += "&f=" + URLEncoder.encode(field, "UTF-8");	} catch(UnsupportedEncodingException e) { out += "&f=" + field; }
		if(null!=format)	out += "&fmt=" + format;
		try	{	out += "&v=" + URLEncoder.encode(version, "UTF-8");	} catch(UnsupportedEncodingException e) { out += "&v=" + version; }
		out += "&type=" + repType.toUpperCase(locale);
		return out;
	}

	/**
	 * @brief Build a derived access key from parameters.
	 *
	 * @param service The VISCA service.
	 * @param ID The primary ID.
	 * @param rendering The node's rendering number, null if not applicable.
	 * @param version The node's version.
	 * @param repType The derived representation type.
	 * @return The derived access key.
	 */
	static public String buildDerivedAccessKey(String service, String ID, Integer rendering, String version, String repType)
	{
		String out = PREFIX + "?s=" + service.toLowerCase(locale);
		out += "&id=" + ID;
		// The rendering number is appended as the "e" parameter only when it is present.
		if(null!=rendering)	out += "&e=" + rendering;
		try	{	out += "&v=" + URLEncoder.encode(version, "UTF-8");	} catch(UnsupportedEncodingException e) { out += "&v=" + version; }
		out += "&type=" + repType.toUpperCase(locale);
		return out;
	}

	/**
	 * @brief Build a secure URL to an unit.
	 * 
	 * @param root Root path in the server name ("/" for the whole server, "/product42" for a specific product).
	 * @param service VISCA service to use (for example "IMG" for images).
	 * @param id REP identifier of the requested unit.
	 * @param unit Type of requested unit (e.g. "/bbox" for an item's bounding box).
	 * @return The secure URL.
	 */
	static public String buildUnitGetURL(String root, String service, String id, String unit)
	{
		return buildUnitGetURL(root, service, id, unit, DEFAULT_LIFE_TIME);
	}

	/**
	 * @brief Build a secure URL to an unit.
	 * 
	 * @param root Root path in the server name ("/" for the whole server, "/product42" for a specific product).
	 * @param service VISCA service to use (for example "IMG" for images).
	 * @param id REP identifier of the requested unit.
	 * @param unit Type of requested unit (e.g. "/bbox" for an item's bounding box).
	 * @param timeOutInMillis Number of milliseconds the link shall be active for.
	 * @return The secure URL.
	 */
	static public String buildUnitGetURL(String root, String service, String id, String unit, final long timeOutInMillis)
	{
		// The timestamp is an expiry time, not a creation time: the current time plus the link's
		// lifetime.
		return buildUnitGetURL(root, service, id, unit, getCurrentTimeStamp(timeOutInMillis));
	}

	/**
	 * @brief Build a secure URL to an unit.
	 * 
	 * @param root Root path in the server name ("/" for the whole server, "/audio" for a specific product).
	 * @param service VISCA service to use (for example "IMG" for images).
	 * @param id REP identifier of the requested unit (without service prefix, without ext.).
	 * @param unit Type of requested unit (e.g. "/bbox" for an item's bounding box).
	 * @param timeStamp A time stamp for the link.
	 * @return The secure URL (null if fails).
	 */
	static public String buildUnitGetURL(String root, String service, String id, String unit, String timeStamp)
	{
		// Only root and unit are checked here. A null service or id fails later, inside signing.
		if(null==root || null==unit)	return null;

		String thisRoot = root;
		// Trailing slashes on root are trimmed only when unit starts with '/'. For example,
		// "/product42/" + "/bbox" gives "/product42/bbox", and "/" + "/bbox" gives "/bbox".
		if(unit.length()>0 && unit.charAt(0)=='/')
		{
			int len = root.length();
			int cpt = 0;
			while(len>cpt && root.charAt(len-cpt-1)=='/')	++cpt;
			if(cpt>0)	thisRoot = root.substring(0, len-cpt);
		}

		// unit becomes the URL that is signed, so it must carry any query parameters meant to be
		// covered by the signature.
		final String secured = secureDerivedAccessKey(service, id, unit, timeStamp);
		if(null==secured)	return null;
		return thisRoot.concat(secured);
	}

	/**
	 * @brief Get the base timestamp for access key creation.
	 * 
	 * @return The timestamp (URL optimized, without compromising time zone information).
	 */
	static public String getCurrentTimeStamp()
	{
		return getCurrentTimeStamp(DEFAULT_LIFE_TIME);
	}

	/**
	 * @brief Get a timestamp for access key creation.
	 * 
	 * @return The timestamp (URL optimized, without compromising time zone information).
	 */
	static private String getCurrentTimeStamp(long timeOutInMillis)
	{
		// Example: a current time of 1000000 with the default 7200000 ms gives the expiry
		// "8200000".
		return toTimeString(System.currentTimeMillis()+timeOutInMillis);
	}

	/**
	 * @brief Add a secured VISCA access key to a URL.
	 * 
	 * The input URL might already contain parameters (for example "?s&id&v" or "?s&id&v&type").
	 * The necessary parameters will be added, including the parameters is the signature. The result
	 * might look like this one: "?s&id&v&f&fmt&ts&sgn", where "sgn" is a signature of the other parameters.
	 * 
	 * @param service The VISCA service.
	 * @param ID The primary ID.
	 * @param inputURL The input URL.
	 * @param timeOutInMillis Life time of the link (in milliseconds).
	 * @return The secured access key (null if fails).
	 */
	static public String secureDerivedAccessKey(String service, String ID, String inputURL, long timeOutInMillis)
	{
		return secureDerivedAccessKey(service, ID, inputURL, getCurrentTimeStamp(timeOutInMillis));
	}

	/**
	 * @brief Add a secured VISCA access key to a URL.
	 * 
	 * The input URL might already contain parameters (for example "?s&id&v" or "?s&id&v&type").
	 * The necessary parameters will be added, including the parameters is the signature. The result
	 * might look like this one: "?s&id&v&f&fmt&ts&sgn", where "sgn" is a signature of the other parameters.
	 * 
	 * @param service The VISCA service.
	 * @param ID The primary ID.
	 * @param inputURL The input URL.
	 * @param timeStamp A time stamp for the link.
	 * @return The secured access key (null if fails).
	 */
	static public String secureDerivedAccessKey(String service, String ID, String inputURL, String timeStamp)
	{
		// ts starts the query when there is none yet; otherwise it is appended. ts is never part
		// of the signed URL text and is passed to the hash separately.
		String outputURL = inputURL.concat((inputURL.indexOf('?')<0?"?ts=":"&ts=") + timeStamp);
		final int posID = inputURL.indexOf("&id=");
		// A URL containing "&f=", or one without "&id=", is signed whole.
		if(inputURL.contains("&f=") || posID<0)
		{
			final String signature = getDerivedAccessKeySignature(service, ID, inputURL, timeStamp);
			return outputURL.concat("&sgn=" + signature);
		}

		// Otherwise only the text up to the parameter after id is signed. For example,
		// "?s=img&id=42&v=1&type=X" signs "?s=img&id=42". If id is the last parameter, null is
		// returned.
		final int endPar = inputURL.indexOf('&', posID+1);
		if(endPar<0)	return null;

		final String signature = getDerivedAccessKeySignature(service, ID, inputURL.substring(0,endPar), timeStamp);
		return outputURL.concat("&sgn=" + signature);
	}

	/**
	 * @brief Compute the signature of a derived access key.
	 * 
	 * @param service The VISCA service.
	 * @param ID The primary ID.
	 * @param inputURL Access key query containing parameters (for example "s&id&f&v" or "s&id&f&v&fmt&ts&sgn").
	 * @param timeStamp The relevant time stamp (for the life time of this link).
	 * @return The signature (null if fails).
	 */
	static public String getDerivedAccessKeySignature(String service, String ID, String inputURL, String timeStamp)
	{
		// Round-robin over the pool, where each signer locks only its own HMAC. The hash input is
		// URL, upper-cased service, lower-cased id, then timestamp. A verifier must repeat this
		// order and casing.
		signerIt = (signerIt+1)%signers.length;
		return signers[signerIt].ComputeHash(inputURL, service.toUpperCase(locale), ID.toLowerCase(locale), timeStamp);
	}

	/**
	 * @brief Transform a time string into a long value, giving the "epochs time" in milliseconds.
	 * 
	 * @param text The text, formatted as milliseconds, "yyyy-MM-dd'T'HH:mm:ss'Z'" or "yyyy-MM-dd'_'HH'h'mm'm'ss's'".
	 * @return The "epochs time" in milliseconds (0 if fails).
	 */
	static public long fromTimeString(String text)
	{
		try
		{
			// Milliseconds format
			try
			{
				// Plain milliseconds are tried first because toTimeString produces them.
				return Long.parseLong(text);
			}
			catch(Exception e) {}

			// URL-compatible time string format
			try
			{
				// SimpleDateFormat is not thread-safe, so each pooled instance is locked while its
				// zone is set to UTC and it parses.
				timeStampFormatForURLIt = (timeStampFormatForURLIt+1)%timeStampFormatsForURL.length;
				SimpleDateFormat stf = timeStampFormatsForURL[timeStampFormatForURLIt];
				synchronized(stf)
				{
					stf.setTimeZone(TIME_ZONE);
					return stf.parse(text).getTime();
				}
			}
			catch(Exception e) {}

			// Conventional time string format
			timeStampFormatIt = (timeStampFormatIt+1)%timeStampFormats.length;
			SimpleDateFormat stf = timeStampFormats[timeStampFormatIt];
			synchronized(stf)
			{
				stf.setTimeZone(TIME_ZONE);
				return stf.parse(text).getTime();
			}
		}
		catch(Exception e) { }
		// Every failure returns 0, which cannot be told apart from the epoch itself.
		return 0;
	}

	/**
	 * @brief Transform a long value, considered the "epochs time" in milliseconds, giving a time string.
	 * 
	 * @param epochsInMilliseconds Timestamp starting from 1970.
	 * @return The number of milliseconds as a decimal string.
	 */
	static private String toTimeString(long epochsInMilliseconds)
	{
		// The output contains digits only, so it needs no URL encoding.
		return String.valueOf(epochsInMilliseconds);
	}

	/**
	 * @brief Resize the internal instance pool for the hash generation and the date time formats.
	 * 
	 * @param count The new size of the pool.
	 * @return True if resized (false if the size is below 1).
	 */
	synchronized static public boolean resizeInternalPools(int count)
	{
		// Each array is replaced whole. The new signers are built with the constructor and take
		// the currently published or default key.
		if(count<1)	return false;
		signers = new AuthenticityChecker[count];
		timeStampFormats = new SimpleDateFormat[count];
		timeStampFormatsForURL = new SimpleDateFormat[count];
		for(int i=0; i<count; ++i)
		{
			signers[i] = new AuthenticityChecker();
			// The formats are created without a zone; UTC is set just before each parse.
			timeStampFormats[i] = new SimpleDateFormat(TS_FORMAT, locale);
			timeStampFormatsForURL[i] = new SimpleDateFormat(TS_FORMAT_URL, locale);
		}
		return true;
	}

	/// Default locale to use
	static private final Locale locale = Locale.ENGLISH;
	/// Time zone used for date+time representation
	static private final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

	/// Standard format to use to convey date and time.
	static private final String TS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/// URL compatible format to use to convey date and time.
	static private final String TS_FORMAT_URL = "yyyy-MM-dd'_'HH'h'mm'm'ss's'";
	/// Access service
	static private final String PREFIX = "/api/v1/rep";

	/// Name of the time zone used
	static final private String ZONE_NAME = "UTC";
	/// Default life time (in milliseconds) of URLs, 2h
	static final private long DEFAULT_LIFE_TIME = 2*3600000;

	/// Thread safe instances to sign keys
	static private AuthenticityChecker[] signers =
	{
		new AuthenticityChecker(),
		new AuthenticityChecker(),
		new AuthenticityChecker(),
		new AuthenticityChecker(),
		new AuthenticityChecker(),
		new AuthenticityChecker(),
		new AuthenticityChecker(),
		new AuthenticityChecker()
	};
	/// Iterator on the hash generation instances
	static private int signerIt = 0;

	/**
	 * The formater to parse dates formatted as "yyyy-MM-dd'T'HH:mm:ss'Z'"
	 * (used when the input is a conventional time string)
	 */
	static private SimpleDateFormat[] timeStampFormats =
	{
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale),
		new SimpleDateFormat(TS_FORMAT, locale)
	};
	/// Iterator on the the "yyyy-MM-dd'T'HH:mm:ss'Z'" time stamp formats
	static private int timeStampFormatIt = 0;

	/**
	 * The formater to parse dates formatted as "yyyy-MM-dd'_'HH'h'mm'm'ss's'"
	 * (used when the input is a URL-compatible time string)
	 */
	static private SimpleDateFormat[] timeStampFormatsForURL =
	{
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale),
		new SimpleDateFormat(TS_FORMAT_URL, locale)
	};
	/// Iterator on the the "yyyy-MM-dd'_'HH'h'mm'm'ss's'" time stamp formats
	static private int timeStampFormatForURLIt = 0;
}
