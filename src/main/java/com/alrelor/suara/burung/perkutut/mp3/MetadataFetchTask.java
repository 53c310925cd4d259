/*
 * Turns a stream URI into its server's status page URL, fetches roughly the first 16 K characters
 * of it with a browser-like User-Agent, and parses the text into a TrackInfo. Any failure yields
 * null: a non-200 reply, an exception or a malformed line.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream URI
 * (SHOUTcast v1 style), whose body is one line: "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title". The listener is given the stream URI with the
 * info, or with null when the page can't be read or parsed.
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {
	private static final int TIMEOUT_MS = 10000;
	/**
	 * A status page is a few hundred bytes; reading stops here in case the server sends its
	 * stream instead.
	 */
	private static final int MAX_PAGE_CHARS = 16384;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public interface LoadListener {
		void onMetadataLoaded(TrackInfo info);

		void onLoadFailed(String html, int code);
	}

	public MetadataFetchTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	TrackInfo load(String source) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(source);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast servers send the stream, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return parse(readPage(connection.getInputStream()));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Null when the page's text is not the seven comma-separated fields.
	 */
	static TrackInfo parse(String html) {
		Matcher body = BODY.matcher(html);
		// Takes the text after the body tag up to </body> or the end of input. A page without a
		// body tag is used whole.
		String text = body.find() ? body.group(1) : html;
		// Decoding strips tags and turns entities into characters, so "&amp;" becomes "&".
		text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
		// The limit of 7 keeps commas inside the song title: "5,1,10,100,4,128,A, B" gives
		// fields[6] = "A, B".
		String[] fields = text.split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			// Any non-numeric count, such as an empty field, rejects the whole page.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	private static String readPage(InputStream in) throws IOException {
		StringBuilder page = new StringBuilder();
		// ISO-8859-1 maps every byte to one char, so decoding cannot fail on any input.
		try (Reader reader = new InputStreamReader(in, StandardCharsets.ISO_8859_1)) {
			char[] buffer = new char[4096];
			int count;
			// The size check runs before each read, so the page can reach 16383 + 4096 = 20479
			// chars.
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
		}
		return page.toString();
	}
}
