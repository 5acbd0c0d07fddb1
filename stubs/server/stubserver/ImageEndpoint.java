/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * the pictures the sample configs name. GET http://localhost:18089/img/<name>.png answers
 * stubs/data/img/<name>.png when that file exists, else a generated 64x64 picture (a colour chosen
 * from the name); ?w=&h= change the generated size.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageEndpoint implements Endpoint {

	private static final Pattern PATH = Pattern.compile("/img/([A-Za-z0-9_-]+)\\.(png|jpg)");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/img/");
	}

	public Response answer(Request r) throws Exception {
		Matcher m = PATH.matcher(r.path);
		if (!m.matches())
			return Response.notFound(r);
		String name = m.group(1), ext = m.group(2);
		File f = new File(StubServer.dataDir(), "img/" + name + "." + ext);
		if (f.isFile())
			return new Response(200, ext.equals("png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
		int w = size(r.param("w"), 64), h = size(r.param("h"), w);
		return ext.equals("png") ? Images.png(name, w, h) : Images.jpeg(name, w, h);
	}

	private static int size(String v, int def) {
		try {
			int n = Integer.parseInt(v);
			return n > 0 && n <= 2048 ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
