package com.huawei.hadoop.om.extern.monitor;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the util class which used to parse String collected from metrics
 * hadoop,support unified serialization values which collected from all
 * informations
 * 
 */
public class JsonUtil {
	private static final Logger LOG = LoggerFactory.getLogger(JsonUtil.class);


	
	private static final String  SCHEME  = "https";
	
	private static final int HTTPS_DEFALUT_PORT = 443;
	
	/**
	 * get json for collected by metrics,and serialized.
	 * 
	 * @param obj
	 *            the object which contanins collected informations
	 * @return the json which parsed from
	 */
	public static String toAlikeJson(Object obj)
	{
		Gson gson = new Gson();
		try
		{
			String json = gson.toJson(obj);
			
			if (null == json)
			{
				return "";
			}
			// Every brace, comma and colon is swapped, including those inside string values, so
			// the result no longer parses as JSON. Example: {"a":1,"b":2} becomes ("a"*1;"b"*2). A
			// null result or any serialization error gives "".
			json = json.replace('{', '(').replace('}', ')').replace(',', ';')
					.replace(':', '*');
			return json;
		}
		catch (Exception e)
		{
			return "";
		}

	}

	/**
	 * get rest string,content is fetch from metrics
	 * 
	 * @param url
	 *            the rest url
	 * @return the content will be parsed.
	 */
	private static String getRestResponse(URL url) {
		if (null == url) {
			LOG.error("Get rest msg error. null == url");
			// "" is the failure marker for callers. An empty body also yields "", since only read
			// lines get a "\n" appended.
			return "";
		}

		HttpURLConnection con = null;
		InputStream in = null;
		BufferedReader br = null;

		try {
			con = (HttpURLConnection) url.openConnection();
			in = con.getInputStream();
			// The body is decoded as UTF-8 whatever charset the server declares.
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer rspBuffer = new StringBuffer();
			String strLine;
			while ((strLine = br.readLine()) != null) {
				rspBuffer.append(strLine).append("\n");
			}
			return rspBuffer.toString();
		} catch (IOException e) {
			LOG.error("Get rest msg error. connect Failed, url: "
					+ url.toString(), e);
			return "";
		} finally {
			try {
				// The reader is closed before its underlying stream; closing a stream twice is
				// harmless here. The connection is disconnected last.
				if (null != br) {
					br.close();
					br = null;
				}
			} catch (IOException e) {
				LOG.error("closed Failed, url: " + url.toString(), e);
			}

			try {
				if (null != in) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				LOG.error("closed Failed, url: " + url.toString(), e);
			}

			if (null != con) {
				con.disconnect();
			}
		}
	}

	/**
	 * get json values for json array from hadoop projects,as NameNode.
	 *
	 * @param keys content will be parsed
	 * @param url the url you will use for fetching json
	 * @return the content which contains the values want to be collected
	 */
	private static Map<String, Map<String, String>> getJsonValues(Map<String, List<String>> keys, URL url) {
		String responseMsg = getRestResponse(url);
		if ("".equals(responseMsg)) {
			return null;
		}

		try {
			// Expects a top-level object with a "beans" array of objects, each carrying a "name".
			JSONObject jsonObject = new JSONObject(responseMsg);
			JSONArray beanArray = jsonObject.getJSONArray("beans");
			JSONObject object = null;

			Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();

			String strValue = null;
			String strName = null;
			List<String> subNameList = null;
			for (int i = 0; i < beanArray.length(); i++) {
				object = beanArray.getJSONObject(i);
				strName = object.getString("name");

				subNameList = null;
				for (Map.Entry<String, List<String>> keyEntrys : keys.entrySet()) {
					// Prefix match. If several keys prefix the same name, the one iterated last
					// wins, and HashMap order is not defined.
					if (strName.startsWith(keyEntrys.getKey())) {
						subNameList = keyEntrys.getValue();
					}
				}

				if (null != subNameList) {
					for (String subName : subNameList) {
						// Values are grouped under the bean's full name, not under the matching
						// key.
						Map<String, String> subValues = values.get(strName);

						if (null == subValues) {
							subValues = new HashMap<String, String>();
							values.put(strName, subValues);
						}
						// A missing attribute throws JSONException, which makes the whole result
						// null, not just this bean.
						strValue = object.getString(subName);
						subValues.put(subName, strValue);
					}

				}
			}

			return values;
		} catch (JSONException e) {
			LOG.error("fail to parse joson," + "and content=" + responseMsg);
			return null;
		}

	}

	/**
	 * to get the value which defined by the key
	 * 
	 * @param keys the key will be used
	 * @param url the url you will use for fetching json
	 * @return
	 *          the value which you want fetch from restful url
	 */
	public static Map<String, Map<String, String>> getJsonValuesAbsolute(Map<String, List<String>> keys, URL url) {
		String responseMsg = getRestResponse(url);
		if ("".equals(responseMsg)) {
			return null;
		}
		// Same as getJsonValues, except that bean names must match a key exactly.
		return getJsonValue(responseMsg, keys);

	}

	/**
	 * to get value by defined by key from json array
	 *
	 * @param jsonData
	 *          the source content
	 * @param keys
	 *          key for the value want to get
	 * @return
	 *      value which defined by key(s)
	 */
	public static Map<String, Map<String, String>> getJsonValuesAbsolute(
			String jsonData, Map<String, List<String>> keys) {
		return getJsonValue(jsonData,keys);
	}

