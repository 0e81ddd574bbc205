package com.lanvebex.visualization;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * @brief A class to implement a mechanism to secure a key-value map.
 * 
 * Secured URLs to access VISCA services can be produced and checked here.
 * A hash will be calculated from the values of a set of parameters and compared.
 */
public class AuthenticityChecker
{
	/**
	 * @brief Constructor (same as SetVersion of the highest version).
	 */
	public AuthenticityChecker()
	{
		// The fallback key is written into the shared static, so only the first instance without a
		// published key reads the key files; later instances reuse that value.
		if(null==latestKey || latestKey.length()!=KEY_LENGTH)
			latestKey = DefaultKey();
		// An invalid key is rejected here and leaves hashKey null; InitAlgo then fails and every
		// ComputeHash call returns null.
		SetKey(latestKey);
		// Recording the published version stops UpdateKey from reapplying the same key. A newer
		// version published later is picked up on the next hash.
		currentKeyVersion = latestKeyVersion;
	}

	/**
	 * @brief Select the hash algorithm to use.
	 * 
	 * @param version The hash algorithm version.
	 * @return True if the version was changed. 
	 */
	public boolean SetVersion(final int version)
	{
		// Only version 0 (HMAC-SHA256) exists. Clearing hashAlgo makes the next hash rebuild it
		// through InitAlgo.
		if(version<0 || version>algoMaxVersion)	return false;
		algoVersion = version;
		hashAlgo = null;
		return true;
	}

	/**
	 * @brief Get the latest supported version of the hash algorithm.
	 * 
	 * @return The latest supported version.
	 */
	public int GetLatestSupportedVersion()	{ return algoMaxVersion; }

	/**
	 * @brief Set the key to use.
	 * 
	 * @param key The shared key (128 hex characters).
	 * @param keyVersion The date+time at witch the key was chosen.
	 * @return True if the key was changed. 
	 */
	final public boolean SetKey(final String key, final Timestamp keyVersion)
	{
		// The version is recorded before the key is validated. If the key is rejected, this
		// instance keeps its previous key and UpdateKey does not retry that version.
		currentKeyVersion = keyVersion;
		return SetKey(key);
	}

	/**
	 * @brief Set the key to use.
	 * 
	 * @param key The shared key (128 hex characters).
	 * @return True if the key was changed. 
	 */
	final public boolean SetKey(final String key)
	{
		// The key must be exactly 128 characters. Non-hex characters make hexToBytes return null,
		// which the byte overload rejects.
		if(null==key || key.length()!=KEY_LENGTH)	return false;
		return SetKey(hexToBytes(key));
	}

	/**
	 * @brief Set the key to use.
	 * 
	 * @param keyBytes The shared key (64 bytes).
	 * @return True if the key was changed. 
	 */
	final public boolean SetKey(final byte[] keyBytes)
	{
		// The bytes are copied so later changes to the caller's array do not alter the key.
		// Dropping hashAlgo forces it to be rebuilt with the new key.
		if(null==keyBytes || keyBytes.length!=KEY_LENGTH/2)	return false;
		hashKey = new byte[keyBytes.length];
		System.arraycopy(keyBytes, 0, hashKey, 0, keyBytes.length);
		hashAlgo = null;
		return true;
	}

	/**
	 * @brief Compute signature hash for a given set of values of parameters.
	 * 
	 * @param values The relevant values.
	 * @return The signature hash value (null if invalid input).
	 */
	public String ComputeHash(final String... values)
	{
		// Check for up-to-date key
		UpdateKey();

		// Check hash algorithm to use
		if(null==hashAlgo && !InitAlgo())	return null;

		// Join values
		String content = "";
		// Values are joined with no separator, so ("ab","c") and ("a","bc") sign the same content.
		for(final String value:values)	content = content.concat(value);

		// Calculate HMAC-SHA256
		try
		{
			final byte[] bytes = content.getBytes("UTF-8");
			final byte[] sha;
			// One HmacUtils instance is shared by all callers of this object, so each hmac call is
			// serialised on it.
			synchronized(hashAlgo)	{	sha = hashAlgo.hmac(bytes);	}
			// The 32-byte digest gives 44 Base64 characters including one '='. Stripping the
			// padding leaves 43 URL-safe characters.
			return Base64.getUrlEncoder().encodeToString(sha).replace("=","");
		} catch(Exception e) { }
		return null;
	}

