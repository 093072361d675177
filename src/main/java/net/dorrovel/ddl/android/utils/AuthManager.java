/*
 * Exchanges an account name and password for an OAuth access token using the xAuth client. The
 * constructor builds consumer properties under the "sample" prefix from the server's domain, key
 * and secret, plus the fixed token and authorization URLs defined on Server. requestAccessToken
 * looks up the consumer by that same name, posts the credentials and packs the reply into a
 * UserEntity.
 */
package net.dorrovel.ddl.android.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.dorrovel.ddl.android.entity.Server;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.oauth.ConsumerProperties;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.client.XAuthClient;
import net.oauth.client.httpclient4.HttpClient4;
import net.oauth.propties.MapProvider;

public class AuthManager {

	public static final int CONNECTION_FAILED = 1;
	public static final int AUTHENTICATION_FAILED = 2;
	public static final int AUTHENTICATION_OK = 0;

	private ConsumerProperties consumers = null;

	/**
	 * The property keys must keep the "sample." prefix because ConsumerProperties resolves the
	 * consumer named "sample" from them.
	 */
	public AuthManager(Server server) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("sample.serviceProvider.baseURL", server.getDomain());
		properties.put("sample.consumerKey", server.getKey());
		properties.put("sample.consumerSecret", server.getSecret());

		properties.put("sample.serviceProvider.requestTokenURL",
				Server.URL_REQUEST_TOKEN);
		properties.put("sample.serviceProvider.userAuthorizationURL",
				Server.URL_USER_AUTH);
		properties.put("sample.serviceProvider.accessTokenURL",
				Server.URL_ACCESS_TOKEN);

		MapProvider mapProvider = new MapProvider(properties);
		consumers = new ConsumerProperties(mapProvider);
	}

	/**
	 * Each call creates a new HTTP client and accessor. On success the entity holds the given
	 * account and password, the reply's screen_name parameter and the token. Every caught failure
	 * returns null with no code, so callers cannot tell a network error from rejected credentials.
	 */
	public UserEntity requestAccessToken(String account, String password) {
		try {
			XAuthClient xauth = new XAuthClient(new HttpClient4());
			OAuthAccessor oauth = new OAuthAccessor(consumers.getConsumer("sample"));
			OAuthMessage response = xauth.getAccessToken(oauth, "POST", account, password,
					null);

			UserEntity user = new UserEntity();
			user.setAccount(account);
			user.setPassword(password);
			String name = response.getParameter("screen_name");
			user.setName(name);
			user.setToken(response.getToken());

			return user;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

}
