package net.dorrovel.ddl.android.utils.RSA;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dorrovel.ddl.android.utils.FileUtils;

/**
 * AES/CBC/PKCS5Padding：证书解密和加密文件(.dsf)正文解密
 */
public class AESHelper {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int KEY_LENGTH = 16;
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Decrypts Base64(IV(16) || AES-CBC(UTF-8 text)) with the key derived from the password
	 * (first 16 bytes of SHA-256 of its UTF-8 bytes). Returns null on any failure, i.e. a wrong
	 * password: bad padding or a result that is not valid UTF-8.
	 */
	public static String decrypt(String password, String base64Data) {
		try {
			byte[] data = Base64Helper.decode(base64Data);
			if (data.length <= IV_LENGTH) {
				return null;
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					password.getBytes("UTF-8"));
			SecretKeySpec key = new SecretKeySpec(digest, 0, KEY_LENGTH, "AES");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0,
					IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length
					- IV_LENGTH);
			CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			return decoder.decode(ByteBuffer.wrap(plain)).toString();
		} catch (Exception e) {
			// wrong password (bad padding or not UTF-8), bad Base64, null input
			return null;
		}
	}

	/**
	 * Decrypts the rest of in into out (AES/CBC/PKCS5Padding with key and iv), writing at most
	 * length bytes and reporting the bytes written so far to up. Closes out. Returns true when
	 * exactly length bytes were written.
	 */
	public static boolean decryptFile(FileOutputStream out, InputStream in,
			byte[] key, byte[] iv, long length, FileUtils.UpdateProgress up)
			throws IOException, GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(iv));
		long written = 0;
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			int count = 0;
			while ((len = in.read(buf)) != -1) {
				byte[] plain = cipher.update(buf, 0, len);
				written += write(out, plain, length - written);
				// 进度：每 16 块报告一次
				if (++count == 16) {
					count = 0;
					if (up != null) {
						up.update(written);
					}
				}
			}
			byte[] plain = cipher.doFinal();
			written += write(out, plain, length - written);
			out.flush();
			if (up != null) {
				up.update(written);
			}
		} finally {
			out.close();
		}
		return written == length;
	}

	private static int write(FileOutputStream out, byte[] data, long remain)
			throws IOException {
		if (data == null || remain <= 0) {
			return 0;
		}
		int n = (int) Math.min(data.length, remain);
		out.write(data, 0, n);
		return n;
	}
}