	/**
	 * @brief Check that a reference signature hash matches the one calculated from a given set of values.
	 * 
	 * @param reference The supposed signature hash value.
	 * @param values The relevant values.
	 * @return True if the given hash matches the calculated one (false if invalid input).
	 */
	public boolean Check(final String reference, final String... values)
	{
		String calculated = ComputeHash(values);
		if(null==reference || null==calculated)	return false;
		// MessageDigest.isEqual compares every byte, so how long the comparison takes does not
		// depend on where the first mismatch is.
		return MessageDigest.isEqual(reference.getBytes(StandardCharsets.UTF_8), calculated.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @brief Get the default key to use in absence of a valid key.
	 * 
	 * A key will be searched for in the following files (in that order):
	 *   /usr/local/VISCA/signature.key
	 *   $CATInstallPath/resources/VISCA/signature.key
	 * 
	 * @return The default key.
	 */
	public static String DefaultKey()
	{
		// CATInstallPath may list several roots separated by the platform path separator. Each
		// root is searched in order after LOCAL_PATH.
		final String internalPaths = System.getenv("CATInstallPath");
		String[] paths = (null!=internalPaths)?internalPaths.split(File.pathSeparator):null;

		File keyFile = new File(LOCAL_PATH + SIGNATURE_KEY_FILE);
		int cpt = 0;
		String defaultKey = null;
		do
		{
			// A file shorter than 128 bytes is skipped. Otherwise only its first line is read as
			// the key.
			if(keyFile.exists() && keyFile.length()>KEY_LENGTH-1)
				try(RandomAccessFile in = new RandomAccessFile(keyFile, "r"))
				{
					defaultKey = in.readLine();
				}
				catch(IOException e) { }

			// When the roots run out, the last line read is returned even if its length is wrong.
			// The constructor and SetKey then reject it.
			if(null==paths || cpt>=paths.length)	return defaultKey;
			// The path is the root plus "/resources/VISCA/signature.key". The loop stops at the
			// first file whose first line is exactly 128 characters.
			keyFile = new File(paths[cpt++] + RTV_PATH + SIGNATURE_KEY_FILE);
		}
		while(null==defaultKey || defaultKey.length()!=KEY_LENGTH);
		return defaultKey;
	}

	/**
	 * @brief Compute signature hash for a given list of parameter's value.
	 * 
	 * @param values The list of relevant values.
	 * @return The signature hash value (null if invalid input).
	 */
	public String ComputeHash(List<String> values)
	{
		// Check for up-to-date key
		UpdateKey();

		// Check input and hash algorithm to use
		if(null==values || !(null!=hashAlgo || InitAlgo()))	return null;

		// Join values
		String content = "";
		for(final String value:values)	content = content.concat(value);

		// Calculate HMAC
		try
		{
			final byte[] bytes = content.getBytes("UTF-8");
			final byte[] hash;
			synchronized(hashAlgo)	{	hash = hashAlgo.hmac(bytes);	}
			return Base64.getUrlEncoder().encodeToString(hash).replace("=","");
		}
		catch(Exception e) { }
		return null;
	}

	/**
	 * @brief Check that a reference signature hash matches the one calculated from a given list of parameter's value.
	 * 
	 * @param reference The supposed signature hash value.
	 * @param values The list of relevant values.
	 * @return True if the given hash matches the calculated one (false if invalid input).
	 */
	public boolean Check(final String reference, List<String> values)
	{
		final String calculated = ComputeHash(values);
		if(null==reference || null==calculated)	return false;
		return MessageDigest.isEqual(reference.getBytes(StandardCharsets.UTF_8), calculated.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @brief Check for an up-to-date key.
	 */
	private void UpdateKey()	{ if(latestKeyVersion.after(currentKeyVersion))	SetKey(latestKey, latestKeyVersion); }

	/**
	 * @brief Initialize the hash algorithm to use.
	 * 
	 * @return True if successful.
	 */
	private synchronized boolean InitAlgo()
	{
		// The null check is repeated under the lock, so concurrent first calls build only one
		// HmacUtils.
		if(algoVersion>0 || null==hashKey)	return false;
		if(null==hashAlgo)	hashAlgo = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, hashKey);
		return true;
	}

	/**
	 * @brief Convert key from hex representation to bytes representation.
	 * 
	 * @param key The shared key (128 hex characters).
	 * @return The shared key as byte array (null if not possible).
	 */
	private static byte[] hexToBytes(String key)
	{
		final byte bytesKey[] = new byte[KEY_LENGTH / 2];
		for(int i = 0; i < KEY_LENGTH / 2; i++)
		{
			// The high nibble comes first. For example, "a5" gives (10<<4)+5 = 165, which is
			// stored as the byte -91.
			int d = Character.digit(key.charAt(2 * i), 16);
			if(d < 0) return null;

			int e = Character.digit(key.charAt(2 * i + 1), 16);
			if(e < 0) return null;

			bytesKey[i] = (byte)((d << 4) + e);
		}
		return bytesKey;
	}

	/**
	 * @brief Update the key to use.
	 * 
	 * @param key The shared key (128 hex characters).
	 * @param keyVersion The date+time at witch the key was chosen.
	 */
	static public void UpdateKeyAndVersion(String key, Timestamp keyVersion)
	{
		// The new key applies to every instance at its next hash, but only if keyVersion is later
		// than that instance's current version. The key is not validated here.
		latestKey = key;
		latestKeyVersion = keyVersion;
	}

	private byte[] hashKey = null;
	private HmacUtils hashAlgo = null;

	/// Latest supported version of the hash algorithm
	static private final int algoMaxVersion = 0;
	/// Version of the hash algorithm to use
	private int algoVersion = 0;

	/// Length of the key in hex characters (half as many bytes).
	static private final int KEY_LENGTH = 128;
	/// Time the current key was selected (if not the default key)
	static private Timestamp latestKeyVersion = new Timestamp(0);
	/// The currently selected key, in hex format (if not the default key)
	static private String latestKey = null;

	/// Time the key was last set for this instance.
	private Timestamp currentKeyVersion;

	/// Auxiliary file for key storage (resource access)
	static private final String SIGNATURE_KEY_FILE = "signature.key";
	/// Path of the root location for executables.
	static private final String LOCAL_PATH = "/usr/local/VISCA/";
	/// Path of the root location of resources.
	static private final String RTV_PATH = "/resources/VISCA/";
}
