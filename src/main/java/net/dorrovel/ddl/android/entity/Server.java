/*
 * Describes a backend the app can sign in to: display name, domain, optional IP form, a flag, and
 * a consumer key and secret pair. The OAuth endpoint paths are shared by all servers as static
 * strings. Static factories build the fixed configurations, and getServer returns the getDDLServer
 * one.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;

import net.dorrovel.ddl.android.utils.URLManager;

public class Server implements Serializable {

	/**
	 * These are relative paths, not full addresses. They are public and non-final, so any code can
	 * reassign them for every server at once.
	 */
	public static String URL_REQUEST_TOKEN = "oauth/request_token";
	public static String URL_USER_AUTH = "oauth/authorize";
	public static String URL_ACCESS_TOKEN = "oauth/access_token";

	private String name;
	private String domain;
	private String ip;
	private String key, secret;
	private String flag;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public static Server getServer() {

		return getDDLServer();
	}

	public static Server getDDLServer() {
		Server ddl = new Server();
		ddl.setName("科研在线");
		// The domain goes through URLManager.host, while the IP form is stored exactly as given.
		ddl.setDomain(URLManager.host("http://ddl.example/"));
		ddl.setFlag("ddl");
		ddl.setIp("http://203.0.113.1/");
		ddl.setKey("YOUR_CONSUMER_KEY");
		ddl.setSecret("YOUR_CONSUMER_SECRET");
		return ddl;
	}

	/**
	 * This factory and getTestServer set no IP, so getIp returns null for them. Their domains are
	 * also not passed through URLManager.host.
	 */
	public static Server getLocationServer() {
		Server location = new Server();
		location.setName("科研在线");
		location.setDomain("http://203.0.113.2/");
		location.setFlag("Location");
		location.setKey("YOUR_CONSUMER_KEY");
		location.setSecret("YOUR_CONSUMER_SECRET");
		return location;
	}

	public static Server getTestServer() {
		Server test = new Server();
		test.setName("科研在线");
		test.setDomain("http://ddltest.example/");
		test.setFlag("ddltest");
		test.setKey("YOUR_CONSUMER_KEY");
		test.setSecret("YOUR_CONSUMER_SECRET");
		return test;
	}

	/**
	 * Same steps as getDDLServer, with its own flag and its own key and secret pair.
	 */
	public static Server getWikiServer() {
		Server wiki = new Server();
		wiki.setName("Example Wiki");
		wiki.setDomain(URLManager.host("http://wiki.example/dct/"));
		wiki.setFlag("wiki");
		wiki.setIp("http://203.0.113.3/dct/");
		wiki.setKey("YOUR_WIKI_CONSUMER_KEY");
		wiki.setSecret("YOUR_WIKI_CONSUMER_SECRET");
		return wiki;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
