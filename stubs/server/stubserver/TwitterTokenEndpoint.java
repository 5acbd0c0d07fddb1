/*
 * Stand-in for Twitter's app-only sign-in (test-only; not the real API): POST
 * https://api.twitter.com/oauth2/token with form grant_type=client_credentials and an
 * "Authorization: Basic ..." header answers {"token_type":"bearer","access_token":...}; anything
 * else (or with -Dstub.twitter.refuse=true) gets 403 with Twitter's error shape (what TwitterAuthLoader reads).
 */
package stubserver;

final class TwitterTokenEndpoint implements Endpoint {

	public boolean handles(Request r) {
		return r.host.equals("api.twitter.com") && r.path.equals("/oauth2/token");
	}

	public Response answer(Request r) {
		String auth = r.header("Authorization");
		String creds = auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6) ? auth.substring(6).trim() : "";
		// -Dstub.twitter.refuse=true makes it refuse every sign-in (to try the app's refused-token path).
		if (!"POST".equals(r.method) || !"client_credentials".equals(r.formParam("grant_type")) || creds.isEmpty()
				|| Boolean.getBoolean("stub.twitter.refuse"))
			return Response.json(403, "{\"errors\":[{\"code\":99,\"label\":\"authenticity_token_error\","
					+ "\"message\":\"Unable to verify your credentials\"}]}");
		String token = Tokens.issue("twitter", creds);
		return Response.json(200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
	}
}
