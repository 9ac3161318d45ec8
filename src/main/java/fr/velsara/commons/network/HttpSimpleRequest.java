/*
 * Runs one HTTP GET or POST with form parameters on an AsyncTask and hands the answer to a
 * listener on the main thread as a string, JSONObject or JSONArray. A caller builds the request
 * with a constructor and chained addParam, setResponseType and setResponseIsCompressed calls, then
 * calls execute. RequestTask.doInBackground performs the request and keeps the status code.
 * onPostExecute optionally unpacks a Base64 gzip body, parses it according to responseType and
 * picks the callback. When a listener is set and the task isn't cancelled, each request ends in
 * exactly one listener call, falling back to onRequestResult with the raw text or null.
 */
package fr.velsara.commons.network;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import fr.velsara.commons.log.L;
import fr.velsara.commons.utils.SpeedTester;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSimpleRequest {

	public final static String GET = "GET";
	public final static String POST = "POST";
	
	/**
	 * Selects how onPostExecute parses the body and which callback receives it; any other value is
	 * delivered as a plain string.
	 */
	public final static int TYPE_STRING = 0;
	public final static int TYPE_JSON_OBJECT = 1;
	public final static int TYPE_JSON_ARRAY = 2;
	
	public interface HttpSimpleRequestListener {
		public void onRequestResult(int requestKey, int code, String result);
		public void onRequestJSONObjectResult(int requestKey, int code, JSONObject result);
		public void onRequestJSONArrayResult(int requestKey, int code, JSONArray result);
	}
	
	protected String method;
	protected String url;
	protected List<NameValuePair> params;

	protected HttpSimpleRequestListener listener;
	protected int requestKey;
	protected RequestTask requestTask = null;
	
	protected int responseType = TYPE_STRING;
	protected boolean responseIsCompressed = false;

	/**
	 * Starts with an empty list so that addParam works. The other constructor keeps the caller's
	 * list as given, so addParam then needs that list to be non-null and modifiable.
	 */
	public HttpSimpleRequest(int requestKey, String url, String method, HttpSimpleRequestListener listener) {
		this.requestKey = requestKey;
		this.url = url;
		this.method = method;
		this.listener = listener;
		this.params = new ArrayList<NameValuePair>();
	}
	
	public HttpSimpleRequest(int requestKey, String url, List<NameValuePair> params, String method, HttpSimpleRequestListener listener) {
		this.requestKey = requestKey;
		this.url = url;
		this.params = params;
		this.method = method;
		this.listener = listener;
	}
	
	public HttpSimpleRequest addParam(String key, String value){
		params.add(new BasicNameValuePair(key, value));
		return this;
	}

	public HttpSimpleRequest addParam(String key, int value){
		return addParam(key, String.valueOf(value));
	}

	public HttpSimpleRequest addParam(String key, boolean value){
		return addParam(key, String.valueOf(value));
	}

	public HttpSimpleRequest setResponseType(int type){
		this.responseType = type;
		return this;
	}

	public HttpSimpleRequest setResponseIsCompressed(boolean compressed){
		this.responseIsCompressed = compressed;
		return this;
	}
	
	/**
	 * Each call creates a new RequestTask, since an AsyncTask runs only once; cancel then reaches
	 * only the latest task.
	 */
	public HttpSimpleRequest execute(){
		requestTask = new RequestTask();
		requestTask.execute(new String[] { this.url });
		return this;
	}

	public void cancel() {
		if(requestTask != null){
			// true interrupts the running thread. A cancelled AsyncTask does not call
			// onPostExecute, so the listener receives no callback.
			requestTask.cancel(true);
		}
	}

	protected class RequestTask extends AsyncTask<String, Integer, String> {

		/**
		 * Written on the background thread and read in onPostExecute; it stays 0 when no response
		 * arrived.
		 */
		protected int resultCode = 0;
		
		@Override
		protected void onPreExecute() {
			Log.i("HttpSimpleRequest", "onPreExecute");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... uri) {
			Log.i("HttpSimpleRequest", "doInBackground start");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			HttpRequestBase requestBase = null;
			ByteArrayOutputStream out = null;
			
			try {
				// Any method other than POST, including null, is sent as GET.
				if(POST.equals(method)){
					requestBase = new HttpPost(uri[0]);

					if(params != null){
						((HttpPost)requestBase).setEntity(new UrlEncodedFormEntity(params) );
					}

				} else {
					if(params == null){
						requestBase = new HttpGet(uri[0]);

					} else {
						// Parameters are form-encoded as UTF-8 into a query string: a=1 and b="x
						// y" give url?a=1&b=x+y. An empty list leaves the URL ending in "?".
						requestBase = new HttpGet(uri[0] +"?"+ URLEncodedUtils.format(params, "utf-8"));

					}
				}

				response = httpclient.execute(requestBase);
				StatusLine statusLine = response.getStatusLine();
				resultCode = statusLine.getStatusCode();
				
				if(resultCode == HttpStatus.SC_OK){
					out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					// ByteArrayOutputStream.toString decodes the bytes with the platform default
					// charset.
					responseString = out.toString();
					CookieStore cookies = httpclient.getCookieStore();
					Log.i("Update", cookies.getCookies() + "");
				} else{
					//Closes the connection; a status such as 204 or 304 comes without a body.
					if(response.getEntity() != null) response.getEntity().getContent().close();
					// Throwing here sends non-200 answers into the IOException handler, so
					// responseString stays null while resultCode keeps the real status.
					throw new IOException(statusLine.getReasonPhrase());
				}
		 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				if(requestBase != null){
					Log.i("Main", "IOError : " + requestBase.getURI().toString());
				}
				e.printStackTrace();
			} finally {
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Log.i("HttpSimpleRequest", "doInBackground end");
			// null whenever the request failed or the status was not 200.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result == null){
				Log.i("HttpSimpleRequest", "result is null");
				// A failed request reaches the listener too: no answer, with the HTTP status (0 when no server answered).
				if(listener != null){ listener.onRequestResult(requestKey, resultCode, null); }
			} else {
				if(listener != null){
					if(responseIsCompressed){
						// Decompression runs here on the main thread, before any JSON parsing.
						result = decompressResult(result);
						SpeedTester.getInstance().step("decompressed");
					}
					L.main(result);
					
					// If parsing fails, the raw or decompressed text goes to onRequestResult
					// instead, so the listener still gets exactly one callback.
					if(responseType == TYPE_JSON_OBJECT){
						try {
							JSONObject jsonResult = new JSONObject(result);
							if(listener != null){ listener.onRequestJSONObjectResult(requestKey, resultCode, jsonResult); }
						} catch (JSONException e) {
							if(listener != null){ listener.onRequestResult(requestKey, resultCode, result); }
							e.printStackTrace();
						}
					} else if(responseType == TYPE_JSON_ARRAY){
						try {
							SpeedTester.getInstance().step("before parse");
							JSONArray jsonResult = new JSONArray(result);
							SpeedTester.getInstance().step("parsed");
							if(listener != null){ listener.onRequestJSONArrayResult(requestKey, resultCode, jsonResult); }
						} catch (JSONException e) {
							if(listener != null){ listener.onRequestResult(requestKey, resultCode, result); }
							e.printStackTrace();
						}
					} else {
						if(listener != null){ listener.onRequestResult(requestKey, resultCode, result); }
					}
				} else {
					Log.i("HttpSimpleRequest", "no listener provided...");
				}
			}
		}
	}

	/**
	 * Undoes Base64 and then gzip, reading the text as UTF-8 line by line; readLine strips line
	 * breaks, so they are lost. On IOException the original Base64 text is returned unchanged.
	 */
	private String decompressResult(String result) {
		try {
			byte[] data = Base64.decode(result, Base64.DEFAULT);
			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			GZIPInputStream gis = new GZIPInputStream( bis );
			BufferedReader br = new BufferedReader( new InputStreamReader( gis, "UTF-8" ));
			StringBuilder builder = new StringBuilder();
			String line;
			while (( line = br.readLine()) != null) {
			    builder.append( line );
			}
			br.close();
			gis.close();
			bis.close();
			result = builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
