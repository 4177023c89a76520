package uk.co.quarator.cbbcgocbbc.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.AppConnectivityManager;

public class NetworkService {

	/**
	 * These markers are embedded in RuntimeException messages, so callers can tell failure causes
	 * apart by searching the message text.
	 */
	public static String ErrorNotConnected = "cbbcreason:not-connected";
	public static String ErrorTimedOut = "cbbcreason:timed-out";
	public static String ErrorCaptivePortal = "cbbcreason:captive-portal";
	public static String ErrorIOException = "cbbcreason:io-exception";

	private long m_start_time_ms;
	private long m_end_time_ms;
	private int m_download_time_ms;
	private int m_timeout_ms;
	private HashMap<String,String> headers;
	
	/**
	 * Construct a NetworkService instance without extra HTTP headers
	 * @param timeout_ms  HTTP timeout in milliseconds
	 */
	public NetworkService(int timeout_ms) {
	    this(timeout_ms, new HashMap<String,String>());
	}
	
	/**
	 * Construct a NetworkService instance
	 * @param timeout_ms  HTTP timeout in milliseconds
	 * @param httph  HTTP header proparties for the request
	 */
	public NetworkService(int timeout_ms, HashMap<String,String> httph) {
        m_timeout_ms = timeout_ms;
        // A negative value marks that no download has completed. For example, a 10000 ms timeout
        // gives -10000.
        m_download_time_ms = -m_timeout_ms;
        headers = httph;
    }

    /**
	 * Extracts a file from a network Url
	 * @param feedURL url to retrieve data
     * @return returns string of network feed
     */
	public String getStringFromNetworkFeed(String feedURL) throws Exception {
		BufferedReader in;
		StringBuilder str = new StringBuilder();
		InputStream inputStream;
		HttpURLConnection urlConnection;
		String exception_msg = null;
		
		m_start_time_ms = System.currentTimeMillis();
		m_end_time_ms = m_start_time_ms;
		// Reset on every call, so after any failure getDownloadTimeMS reports the negative timeout
		// instead of a previous duration.
		m_download_time_ms = -m_timeout_ms;

		// Bail if we don't even have a network connection
		if(!AppConnectivityManager.hasInternetConnection())
			throw new RuntimeException("NetworkService.getStringFromNetworkFeed() " + ErrorNotConnected );
		
		// Create an HTTP connection...
		try{
			urlConnection = getHttpConnection(feedURL, headers);
			inputStream = urlConnection.getInputStream();
		} catch ( SocketTimeoutException e ) {
			throw new RuntimeException("NetworkService.getStringFromNetworkFeed() " + ErrorTimedOut + " " + e.toString() );
		} catch ( Exception e ) {
            String msg = e.getMessage();
            // An exception message ending in "was not verified" is classified as a captive portal;
            // any other failure is reported as an I/O error.
            if (msg != null && msg.endsWith("was not verified"))
            	throw new RuntimeException("NetworkService.getStringFromNetworkFeed() " + ErrorCaptivePortal + " " + e.toString() );
            else
            	throw new RuntimeException("NetworkService.getStringFromNetworkFeed() " + ErrorIOException + " " + e.toString() );
		}
		
		// ...and download the data		
		in = new BufferedReader(new InputStreamReader(inputStream));
		try {
			// readLine strips line terminators, so the returned text has all lines joined without
			// separators.
			while(true) {
				String line = in.readLine();
				if( line == null ) {
					// Check if the URL has been redirected
					URL req_url, connected_url;
					String req_host, req_path, connected_host, connected_path;

					connected_url = urlConnection.getURL();
					// The redirect check runs only once the whole body has been read. A final URL
					// with the same host and path, such as a different scheme or query, is
					// accepted.
					if( !feedURL.equals( connected_url.toString() ) ) {
						// Check if the redirect is to the same server
						req_url = new URL(feedURL);
						req_host = req_url.getHost();
						req_path = req_url.getPath();
						connected_host = connected_url.getHost();
						connected_path = connected_url.getPath();

						if( req_host.equals(connected_host) && req_path.equals(connected_path) ) {
							// We don't care if the redirect was to the same server, and it's OK to carry on
						} else {
							// The captive portal is recorded against the requested URL, not the
							// redirect target.
							AppConnectivityManager.setCaptivePortal( feedURL );	// Inform the AppConnectivityManager of the new captive portal...
							exception_msg = "Feed has been redirected\nFrom: "+feedURL+"\nTo: "+urlConnection.getURL().getHost().toString()+" " + ErrorCaptivePortal;
						}
					}

					break;
				}

				str.append(line);
			}
		} catch (IOException e) {
			exception_msg = "NetworkService.getStringFromNetworkFeed() " + ErrorIOException + " " + e.toString();

		} catch (Exception e) {
			exception_msg = e.toString();

		} finally {
			inputStream.close();

		}

		// Errors raised while reading are thrown only after the stream has been closed in the
		// finally block.
		if( exception_msg != null )
			throw new RuntimeException( exception_msg );

		m_end_time_ms = System.currentTimeMillis();
		// Only a successful download records a real duration, in milliseconds.
		m_download_time_ms = (int)( m_end_time_ms - m_start_time_ms );
		
		return str.toString();
	}
	

	/**
	 *	Calculates the time taken to download the last string
	 * @return returns the download time
	 */
	public int getDownloadTimeMS() {
		return m_download_time_ms;
	}


	private HttpURLConnection getHttpConnection( String urlString, Map<String,String> headers ) throws IOException
	{
	    URL url = new URL(urlString);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		
		setHTTPHeaders(urlConnection, headers);
		
	    // Only the read timeout is set here; the connect timeout is left at the connection's
	    // default.
	    urlConnection.setReadTimeout(m_timeout_ms);
	    urlConnection.setRequestMethod("GET");
	    
	    urlConnection.connect(); //block until ready

		return urlConnection;
	}
    

	private void setHTTPHeaders( HttpURLConnection urlConnection, Map<String,String> headers )
    {

	    // headers must not be null; the single-argument constructor supplies an empty map.
	    for (String key: headers.keySet())
	    {
	    	urlConnection.addRequestProperty(key, headers.get(key));
	    }
	    
    }

}
