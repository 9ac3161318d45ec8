/*
 * Runs an HTTP request on a background task over HttpURLConnection and hands back the answer's
 * body as text. The builder setters only call the parent's and return this typed as
 * NewHttpRequester, so calls can chain. execute then starts a UrlConnectionTask on url. The task
 * form-encodes params in UTF-8 and sends them as the body for POST or as the query string
 * otherwise. It keeps the status code in resultCode and reads the whole answer as UTF-8.
 */
package fr.velsara.commons.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.utils.URLEncodedUtils;

/** HttpSimpleRequest whose request goes over HttpURLConnection. */
public class NewHttpRequester extends HttpSimpleRequest {

	public NewHttpRequester(int requestKey, String url, String method, HttpSimpleRequestListener listener) {
		super(requestKey, url, method, listener);
	}

	@Override
	public NewHttpRequester addParam(String key, String value) {
		super.addParam(key, value);
		return this;
	}

	@Override
	public NewHttpRequester addParam(String key, int value) {
		super.addParam(key, value);
		return this;
	}

	@Override
	public NewHttpRequester addParam(String key, boolean value) {
		super.addParam(key, value);
		return this;
	}

	@Override
	public NewHttpRequester setResponseType(int type) {
		super.setResponseType(type);
		return this;
	}

	@Override
	public NewHttpRequester setResponseIsCompressed(boolean compressed) {
		super.setResponseIsCompressed(compressed);
		return this;
	}

	@Override
	public NewHttpRequester execute() {
		// A new task on every call, so each execute sends the request again.
		requestTask = new UrlConnectionTask();
		requestTask.execute(url);
		return this;
	}

	protected class UrlConnectionTask extends RequestTask {

		@Override
		protected String doInBackground(String... uri) {
			// For example, params a=1 and b="x y" give "a=1&b=x+y".
			String query = URLEncodedUtils.format(params, "UTF-8");
			HttpURLConnection connection = null;
			try {
				if (POST.equals(method)) {
					connection = (HttpURLConnection) new URL(uri[0]).openConnection();
					connection.setRequestMethod(POST);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = connection.getOutputStream();
					os.write(query.getBytes("UTF-8"));
					os.close();
				} else {
					// Any method other than POST puts the query in the URL; with no params the URL
					// ends with a bare "?".
					connection = (HttpURLConnection) new URL(uri[0] + "?" + query).openConnection();
				}
				// Stored before the check below, so a non-200 code stays in resultCode after the
				// failure.
				resultCode = connection.getResponseCode();
				// Only 200 counts as success; any other code, even another 2xx, ends in the catch
				// with null.
				if (resultCode != HttpURLConnection.HTTP_OK) {
					throw new IOException(connection.getResponseMessage());
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies 8 KB at a time until read gives -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				return out.toString("UTF-8");
			} catch (IOException e) {
				// Every failure, from a malformed URL to a non-200 answer, is logged with the URL
				// and gives null.
				Log.i("NewHttpRequester", "IOError : " + uri[0]);
				e.printStackTrace();
				return null;
			} finally {
				// Runs on success and failure alike; connection stays null if the URL could not be
				// opened.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
}