	/**
	 * to get value from json string.
	 *
	 * @param responseMsg the source content
	 * @param keys  the key which will be used to fetch the value
	 * @return the value wanted get,
	 */
	private static Map<String, Map<String, String>> getJsonValue(String responseMsg,
			Map<String, List<String>> keys) {
		try {
			JSONObject jsonObject = new JSONObject(responseMsg);
			JSONArray beanArray = jsonObject.getJSONArray("beans");
			JSONObject object = null;

			Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();

			String strValue = null;
			String strName = null;
			List<String> subNameList = null;
			for (int i = 0; i < beanArray.length(); i++) {
				object = beanArray.getJSONObject(i);
				strName = object.getString("name");

				subNameList = null;
				for (Map.Entry<String, List<String>> keyEntrys : keys.entrySet()) {
					// Exact match, unlike the prefix match in getJsonValues.
					if (strName.equals(keyEntrys.getKey())) {
						subNameList = keyEntrys.getValue();
					}
				}

				if (null != subNameList) {
					for (String subName : subNameList) {
						Map<String, String> subValues = values.get(strName);

						if (null == subValues) {
							subValues = new HashMap<String, String>();
							values.put(strName, subValues);
						}

						// getString stores numbers and other values in their string form.
						strValue = object.getString(subName);
						subValues.put(subName, strValue);
					}

				}
			}

			return values;
		} catch (JSONException e) {
			// The log line carries the whole response body.
			LOG.error("fail to parse joson," + "and content=" + responseMsg);
			return null;
		}
	}

	/**
	 * get json string which fetched from url value must be the format to
	 * serialization
	 *
	 * @param urlStr the targeted url
	 * @return json string fetched from the url or null if failed.
	 */
	public static String getJSON(String urlStr) {
		// Null covers a malformed URL, a failed fetch and an empty body alike.
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			LOG.info("Get metrics error. usr format is error", e);
			return null;
		}
		String responseMsg = getRestResponse(url);
		if ("".equals(responseMsg)) {
			return null;
		}
		return responseMsg;

	}

	/**
	 * get HTTPs json string
	 * 
	 * @param httpsUrlStr
	 *            url
	 * @return
	 *            the response string, or null if failed
	 */
	public static String getHttpsJSON(String httpsUrlStr) {
		if (StringUtils.isEmpty(httpsUrlStr)) {
			LOG.error("getHttpsJSON error. httpsUrlStr is empty");
			return null;
		}
		String responseMsg=getHttpsResponse(httpsUrlStr);

		if (null == responseMsg) {
			LOG.error("getHttpsResponse error. responseMsg is null");
			return null;
		} else if ("".equals(responseMsg)) {
			LOG.warn("getHttpsResponse responseMsg is empty");
			return responseMsg;
		} else {
			return responseMsg;
		}

	}
	
	/**
	 * to make client send messages to https service.
	 * 
	 * @param httpsConnector
	 *            the https url
	 * @return
	 *            string for the rest from https service.
	 */
	private static String getHttpsResponse(String httpsConnector) {
		if (StringUtils.isEmpty(httpsConnector)) {
			return null;
		}
		String rsp = null;
		// Used only to supply default parameters to the client built below.
		HttpClient client = new DefaultHttpClient();
		SSLContext ctx;

		try {
			ctx = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			LOG.error(
					"No Provider supports a TrustManagerFactorySpi implementation for the specified protocol.",
					e);
			return null;
		}

		LOG.debug("The ctx is " + ctx);
		try {
			// use HttpsX509TrustManager as the trust manager.
			X509TrustManager trustManager = new HttpsX509TrustManager();
			// Server certificates are judged by HttpsX509TrustManager.
			ctx.init(null, new TrustManager[] { trustManager }, null);
		} catch (KeyManagementException e) {
			LOG.error("This operation fails", e);
			return null;
		}
		LOG.debug("The trustManager init successfully.");
		// Host names are still checked against the certificate with browser-compatible rules.
		SSLSocketFactory ssf = new SSLSocketFactory(ctx,
				SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		SchemeRegistry registry = new SchemeRegistry();
		// Only "https" is registered, with 443 used when the URL gives no port. URLs of any other
		// scheme cannot be executed by this client.
		registry.register(new Scheme(SCHEME, HTTPS_DEFALUT_PORT, ssf));
		BasicClientConnectionManager mgr = new BasicClientConnectionManager(
				registry);
		HttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		// Initialize http request method
		HttpGet httpGet = null;
		httpGet = new HttpGet(httpsConnector);
		HttpResponse response = null;
		InputStream in = null;
		BufferedReader br = null;
		try {
			response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				LOG.error("The https request failed with status " + statusCode);
				return null;
			}
			in = response.getEntity().getContent();
			br = new BufferedReader(new InputStreamReader(in, UTF8_ENCODING));
			StringBuilder rspBuffer = new StringBuilder();
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// Lines end with the platform separator here, unlike the "\n" used by
				// getRestResponse.
				rspBuffer.append(strLine).append(
						System.getProperty("line.separator"));
			}
			rsp = rspBuffer.toString();
		} catch (ClientProtocolException e) {
			LOG.error("The specified client protocal is invalid", e);
			return null;
		} catch (IOException e) {
			LOG.error("The specified client protocal is invalid", e);
			return null;
		} finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(in);
			// The connection manager is shut down after every request, so no client or connection
			// is reused between calls.
			httpClient.getConnectionManager().shutdown();
		}
		return rsp;
	}
	
	/** UTF8 encoding*/
	private static final String UTF8_ENCODING = "UTF-8";
	
}
