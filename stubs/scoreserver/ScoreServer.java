/*
 * Stand-in for the game's score server, which cannot be had: a small HTTP server on localhost.
 * It takes the entries that MainCanvas.sendToServer sends through HTTPConnection, paths of the form
 * MAXX/R/<name>/Battleships<6|8|10><e|m|h>/<m.ss>, keeps what it received while it runs and prints
 * each entry. A well-formed entry is answered with the reply the game shows as success; any other
 * path gets another answer, so the game shows its failure screen.
 *
 * Start: java stubs/scoreserver/ScoreServer.java [port]   (port 8780, as in the Score-Server
 * property of the application descriptor, unless given)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
	public static final int DEFAULT_PORT = 8780;
	public static final String ACCEPTED = "INF/Wynik zostal wprowadzony.";
	public static final String REJECTED = "ERR/Niepoprawny wpis.";

	private static final Pattern ENTRY = Pattern.compile("/MAXX/R/([^/]+)/Battleships(6|8|10)([emh])/(\\d+)\\.(\\d\\d)");
	private static final String[] LEVELS = { "easy", "medium", "hard" };

	/** Entries received while the server runs, as printed: name, size, difficulty, time. */
	public final List<String> entries = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public ScoreServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Matcher m = ENTRY.matcher(path);
		String reply;
		int status;
		if (m.matches())
		{
			String entry = m.group(1) + " " + m.group(2) + "x" + m.group(2) + " " + LEVELS["emh".indexOf(m.group(3))]
				+ " " + m.group(4) + ":" + m.group(5);
			entries.add(entry);
			System.out.println("entry: " + entry);
			reply = ACCEPTED;
			status = 200;
		}
		else
		{
			System.out.println("rejected: " + path);
			reply = REJECTED;
			status = 400;
		}
		byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("score server on http://localhost:" + server.getPort() + "/");
	}
}
