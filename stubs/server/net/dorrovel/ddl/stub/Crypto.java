package net.dorrovel.ddl.stub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement server for the app's backend: the binary content it hands out, built from seed values.
 * RSA key pairs and the certificate text (as AESHelper/RSAHelper read it), the .dsf container (as FileUtils.writeEncryptStreamToFile reads it), PNG pictures,
 * and the HMAC-SHA1 used to check xAuth signatures. Everything is derived deterministically from its seed.
 */
final class Crypto {

	private static final Map<String, KeyPair> KEYS = new HashMap<String, KeyPair>();

	private Crypto() {
	}

	/** Same account, same 1024-bit key pair, for the whole process (SHA1PRNG seeded with the account). */
	static synchronized KeyPair keyPair(String account) {
		KeyPair kp = KEYS.get(account);
		if (kp == null) {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024, seeded("rsa:" + account));
				kp = g.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			KEYS.put(account, kp);
		}
		return kp;
	}

	/** {@code <RSAKeyValue>} XML of a private key, each value Base64 of the unsigned big-endian integer. */
	static String keyXml(KeyPair kp) {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
		return "<RSAKeyValue><Modulus>" + b64(k.getModulus()) + "</Modulus><Exponent>" + b64(k.getPublicExponent())
				+ "</Exponent><P>" + b64(k.getPrimeP()) + "</P><Q>" + b64(k.getPrimeQ()) + "</Q><DP>"
				+ b64(k.getPrimeExponentP()) + "</DP><DQ>" + b64(k.getPrimeExponentQ()) + "</DQ><InverseQ>"
				+ b64(k.getCrtCoefficient()) + "</InverseQ><D>" + b64(k.getPrivateExponent()) + "</D></RSAKeyValue>";
	}

	/** fullCert = Base64(IV16 || AES/CBC/PKCS5(xml)), key = first 16 bytes of SHA-256(password). */
	static String fullCert(String password, String xml, String account) {
		try {
			byte[] iv = Arrays.copyOf(sha256("iv:" + account), 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha256(password), 16), "AES"),
					new IvParameterSpec(iv));
			byte[] enc = c.doFinal(xml.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[16 + enc.length];
			System.arraycopy(iv, 0, all, 0, 16);
			System.arraycopy(enc, 0, all, 16, enc.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * .dsf container: magic CF 07 05 04 03 02 01 FC, 1 byte N + suffix, 4 bytes LE ACL length, ACL text
	 * {@code email:DN:Base64(RSA(key)):Base64(RSA(iv))} joined by ';', 8 bytes LE plaintext length, then
	 * AES/CBC/PKCS5 ciphertext. Each reader is {email, dn, PublicKey}. Key and iv come from the seed.
	 */
	static byte[] dsf(String suffix, byte[] plain, List<Object[]> readers, String seed) {
		try {
			byte[] h = sha256("dsf:" + seed);
			byte[] key = Arrays.copyOf(h, 16);
			byte[] iv = Arrays.copyOfRange(h, 16, 32);
			SecureRandom pad = seeded("pad:" + seed);
			StringBuilder acl = new StringBuilder();
			for (Object[] r : readers) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, (PublicKey) r[2], pad);
				String k = Base64.getEncoder().encodeToString(rsa.doFinal(key));
				String v = Base64.getEncoder().encodeToString(rsa.doFinal(iv));
				if (acl.length() > 0) {
					acl.append(';');
				}
				acl.append(r[0]).append(':').append(r[1]).append(':').append(k).append(':').append(v);
			}
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] enc = aes.doFinal(plain);
			byte[] sfx = suffix.getBytes(StandardCharsets.UTF_8);
			byte[] a = acl.toString().getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0xCF, 0x07, 0x05, 0x04, 0x03, 0x02, 0x01, (byte) 0xFC });
			out.write(sfx.length);
			out.write(sfx);
			out.write(le(a.length, 4));
			out.write(a);
			out.write(le(plain.length, 8));
			out.write(enc);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A w x h RGB PNG: the colour shaded left to right, with a lighter diagonal stripe. */
	static byte[] png(int w, int h, int rgb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int shade = 60 + 140 * x / Math.max(1, w - 1);
				boolean stripe = Math.abs(x - y * w / Math.max(1, h)) < Math.max(2, w / 16);
				for (int s = 16; s >= 0; s -= 8) {
					int c = ((rgb >> s) & 0xff) * shade / 200;
					raw.write(stripe ? Math.min(255, c + 100) : c);
				}
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x89);
		out.writeBytes("PNG\r\n\032\n".getBytes(StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		ihdr.writeBytes(be(w));
		ihdr.writeBytes(be(h));
		ihdr.writeBytes(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static byte[] hmacSha1(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SecureRandom seeded(String seed) throws Exception {
		SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
		r.setSeed(seed.getBytes(StandardCharsets.UTF_8));
		return r;
	}

	private static String b64(BigInteger v) {
		byte[] b = v.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			b = Arrays.copyOfRange(b, 1, b.length);
		}
		return Base64.getEncoder().encodeToString(b);
	}

	private static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (v >>> (8 * i));
		}
		return b;
	}

	private static byte[] be(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.writeBytes(be(data.length));
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(be((int) crc.getValue()));
	}
}
