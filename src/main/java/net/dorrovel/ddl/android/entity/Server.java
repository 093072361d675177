package net.dorrovel.ddl.android.entity;

import java.io.Serializable;

import net.dorrovel.ddl.android.utils.URLManager;

/**
 * Connection settings for one server: display name, domain, optional ip, and consumer key and
 * secret.
 */
public class Server implements Serializable {

	/**
	 * Relative paths for the OAuth request-token, authorization and access-token steps.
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

	/**
	 * Always returns the ddl entry.
	 */
	public static Server getServer() {

		return getDDLServer();
	}

	/**
	 * Each factory builds a new instance, so changes to one entry never reach another.
	 */
	public static Server getDDLServer() {
		Server rol = new Server();
		rol.setName("科研在线");
		rol.setDomain(URLManager.host("http://ddl.example/"));
		rol.setFlag("ddl");
		rol.setIp("http://203.0.113.1/");
		rol.setKey("YOUR_CONSUMER_KEY");
		rol.setSecret("YOUR_CONSUMER_SECRET");
		return rol;
	}

	/**
	 * This entry and the test entry set no ip, so getIp returns null for them.
	 */
	public static Server getLocationServer() {
		Server ol = new Server();
		ol.setName("科研在线");
		ol.setDomain("http://203.0.113.2/");
		ol.setFlag("Location");
		ol.setKey("YOUR_CONSUMER_KEY");
		ol.setSecret("YOUR_CONSUMER_SECRET");
		return ol;
	}

	public static Server getTestServer() {
		Server ol = new Server();
		ol.setName("科研在线");
		ol.setDomain("http://ddltest.example/");
		ol.setFlag("ddltest");
		ol.setKey("YOUR_CONSUMER_KEY");
		ol.setSecret("YOUR_CONSUMER_SECRET");
		return ol;
	}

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
