/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * the app's config feed. GET http://localhost:18089/config/<name>.json answers stubs/data/<name>.json;
 * with -Dstub.config.down=true it answers 503, as a config server that is down.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConfigEndpoint implements Endpoint {

	private static final Pattern PATH = Pattern.compile("/config/([A-Za-z0-9_.-]+)\\.json");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/config/");
	}

	public Response answer(Request r) throws Exception {
		if (Boolean.getBoolean("stub.config.down"))
			return Response.text(503, "stub: config server down\n");
		Matcher m = PATH.matcher(r.path);
		if (!m.matches() || m.group(1).contains(".."))
			return Response.notFound(r);
		File f = new File(StubServer.dataDir(), m.group(1) + ".json");
		if (!f.isFile())
			return Response.text(404, "stub: no config named " + m.group(1) + "\n");
		return new Response(200, "application/json; charset=utf-8", Files.readAllBytes(f.toPath()));
	}
}
