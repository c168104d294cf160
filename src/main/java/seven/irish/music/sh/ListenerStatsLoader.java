package seven.irish.music.sh;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html that SHOUTcast-style servers keep on the stream's own host and
 * port, and reads the listener stats from it.
 */
final class ListenerStatsLoader
{
	interface LoadCallback
	{
		void onLoadResult(String html, int httpCode);
		void onStatsLoaded(ListenerStats stats);
	}

	/**
	 * The page is one short line; reading stops here in case the server sends the audio instead.
	 */
	private static final int MAX_PAGE_CHARS = 4096;

	/**
	 * The last load's HTTP code; -1 when the page could not be read, -3 when it was no stats page.
	 */
	int resultCode;

	/**
	 * resultCode describes only the latest call; concurrent loads on one instance overwrite it.
	 */
	ListenerStats load(String streamUri)
	{
		HttpURLConnection connection = null;

		try
		{
			URL stream = new URL(streamUri);
			// Always plain http. A stream URI with no port gives -1, which means port 80 here.
			connection = (HttpURLConnection)new URL("http", stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			// Short timeouts: the user waits behind a progress dialog.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// These servers hand the page only to browsers; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];

			// The limit is checked before each read, so the page can reach 4095 + 1024 = 5119
			// chars.
			for (int n; page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1; )
				page.append(buffer, 0, n);

			ListenerStats stats = ListenerStats.parse(page.toString());
			// An error status makes getInputStream throw first, so such a load ends with -1 rather
			// than the HTTP code.
			resultCode = stats != ListenerStats.empty() ? connection.getResponseCode() : -3;
			return stats;
		}
		catch (IOException e)
		{
			resultCode = -1;
			return ListenerStats.empty();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
