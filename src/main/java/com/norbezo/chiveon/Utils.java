package com.norbezo.chiveon;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.GzipDecompressingEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * 
 * This utility class is used to retrieve data from the internet and handle it
 * in a convenient way.
 * 
 */
public class Utils {

	/**
	 * Only the most recent getHTML response is held here. Each call overwrites both fields, so
	 * callers must read them before the next fetch.
	 */
	private static String HTMLPAGE;
	private static Header[] COOKIES;

	private static String USERAGENTKEY = "User-agent";
	private static String USERAGENTVALUE;

	public static final int DESKTOP = 0;
	public static final int MOBILE = 1;

	/**
	 * A function to download HTML code from a URL. The HTML Page will be saved
	 * in the static variable HTMLPAGE and it can be accessed from the getter
	 * method getHTMLPage()
	 * 
	 * @param url
	 *            The url to get HTML code from
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static void getHTML(String url) throws MalformedURLException,
			IOException {

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);

		// USERAGENTVALUE stays null until setUserAgent has been called with DESKTOP or MOBILE.
		httpget.addHeader(USERAGENTKEY, USERAGENTVALUE);
		
		HttpParams params = httpget.getParams();
		// prevent automatic redirect handling
		params.setParameter(ClientPNames.HANDLE_REDIRECTS, false); 
		httpget.setParams(params);
		
		// substring to remove the http:// and everything after the hostname
		int initialIndex = url.indexOf("http://") + "http://".length();
		int finalIndex = url.indexOf("/", initialIndex);
		if (finalIndex == -1)
			finalIndex = url.length();

		// simulates a Firefox request header
		httpget.addHeader("Host", url.substring(initialIndex, finalIndex));
		httpget.addHeader("Connection", "keep-alive");
		httpget.addHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		// Only gzip is unwrapped below, so only gzip is accepted.
		httpget.addHeader("Accept-Encoding", "gzip");
		httpget.addHeader("Accept-Language", "en-US,en;q=0.8");
		httpget.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");

		HttpResponse response = httpclient.execute(httpget);

		InputStream is = null;
		boolean enableGzip = false;

		// Check whether the page is gzipped. The function read the HTTP headers
		// and set a gzipping flag

		Header[] headers = response.getHeaders("Content-Encoding");

		// Any Content-Encoding value containing "gzip" turns on decompression. Headers with null
		// values are skipped.
		for (Header header : headers) {
			if (header.getValue() != null) {
				if (header.getValue().contains("gzip"))
					enableGzip = true;
			}
		}

		if (enableGzip)
			is = new GzipDecompressingEntity(response.getEntity()).getContent();
		else
			is = response.getEntity().getContent();

		HTMLPAGE = readContent(is);
		is.close();
		httpclient.getConnectionManager().shutdown();
		// These are the Set-Cookie headers of this same response. The array is empty when there
		// are none.
		COOKIES = response.getHeaders("Set-Cookie");
    }

	/**
	 * Sets the UserAgent String
	 * 
	 * @param param
	 *            Accepted parameters are DESKTOP or MOBILE
	 */
	public static void setUserAgent(int param) {

		// Any value other than DESKTOP or MOBILE leaves the previous user agent unchanged.
		switch (param) {
		case DESKTOP:
			USERAGENTVALUE = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0";
			break;
		case MOBILE:
			USERAGENTVALUE = "Mozilla/5.0 (Linux; U; Android 2.1-update1-1.0.19; en-us; NXM736 Build/ECLAIR) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
		}
	}

	/**
	 * Get a substring of the html page delimited by two passed strings
	 * 
	 * @param firstTag
	 *            First tag to search
	 * @param secondTag
	 *            Second tag to search
	 * @return the string between the first tag and the second tag Null if the
	 *         string has not been found
	 */
	public static String getHTMLSubstring(String firstTag, String secondTag) {

		// The second tag is searched only after the end of the first one. The method returns null
		// if either tag is missing. For example, "<a>x</b>" with "<a>" and "</b>" gives "x".
		int startIndex = HTMLPAGE.indexOf(firstTag);
		int endIndex = HTMLPAGE.indexOf(secondTag, startIndex + firstTag.length());

		if ((startIndex > -1) && (endIndex > -1))
			return HTMLPAGE.substring(startIndex + firstTag.length(), endIndex);
		else
			return null;
	}

	/**
	 * Read an input stream and convert to string
	 * 
	 * @param is
	 *            InputStream to convert
	 * @return A string containing the characters from the stream
	 * @throws IOException
	 */
	public static String readContent(InputStream is) throws IOException {

		// The body is decoded with the device's default charset, whatever charset the response
		// declares.
		String contents = IOUtils.toString(is, Charset.defaultCharset());
		return contents;
	}

	public static String getHTMLPage() {
		return HTMLPAGE;
	}

	public static void setHTMLPage(String htmlpage) {
		Utils.HTMLPAGE = htmlpage;
	}
	
	public static Header[] getCOOKIES() {
		return COOKIES;
	}
}
