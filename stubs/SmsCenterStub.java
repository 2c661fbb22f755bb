/*
 * Stand-in for the SMS center, a server that can't be had here; not the real center.
 * Run with the JDK alone: java stubs/SmsCenterStub.java <path of a sms_center.properties>
 * It takes its port from sendUrl and the key and secret from that file, and listens on localhost:
 *   POST /sender/forthwith/sms.do  signed (OAuth 1.0, HMAC-SHA1): mobile, content, businessType,
 *                                  operaUserID and userID if given; prints the message, replies "sent <id>"
 *   POST /dispatch/sms.do          signed: smsId; replies the incoming SMS whose id is greater,
 *                                  one line a message: id,mobile,content
 *   POST /incoming                 unsigned, for handsets that can't be had: mobile, content;
 *                                  stores an incoming SMS with the next id, replies "incoming <id>"
 * A wrong consumer key or signature gets 401, a missing field 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SmsCenterStub {
	private static String consumerKey;
	private static String consumerSecret;
	private static long sentId;
	/** Incoming SMS: {mobile, content}; the id is the index plus one. */
	private static final List<String[]> incoming = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		Properties config = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			config.load(in);
		}
		consumerKey = config.getProperty("consumerKey").trim();
		consumerSecret = config.getProperty("consumerSecret").trim();
		int port = new URL(config.getProperty("sendUrl").trim()).getPort();
		// The server's single dispatcher thread runs every exchange, one at a time.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == -1 ? 80 : port), 0);
		server.createContext("/", SmsCenterStub::handle);
		server.start();
		System.out.println("SMS center stand-in listening on http://localhost:" + port);
	}

	private static void handle(HttpExchange exchange) {
		int status = 200;
		String reply;
		try {
			List<String[]> pairs = form(exchange.getRequestBody());
			Map<String, String> fields = new TreeMap<>();
			for (String[] pair : pairs) {
				if (!pair[0].startsWith("oauth_")) {
					fields.put(pair[0], pair[1]);
				}
			}
			String path = exchange.getRequestURI().getPath();
			boolean signedPath = path.equals("/sender/forthwith/sms.do") || path.equals("/dispatch/sms.do");
			if (signedPath && !signed(exchange, pairs)) {
				status = 401;
				reply = "wrong consumer key or signature";
			} else if (path.equals("/sender/forthwith/sms.do")) {
				if (!fields.containsKey("mobile") || !fields.containsKey("content") || !fields.containsKey("businessType")) {
					status = 400;
					reply = "mobile, content and businessType are required";
				} else {
					System.out.println("sent " + ++sentId + " " + fields);
					reply = "sent " + sentId;
				}
			} else if (path.equals("/dispatch/sms.do")) {
				StringBuilder lines = new StringBuilder();
				for (long id = Long.parseLong(fields.getOrDefault("smsId", "0")) + 1; id >= 1 && id <= incoming.size(); id++) {
					String[] sms = incoming.get((int) id - 1);
					lines.append(id).append(',').append(sms[0]).append(',').append(sms[1]).append('\n');
				}
				reply = lines.toString();
			} else if (path.equals("/incoming")) {
				if (!fields.containsKey("mobile") || !fields.containsKey("content")) {
					status = 400;
					reply = "mobile and content are required";
				} else {
					incoming.add(new String[] { fields.get("mobile"), fields.get("content") });
					System.out.println("incoming " + incoming.size() + " " + fields);
					reply = "incoming " + incoming.size();
				}
			} else {
				status = 404;
				reply = "no such path";
			}
		} catch (Exception e) {
			status = 400;
			reply = e.toString();
		}
		try {
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Decodes a form body into its pairs, in order. */
	private static List<String[]> form(InputStream body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		body.transferTo(bytes);
		List<String[]> pairs = new ArrayList<>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			if (!pair.isEmpty()) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				pairs.add(new String[] { URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8") });
			}
		}
		return pairs;
	}

	/** Checks the consumer key and the HMAC-SHA1 signature over method, URL and parameters (RFC 5849). */
	private static boolean signed(HttpExchange exchange, List<String[]> pairs) throws Exception {
		String key = null;
		String signature = "";
		List<String[]> encoded = new ArrayList<>();
		for (String[] pair : pairs) {
			if (pair[0].equals("oauth_signature")) {
				signature = pair[1];
				continue;
			}
			if (pair[0].equals("oauth_consumer_key")) {
				key = pair[1];
			}
			encoded.add(new String[] { percent(pair[0]), percent(pair[1]) });
		}
		encoded.sort(Comparator.comparing((String[] pair) -> pair[0]).thenComparing(pair -> pair[1]));
		StringBuilder parameters = new StringBuilder();
		for (String[] pair : encoded) {
			parameters.append(parameters.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
		}
		String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase();
		String uri = "http://" + (host.endsWith(":80") ? host.substring(0, host.length() - 3) : host) + exchange.getRequestURI().getRawPath();
		String base = exchange.getRequestMethod() + "&" + percent(uri) + "&" + percent(parameters.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((percent(consumerSecret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		return consumerKey.equals(key) && MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8));
	}

	/** RFC 5849 3.6: each UTF-8 byte but ALPHA, DIGIT, '-', '.', '_' and '~' as %XX. */
	private static String percent(String value) {
		StringBuilder out = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
				out.append((char) c);
			} else {
				out.append(String.format("%%%02X", c));
			}
		}
		return out.toString();
	}
}
