/*
 * Stand-in for the game's sign-in server, for runs and tests on this machine only. It listens on
 * localhost over TLS (key and certificate for localhost in localhost.p12 beside this file) and
 * writes its own response lines:
 * - HEAD /_ah/login?...&auth=T: 401 for no or an empty T, else opens a session for T and answers
 *   Set-Cookie: ACSID=<random id>.
 * - GET /authcreate with the cookie of an open session: 200 and a fresh random access token as the
 *   body's one line; 403 for an unknown or missing cookie.
 * - GET of any other path: that file from the folder given, with its Content-Length (404 if absent).
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class SignInServer implements Runnable {
	private static final File KEY_STORE = new File("stubs/server/localhost.p12");
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final SSLServerSocket mSocket;
	private final File mFolder;
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();

	/** Starts serving on localhost at the port given (0: any free one), files from folder. */
	public SignInServer(int port, File folder) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		mSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("localhost"));
		mFolder = folder;
		Thread thread = new Thread(this, "SignInServer");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Makes this process trust the server's certificate and check host names against it, standing
	 * in for the device's trust store. Call before the first connection.
	 */
	public static void trustOnThisMachine() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", KEY_STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void close() throws Exception {
		mSocket.close();
	}

	public void run() {
		while (!mSocket.isClosed()) {
			try {
				final Socket socket = mSocket.accept();
				new Thread(new Runnable() {
					public void run() { serve(socket); }
				}).start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String[] request = in.readLine().split(" ");
			String cookie = null;
			for (String line; (line = in.readLine()) != null && line.length() > 0; ) {
				if (line.toLowerCase().startsWith("cookie:")) {
					cookie = line.substring(7).trim();
				}
			}
			String path = request[1];
			OutputStream out = s.getOutputStream();
			if (path.startsWith("/_ah/login")) {
				Matcher auth = Pattern.compile("[?&]auth=([^&]*)").matcher(path);
				if (!auth.find() || auth.group(1).isEmpty()) {
					out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes("ISO-8859-1"));
				} else {
					String acsid = randomId();
					mSessions.put(acsid, auth.group(1));
					out.write(("HTTP/1.0 200 OK\r\nSet-Cookie: ACSID=" + acsid + "; Path=/\r\n\r\n").getBytes("ISO-8859-1"));
				}
			} else if (path.equals("/authcreate")) {
				Matcher acsid = Pattern.compile("ACSID=([^;]*)").matcher(cookie == null ? "" : cookie);
				String auth = acsid.find() ? mSessions.get(acsid.group(1)) : null;
				if (auth == null) {
					out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
				} else {
					String token = randomId();
					System.out.println("SignInServer: access token " + token + " issued for auth " + auth);
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + token + "\r\n").getBytes("ISO-8859-1"));
				}
			} else {
				File file = new File(mFolder, path.replaceFirst("\\?.*", ""));
				if (!file.isFile()) {
					out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
				} else {
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length() + "\r\n\r\n").getBytes("ISO-8859-1"));
					if (!request[0].equals("HEAD")) {
						Files.copy(file.toPath(), out);
					}
				}
			}
			out.flush();
		} catch (Exception e) {
			System.out.println("SignInServer: " + e);
		}
	}

	private String randomId() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02x", b));
		}
		return id.toString();
	}
}
