/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * the TLS material for the https hosts. One self-signed key pair, made with the JDK's keytool into
 * target/stub-tls/ (never committed), and a trust store holding its certificate.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Tls {

	/** The outside domains the certificate covers, each bare and as *.domain. */
	static final List<String> DOMAINS = Arrays.asList(
			"twitter.com", "twimg.com", "facebook.com", "fbcdn.net", "googleapis.com", "google.com",
			"google.es", "googleusercontent.com", "apple.com", "mzstatic.com", "soundcloud.com",
			"sndcdn.com", "flickr.com", "staticflickr.com", "youtube.com", "vimeo.com",
			"instagram.com", "twitpic.com", "cloudfront.net", "mobaloo.com");

	static final String PASSWORD = "changeit";
	static final String ALIAS = "stub";
	static final String KEYSTORE = "server.p12";
	static final String CERT = "server.cer";
	static final String TRUSTSTORE = "trust.p12";
	/** The SAN text the material was made with; a different list makes it again. */
	static final String SAN_FILE = "san.txt";

	private Tls() {}

	static String san() {
		StringBuilder sb = new StringBuilder("dns:localhost,ip:127.0.0.1");
		for (String d : DOMAINS)
			sb.append(",dns:").append(d).append(",dns:*.").append(d);
		return sb.toString();
	}

	/** Makes the key store and trust store in dir unless they are there for the same SAN list. */
	static synchronized void ensureMaterial(File dir) throws IOException {
		File ks = new File(dir, KEYSTORE), ts = new File(dir, TRUSTSTORE), sanFile = new File(dir, SAN_FILE);
		String san = san();
		if (ks.isFile() && ts.isFile() && sanFile.isFile()
				&& new String(Files.readAllBytes(sanFile.toPath()), StandardCharsets.UTF_8).equals(san))
			return;
		dir.mkdirs();
		ks.delete();
		ts.delete();
		File cert = new File(dir, CERT);
		cert.delete();
		keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stand-in server, O=Sigue En Linea tests", "-ext", "SAN=" + san,
				"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-alias", ALIAS, "-keystore", ks.getPath(), "-storetype", "PKCS12",
				"-storepass", PASSWORD, "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.getPath(), "-keystore", ts.getPath(),
				"-storetype", "PKCS12", "-storepass", PASSWORD);
		Files.write(sanFile.toPath(), san.getBytes(StandardCharsets.UTF_8));
	}

	private static void keytool(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		File kt = new File(System.getProperty("java.home"), "bin/keytool");
		cmd.add(kt.isFile() ? kt.getPath() : "keytool");
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Process p = pb.start();
		byte[] out = readAll(p.getInputStream());
		try {
			if (p.waitFor() != 0)
				throw new IOException("keytool " + args[0] + " failed: " + new String(out, StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while running keytool", e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static KeyStore load(File f) throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(f);
			try {
				ks.load(in, PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			return ks;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + f, e);
		}
	}

	/** Server side: presents the stand-in certificate. */
	static SSLContext serverContext(File dir) throws IOException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(new File(dir, KEYSTORE)), PASSWORD.toCharArray());
			// The JDK's own provider, even when a test has put another one (e.g. Conscrypt) first.
			SSLContext ctx = Security.getProvider("SunJSSE") != null ? SSLContext.getInstance("TLS", "SunJSSE")
					: SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot make the server TLS context", e);
		}
	}

	/** Client side: trusts the stand-in certificate (what the trust store properties also give). */
	static SSLContext clientContext(File dir) throws IOException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(new File(dir, TRUSTSTORE)));
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot make the client TLS context", e);
		}
	}
}
