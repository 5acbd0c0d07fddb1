/*
 * Stand-in for the PDF a "pdf" page of the sample config names (test-only; not a real document
 * host). GET http://localhost:18089/pdf/<name>.pdf renders stubs/data/pdf/<name>.json (a title and
 * pages of text lines) as a small PDF 1.4 file, one Helvetica text page per entry. The app itself
 * shows it through https://docs.google.com/gview?embedded=true&url=..., which a WebView under
 * Robolectric never fetches, so nothing stands in for that viewer.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PdfEndpoint implements Endpoint {

	private static final Pattern PATH = Pattern.compile("/pdf/([A-Za-z0-9_-]+)\\.pdf");

	public boolean handles(Request r) {
		return r.isLocal() && r.path.startsWith("/pdf/");
	}

	public Response answer(Request r) throws Exception {
		Matcher m = PATH.matcher(r.path);
		File f = m.matches() ? new File(StubServer.dataDir(), "pdf/" + m.group(1) + ".json") : null;
		if (f == null || !f.isFile())
			return Response.notFound(r);
		JSONObject doc = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return new Response(200, "application/pdf", pdf(doc.optString("title"), doc.getJSONArray("pages")));
	}

	/** Objects: 1 catalog, 2 pages, 3 font, 4 info, then a page and its content stream per page. */
	static byte[] pdf(String title, JSONArray pages) throws Exception {
		List<String> objs = new ArrayList<String>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.length(); i++)
			kids.append(5 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length() + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		objs.add("<< /Title (" + pdfText(title) + ") /Producer (stubserver) >>");
		for (int i = 0; i < pages.length(); i++) {
			JSONArray lines = pages.getJSONArray(i);
			StringBuilder s = new StringBuilder("BT /F1 14 Tf 18 TL 56 780 Td\n");
			for (int j = 0; j < lines.length(); j++)
				s.append('(').append(pdfText(lines.getString(j))).append(") Tj T*\n");
			s.append("ET");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (6 + 2 * i) + " 0 R >>");
			objs.add("<< /Length " + s.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + s
					+ "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets)
			x.append(String.format("%010d 00000 n \n", off));
		x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		write(out, x.toString());
		return out.toByteArray();
	}

	private static String pdfText(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
