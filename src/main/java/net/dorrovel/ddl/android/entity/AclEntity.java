/*
 * Holds the four parts of one access record; email has a setter only, so it is stored but never
 * read back through this class.
 */
package net.dorrovel.ddl.android.entity;

/**
 * 加密文件(.dsf)头中的一条访问控制记录：email:DN:Base64(RSA(key)):Base64(RSA(iv))
 */
public class AclEntity {
	private String email;
	private String DN;
	private String key;
	private String IV;

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDN() {
		return DN;
	}

	public void setDN(String DN) {
		this.DN = DN;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getIV() {
		return IV;
	}

	public void setIV(String IV) {
		this.IV = IV;
	}
}
