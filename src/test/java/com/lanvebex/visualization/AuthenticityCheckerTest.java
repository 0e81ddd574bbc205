/*
 * Tests AuthenticityChecker: the hash of values joined in order, checks against a given signature,
 * choice of key by hex text, by bytes, by a time-stamped shared update or by DefaultKey(), and the
 * range of versions. UpdateKeyAndVersion changes a key shared with checkers already made, so tests
 * that call it change what later checkers hash with.
 */
package com.lanvebex.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class AuthenticityCheckerTest
{
	static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
		+ "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
	/// HMAC-SHA256 of "helloworld" with KEY, as openssl computes it
	static final String HELLO_WORLD = "IrIR_JVr25E4YCMQ-F_OHssjqnVGZhiFYryjgRn2EWs";

	/**
	 * Fails the test at once if SetKey rejects the key, so every test starts from a known key.
	 */
	static AuthenticityChecker checker(String key)
	{
		final AuthenticityChecker checker = new AuthenticityChecker();
		assertTrue(checker.SetKey(key));
		return checker;
	}

	@Test
	public void signsValuesJoinedInOrder()
	{
		final AuthenticityChecker checker = checker(KEY);
		// The values are hashed as one joined text with no separator, so any split of "helloworld"
		// gives the same hash, while the reverse order does not, and a null list gives null.
		assertEquals(HELLO_WORLD, checker.ComputeHash("hello", "world"));
		assertEquals(HELLO_WORLD, checker.ComputeHash(Arrays.asList("hello", "wor", "ld")));
		assertNotEquals(HELLO_WORLD, checker.ComputeHash("world", "hello"));
		assertNull(checker.ComputeHash((List<String>)null));
	}

	@Test
	public void checksSignatures()
	{
		final AuthenticityChecker checker = checker(KEY);
		// A changed value or a changed signature both fail, and a null signature gives false
		// rather than throwing.
		assertTrue(checker.Check(HELLO_WORLD, "hello", "world"));
		assertTrue(checker.Check(HELLO_WORLD, Arrays.asList("hello", "world")));
		assertFalse(checker.Check(HELLO_WORLD, "hello", "World"));
		assertFalse(checker.Check(HELLO_WORLD, Arrays.asList("hello", "World")));
		assertFalse(checker.Check(HELLO_WORLD.replace('I', 'J'), "hello", "world"));
		assertFalse(checker.Check(null, "hello", "world"));
		assertFalse(checker.Check(null, Arrays.asList("hello", "world")));
	}

	@Test
	public void choosesKeyAndAlgorithm()
	{
		final AuthenticityChecker checker = checker(KEY);
		// Both bad keys are refused, and the hash after them shows the earlier key still in use.
		assertFalse(checker.SetKey(KEY.substring(2)));
		assertFalse(checker.SetKey(KEY.replace('a', 'g')));
		assertEquals(HELLO_WORLD, checker.ComputeHash("hello", "world"));

		final byte[] bytes = new byte[64];
		for(int i=0; i<bytes.length; ++i)	bytes[i] = (byte)(0x11*(i%16));
		final AuthenticityChecker byBytes = new AuthenticityChecker();
		assertTrue(byBytes.SetKey(bytes));
		// The 64 bytes are expected to hash exactly like KEY given as text.
		assertEquals(HELLO_WORLD, byBytes.ComputeHash("hello", "world"));

		// A key given with a later time stamp replaces the one of an existing checker, an earlier one doesn't
		final String other = KEY.replace('0', '1');
		AuthenticityChecker.UpdateKeyAndVersion(other, new Timestamp(System.nanoTime()));
		// checker(other) sets its key directly, so equality shows the shared update reached the
		// checker made before it.
		assertEquals(checker(other).ComputeHash("hello", "world"), checker.ComputeHash("hello", "world"));
		AuthenticityChecker.UpdateKeyAndVersion(KEY, new Timestamp(0));
		assertNotEquals(HELLO_WORLD, checker.ComputeHash("hello", "world"));

		// Versions from 0 up to GetLatestSupportedVersion() are accepted; one below or above is
		// refused.
		assertTrue(checker.SetVersion(0));
		assertFalse(checker.SetVersion(-1));
		assertFalse(checker.SetVersion(checker.GetLatestSupportedVersion()+1));
	}

	@Test
	public void findsDefaultKeyInInstallPath() throws Exception
	{
		// Read from the working directory, so the test must run from the project root.
		final String exampleKey = Files.readAllLines(Paths.get("example/resources/VISCA/signature.key")).get(0);
		assertEquals(exampleKey, AuthenticityChecker.DefaultKey());
		// After an update with a null key, a checker that never called SetKey hashes with the
		// default key.
		AuthenticityChecker.UpdateKeyAndVersion(null, new Timestamp(System.nanoTime()));
		assertEquals(checker(exampleKey).ComputeHash("hello", "world"), new AuthenticityChecker().ComputeHash("hello", "world"));
	}
}
