/*
 * Plain holder that pairs a DN string with a PrivateKey, each set and read through its own
 * accessor.
 */
package net.dorrovel.ddl.android.entity;

import java.security.PrivateKey;

/**
 * 用户证书：DN 和解密后的 RSA 私钥（未解密时为 null）。
 */
public class DorrovelCertificate {
	private String DN;
	private PrivateKey priKey;

	public String getDN() {
		return DN;
	}

	public void setDN(String DN) {
		this.DN = DN;
	}

	public PrivateKey getPriKey() {
		return priKey;
	}

	public void setPriKey(PrivateKey priKey) {
		this.priKey = priKey;
	}
}
