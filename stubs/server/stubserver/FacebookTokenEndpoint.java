/*
 * Stand-in for Facebook's app access token (test-only; not the real Graph API): GET
 * https://graph.facebook.com/oauth/access_token?type=client_cred&client_id=..&client_secret=..
 * answers the body "access_token=<token>", which FacebookModuleFragment pastes into the feed URL
 * as its query string.
 */
package stubserver;

final class FacebookTokenEndpoint implements Endpoint {

	public boolean handles(Request r) {
		return r.host.equals("graph.facebook.com") && r.path.equals("/oauth/access_token");
	}

	public Response answer(Request r) {
		String id = r.param("client_id"), secret = r.param("client_secret");
		if (id == null || id.isEmpty())
			return error("Missing client_id parameter.", 101);
		if (secret == null || secret.isEmpty())
			return error("Missing client_secret parameter.", 1);
		if (!"client_cred".equals(r.param("type")) && !"client_credentials".equals(r.param("grant_type")))
			return error("Unsupported grant type.", 100);
		return Response.text(200, "access_token=" + Tokens.issue("facebook", id + ":" + secret));
	}

	private static Response error(String message, int code) {
		return Response.json(400, "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":"
				+ code + "}}");
	}
}
