/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * small generated sounds (a quiet tone whose pitch is chosen from the name, 8 kHz 8-bit mono WAV)
 * for the audio streams of the iTunes and SoundCloud stand-ins.
 */
package stubserver;

import java.io.ByteArrayOutputStream;

public final class Sounds {

	private static final int RATE = 8000;

	private Sounds() {}

	/** A WAV of millis milliseconds (at most 30 s, like an iTunes preview). */
	public static byte[] wav(String name, long millis) {
		int n = (int) (Math.max(100, Math.min(millis, 30000)) * RATE / 1000);
		double hz = 220 + (name.hashCode() & 0x7fffffff) % 440;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le(out, 36 + n, 4);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, RATE, 4);
		le(out, RATE, 4); // bytes per second
		le(out, 1, 2); // block align
		le(out, 8, 2); // bits per sample
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		le(out, n, 4);
		for (int i = 0; i < n; i++)
			out.write(128 + (int) (24 * Math.sin(2 * Math.PI * hz * i / RATE)));
		return out.toByteArray();
	}

	public static Response wavResponse(String name, long millis) {
		return new Response(200, "audio/wav", wav(name, millis));
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((v >> (8 * i)) & 0xff);
	}
}
