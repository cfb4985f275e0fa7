/*
 * Sends score entries to the score server on its own thread and hands the server's reply to
 * MainCanvas.requestResult. The server's address is the application property Score-Server, and
 * the entry's path is added to it. When the connection fails, the reply handed on is an error text.
 * Each connection may hold the next one to send: that one runs after an accepted entry, so the
 * reply handed on is the first refusal or error, or else the last acceptance.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HTTPConnection implements Runnable
{
	public static final String SERVER_PROPERTY = "Score-Server";
	/** The server's reply to an accepted entry. */
	public static final String ACCEPTED = "INF/Wynik zostal wprowadzony.";

	private final boolean get;
	private final String path;
	private final HTTPConnection next;

	/**
	 * @param _get true sends a GET request, false a POST
	 * @param _path path of the entry, such as "MAXX/R/<name>/Battleships6e/1.05"
	 * @param _next the connection to run once this entry is accepted, or null
	 */
	public HTTPConnection(boolean _get, String _path, HTTPConnection _next)
	{
		get = _get;
		path = _path;
		next = _next;
	}

	public void run()
	{
		String reply;
		HttpConnection connection = null;
		InputStream is = null;
		try
		{
			connection = (HttpConnection)Connector.open(MainCanvas.midlet.getAppProperty(SERVER_PROPERTY) + encode(path));
			connection.setRequestMethod(get ? HttpConnection.GET : HttpConnection.POST);
			is = connection.openInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = is.read()) != -1)
				sb.append((char)c);
			reply = sb.toString();
		}
		catch (Exception e)
		{
			reply = "ERR/" + e;
		}
		try
		{
			if (is != null)
				is.close();
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
		}
		if (next != null && ACCEPTED.equals(reply))
			next.run();
		else
			MainCanvas.canvas.requestResult(reply);
	}

	/**
	 * Escapes the characters a name may hold that a URL path cannot, such as ' ', '#' and '@'.
	 */
	private static String encode(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "/.-_".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append('%').append("0123456789ABCDEF".charAt((c >> 4) & 15)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return sb.toString();
	}
}
