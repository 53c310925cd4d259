package com.alrelor.suara.burung.perkutut.mp3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream URI
 * (SHOUTcast v1 style), whose body is one line: "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title". The listener is given the stream URI with the
 * info, or with null when the page can't be read or parsed. A listener that also implements
 * LoadListener is told the info, or the failure's page and error code.
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {
	/**
	 * The page was read but is not a status line.
	 */
	static final int ERROR_NOT_A_STATUS_PAGE = -1;
	/**
	 * Nothing could be read: a bad URI or a connection failure.
	 */
	static final int ERROR_NO_PAGE = -2;
	/**
	 * The server answered with an error status; its page is reported.
	 */
	static final int ERROR_HTTP_STATUS = -3;
	private static final int TIMEOUT_MS = 10000;
	/**
	 * A status page is a few hundred bytes; reading stops here in case the server sends its
	 * stream instead.
	 */
	private static final int MAX_PAGE_CHARS = 16384;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

	public interface LoadListener {
		void onMetadataLoaded(TrackInfo info);

		void onLoadFailed(String html, int code);
	}

	private final LoadListener loadListener;
	private String failedHtml = "";
	private int failureCode;

	public MetadataFetchTask(OnMetadataListener listener) {
		super(listener);
		loadListener = listener instanceof LoadListener ? (LoadListener) listener : null;
	}

	@Override
	String getLocation(String source) {
		return source;
	}

	@Override
	TrackInfo load(String source) {
		String html;
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(source);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast servers send the stream, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				failedHtml = readPage(connection.getErrorStream(), connection.getContentType());
				failureCode = ERROR_HTTP_STATUS;
				return null;
			}
			html = readPage(connection.getInputStream(), connection.getContentType());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			failedHtml = "";
			failureCode = ERROR_NO_PAGE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		TrackInfo info = parse(html);
		if (info == null) {
			failedHtml = html;
			failureCode = ERROR_NOT_A_STATUS_PAGE;
		}
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (loadListener != null) {
			if (info != null) {
				loadListener.onMetadataLoaded(info);
			} else {
				loadListener.onLoadFailed(failedHtml, failureCode);
			}
		}
		super.onPostExecute(info);
	}

	/**
	 * Null when the page's text is not the seven comma-separated fields.
	 */
	static TrackInfo parse(String html) {
		Matcher body = BODY.matcher(html);
		String text = body.find() ? body.group(1) : html;
		text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
		String[] fields = text.split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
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

	private static String readPage(InputStream in, String contentType) throws IOException {
		if (in == null) {
			return "";
		}
		Charset charset = StandardCharsets.ISO_8859_1;
		Matcher matcher = CHARSET.matcher(contentType != null ? contentType : "");
		if (matcher.find() && Charset.isSupported(matcher.group(1).toUpperCase(Locale.US))) {
			charset = Charset.forName(matcher.group(1).toUpperCase(Locale.US));
		}
		StringBuilder page = new StringBuilder();
		try (Reader reader = new InputStreamReader(in, charset)) {
			char[] buffer = new char[4096];
			int count;
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
		}
		return page.toString();
	}
}
