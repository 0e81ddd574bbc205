/*
 * Tests ViscaURLBuilder: how it builds access keys from service, id, field or index, format,
 * version and type, and how it secures a URL by appending ts and sgn. Each signature is recomputed
 * with AuthenticityChecker over the signed text, the upper-case service, the lower-case id and ts.
 * Keys are set through UpdateKeyAndVersion before signing, and the tests also cover parsing time
 * strings and resizing pools.
 */
package com.lanvebex.visualization;

import static com.lanvebex.visualization.AuthenticityCheckerTest.KEY;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.Instant;

import org.junit.jupiter.api.Test;

public class ViscaURLBuilderTest
{
	/**
	 * A fixed time stamp makes each signature the same from one call to the next.
	 */
	static final String TS = "1796955593000";

	/// Signature of a secured URL, checked against the one of KEY over the signed text, SERVICE, id and ts
	static String signatureOf(String url, String signed)
	{
		// Takes everything after "&sgn=", so sgn must be the last parameter of the URL.
		final String sgn = url.substring(url.indexOf("&sgn=")+5);
		// The builder is given "ABC" but the signature is expected over "abc", so the id is
		// lower-cased before signing.
		assertEquals(AuthenticityCheckerTest.checker(KEY).ComputeHash(signed, "IMG", "abc", TS), sgn);
		return sgn;
	}

	@Test
	public void buildsDerivedAccessKeys()
	{
		// The service is lower-cased, the type upper-cased and spaces become '+', with the
		// parameters in the order s, id, f, fmt, v, type.
		assertEquals("/api/v1/rep?s=img&id=ABC&f=my+field&fmt=png&v=1.0+b&type=BBOX",
			ViscaURLBuilder.buildDerivedAccessKey("IMG", "ABC", "my field", "png", "1.0 b", "bbox"));
		assertEquals("/api/v1/rep?s=img&id=ABC&v=1.0&type=BBOX",
			ViscaURLBuilder.buildDerivedAccessKey("IMG", "ABC", null, null, "1.0", "bbox"));
		// This overload takes an integer e in place of field and format, and leaves it out when
		// null.
		assertEquals("/api/v1/rep?s=img&id=ABC&e=3&v=1.0&type=BBOX", ViscaURLBuilder.buildDerivedAccessKey("IMG", "ABC", 3, "1.0", "bbox"));
		assertEquals("/api/v1/rep?s=img&id=ABC&v=1.0&type=BBOX", ViscaURLBuilder.buildDerivedAccessKey("IMG", "ABC", null, "1.0", "bbox"));
	}

	@Test
	public void securesURLs()
	{
		AuthenticityChecker.UpdateKeyAndVersion(KEY, new Timestamp(System.nanoTime()));
		final String key = "/api/v1/rep?s=img&id=ABC&v=1.0&type=BBOX";
		// Extra trailing slashes of the root are dropped, so the key follows the host directly.
		final String url = ViscaURLBuilder.buildUnitGetURL("http://localhost//", "IMG", "ABC", key, TS);
		assertTrue(url.startsWith("http://localhost" + key + "&ts=" + TS + "&sgn="));
		final String sgn = signatureOf(url, "/api/v1/rep?s=img&id=ABC");
		// With no field, only the text up to the id is signed, so another version keeps the same
		// signature.
		assertEquals(sgn, signatureOf(ViscaURLBuilder.buildUnitGetURL("/", "IMG", "ABC", key.replace("1.0", "2.0"), TS), "/api/v1/rep?s=img&id=ABC"));

		final String withField = "/api/v1/rep?s=img&id=ABC&f=x&v=1.0&type=BBOX";
		final String fieldSgn = signatureOf(ViscaURLBuilder.buildUnitGetURL("/", "IMG", "ABC", withField, TS), withField);
		// With a field, the whole key is signed, so changing the version changes the signature.
		assertNotEquals(fieldSgn, signatureOf(ViscaURLBuilder.buildUnitGetURL("/", "IMG", "ABC", withField.replace("1.0", "2.0"), TS), withField.replace("1.0", "2.0")));

		// A null root or a null key gives null instead of a URL.
		assertNull(ViscaURLBuilder.buildUnitGetURL(null, "IMG", "ABC", key, TS));
		assertNull(ViscaURLBuilder.buildUnitGetURL("/", "IMG", "ABC", null, TS));
		final String unit = ViscaURLBuilder.buildUnitGetURL("http://localhost/", "IMG", "ABC", "/bbox", TS);
		// A key with no query part gets "?ts=" rather than "&ts=".
		assertEquals("http://localhost/bbox?ts=" + TS + "&sgn=" + signatureOf(unit, "/bbox"), unit);

		final String now = ViscaURLBuilder.buildUnitGetURL("/", "IMG", "ABC", key);
		final long ts = Long.parseLong(now.substring(now.indexOf("&ts=")+4, now.indexOf("&sgn=")));
		// Without a time stamp, ts is set about two hours after now, within a minute.
		assertEquals(System.currentTimeMillis()+2*3600000, ts, 60000);
	}

	@Test
	public void readsTimeStrings()
	{
		final long expected = Instant.parse("2026-12-11T02:19:53Z").toEpochMilli();
		// Plain digits are read as milliseconds, both timestamp forms give the same instant, and
		// unreadable text gives 0.
		assertEquals(1234L, ViscaURLBuilder.fromTimeString("1234"));
		assertEquals(expected, ViscaURLBuilder.fromTimeString("2026-12-11T02:19:53Z"));
		assertEquals(expected, ViscaURLBuilder.fromTimeString("2026-12-11_02h19m53s"));
		assertEquals(0, ViscaURLBuilder.fromTimeString("yesterday"));
	}

	@Test
	public void resizesPools()
	{
		// A pool size of 0 is refused.
		assertFalse(ViscaURLBuilder.resizeInternalPools(0));
		AuthenticityChecker.UpdateKeyAndVersion(KEY, new Timestamp(System.nanoTime()));
		assertTrue(ViscaURLBuilder.resizeInternalPools(2));
		// Three URLs built after resizing to two still carry the expected signature.
		for(int i=0; i<3; ++i)
			signatureOf(ViscaURLBuilder.buildUnitGetURL("/", "IMG", "ABC", "/api/v1/rep?s=img&id=ABC&v=1.0", TS), "/api/v1/rep?s=img&id=ABC");
	}
}
