/*
 * Stand-in for net.oauth.client.XAuthClient, an xAuth extension of the OAuth 1.0 client that is
 * in no oauth jar served by Maven Central (net.oauth.core:oauth-consumer 20100527 has only
 * OAuthClient). Only the members the app calls; signing and transport are the served
 * OAuthClient's.
 */
package net.oauth.client;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.http.HttpClient;

public class XAuthClient extends OAuthClient {

    public static final String X_AUTH_USERNAME = "x_auth_username";
    public static final String X_AUTH_PASSWORD = "x_auth_password";
    public static final String X_AUTH_MODE = "x_auth_mode";
    public static final String CLIENT_AUTH = "client_auth";

    public XAuthClient(HttpClient http) {
        super(http);
    }

    /**
     * xAuth access-token request: x_auth_username, x_auth_password, x_auth_mode=client_auth and
     * the given parameters (may be null), sent with httpMethod to the consumer's
     * serviceProvider.accessTokenURL and signed as OAuth 1.0 (consumer key and secret, no token).
     * ConsumerProperties has already resolved a relative accessTokenURL against
     * serviceProvider.baseURL. The response must carry oauth_token and oauth_token_secret; they
     * are also stored in accessor.accessToken and accessor.tokenSecret.
     */
    @SuppressWarnings("rawtypes")
    public OAuthMessage getAccessToken(OAuthAccessor accessor, String httpMethod,
            String username, String password, Collection<? extends Map.Entry> parameters)
            throws IOException, OAuthException, URISyntaxException {
        List<Map.Entry> params = new ArrayList<Map.Entry>();
        params.addAll(OAuth.newList(X_AUTH_USERNAME, username, X_AUTH_PASSWORD, password,
                X_AUTH_MODE, CLIENT_AUTH));
        if (parameters != null) {
            params.addAll(parameters);
        }
        return getAccessToken(accessor, httpMethod, params);
    }
}
