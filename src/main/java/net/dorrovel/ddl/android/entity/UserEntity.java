/*
 * Carries one user's login result and profile. OAuthActivity fills in account, name, both tokens
 * and loginSucc, then passes the object to saveLoginInfo. The profile fields further down are
 * separate from the login fields and stay null until set.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;

/**
 * 登录用户：登录结果（令牌、是否成功、失败信息）和个人资料。
 */
public class UserEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String account;
	private String password;
	private String name;
	private String token;
	private String refreshToken;
	/**
	 * False until setLoginSucc(true) is called, so a fresh instance reports a failed login.
	 */
	private boolean loginSucc = false;
	// "" = no server message; LoginActivity then shows its generic failure text
	private String message = "";

	private String unit;
	private String depart;
	private String address;
	private String email;
	private String phone;
	private String mobilePhone;
	private String qq;
	private String weibo;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * token and refreshToken have setters only in this class; they are written into the object but
	 * cannot be read back through it.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public boolean isLoginSucc() {
		return loginSucc;
	}

	public void setLoginSucc(boolean loginSucc) {
		this.loginSucc = loginSucc;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDepart() {
		return depart;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	/**
	 * The accessors are spelled QQ in capitals while the field is qq; callers must use getQQ and
	 * setQQ.
	 */
	public String getQQ() {
		return qq;
	}

	public void setQQ(String qq) {
		this.qq = qq;
	}

	public String getWeibo() {
		return weibo;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}
}
