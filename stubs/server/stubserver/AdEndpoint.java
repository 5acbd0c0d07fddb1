/*
 * Stand-in for the mobaloo ad server the app's ad strip calls (test-only; not the real ad network,
 * just the XML shape AdBannerLoader reads). GET http://www.mobaloo.com/campaigns/getadv.php
 * ?os=android&ownid=..&ua=..&app=.. answers one banner (campaigns rotate c1..c3) whose image, click
 * and pixel URLs point back here at /ads/banner.png, /ads/click and /ads/pixel.
 */
package stubserver;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

final class AdEndpoint implements Endpoint {

	static final String AD_HOST = "www.mobaloo.com";
	static final int CAMPAIGNS = 3;
	private static final AtomicInteger SERVED = new AtomicInteger();

	public boolean handles(Request r) {
		return (r.host.equals(AD_HOST) || r.host.equals("mobaloo.com")) && r.path.equals("/campaigns/getadv.php")
				|| r.isLocal() && r.path.startsWith("/ads/");
	}

	public Response answer(Request r) throws Exception {
		if (!r.isLocal())
			return getAdv(r);
		if (r.path.equals("/ads/banner.png"))
			return Images.png("banner-" + r.param("id", "c1"), 320, 50);
		if (r.path.equals("/ads/pixel")) {
			StubServer.log("ad pixel id=" + r.param("id") + " ownid=" + r.param("ownid"));
			return Images.png("pixel", 1, 1);
		}
		if (r.path.equals("/ads/click")) {
			String id = esc(r.param("id", "?"));
			return Response.html(200, "<!DOCTYPE html><html><head><title>Campaign " + id + "</title></head>"
					+ "<body><h1>Stand-in ad campaign " + id + "</h1><p>This is where the advertiser's page "
					+ "would open.</p></body></html>");
		}
		return Response.notFound(r);
	}

	private Response getAdv(Request r) throws Exception {
		String ownid = r.param("ownid");
		if (ownid == null || ownid.trim().isEmpty())
			return Response.text(400, "missing ownid\n");
		String id = "c" + (SERVED.getAndIncrement() % CAMPAIGNS + 1);
		String base = StubServer.BASE + "ads/";
		String image = base + "banner.png?id=" + id;
		String click = base + "click?id=" + id;
		String pixel = base + "pixel?id=" + id + "&ownid=" + URLEncoder.encode(ownid, "UTF-8");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ad>\n"
				+ "  <id>" + id + "</id>\n"
				+ "  <format>banner</format>\n"
				+ "  <image>" + esc(image) + "</image>\n"
				+ "  <click>" + esc(click) + "</click>\n"
				+ "  <pixel>" + esc(pixel) + "</pixel>\n"
				+ "</ad>\n";
		return Response.xml(200, xml);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
