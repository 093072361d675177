/*
 * Builds an RSA private key from XML that holds its CRT parts as Base64 numbers, and decrypts
 * PKCS#1 v1.5 padded data with that key. decodePrivateKeyFromXml reads each element through
 * readValue and passes the eight numbers to a KeyFactory. decryptData then uses the key it
 * returns.
 */
package net.dorrovel.ddl.android.utils.RSA;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * RSA：XML(RSAKeyValue)格式私钥解析、PKCS#1 解密
 */
public class RSAHelper {

	/**
	 * Parses &lt;RSAKeyValue&gt; with Modulus, Exponent, P, Q, DP, DQ, InverseQ and D, each Base64
	 * of an unsigned big-endian integer. Returns null on bad input.
	 */
	public static PrivateKey decodePrivateKeyFromXml(String xml) {
		try {
			BigInteger modulus = readValue(xml, "Modulus");
			BigInteger exponent = readValue(xml, "Exponent");
			BigInteger p = readValue(xml, "P");
			BigInteger q = readValue(xml, "Q");
			BigInteger dp = readValue(xml, "DP");
			BigInteger dq = readValue(xml, "DQ");
			BigInteger inverseQ = readValue(xml, "InverseQ");
			BigInteger d = readValue(xml, "D");
			// If any element is missing, readValue returns null for it, so the method returns null
			// instead of building a partial spec.
			if (modulus == null || exponent == null || p == null || q == null
					|| dp == null || dq == null || inverseQ == null || d == null) {
				return null;
			}
			RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(modulus,
					exponent, d, p, q, dp, dq, inverseQ);
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static BigInteger readValue(String xml, String name) {
		// The lazy (.*?) stops at the first closing tag, and DOTALL lets a value span line breaks.
		// The pattern needs the exact tag, so "<D>" never matches "<DP>" or "<DQ>".
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">",
				Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return null;
		}
		// Signum 1 reads the bytes as an unsigned number, so a first byte of 0x80 or above still
		// gives a positive value. trim drops whitespace around the text.
		return new BigInteger(1, Base64Helper.decode(m.group(1).trim()));
	}

	/**
	 * RSA/ECB/PKCS1Padding 解密
	 */
	public static byte[] decryptData(byte[] data, PrivateKey key)
			throws GeneralSecurityException {
		// doFinal takes one block no longer than the modulus and throws a GeneralSecurityException
		// on bad padding.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
