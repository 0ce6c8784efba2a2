/*
 * Performs one blocking HTTP GET or POST and returns the response body as text. makeServiceCall
 * sets connect and read timeouts, gets an HTTPS-capable client from getHttpsClient, sends the
 * request and reads the entity. A timeout yields the string "97", and the other caught failures
 * yield null. Every result is also stored in a static field that all instances share.
 */
package org.telmerel.verify.id.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ServiceHandler {
    /**
     * Static and shared by all instances. Each call clears it first, so a failure other than a
     * timeout returns null, never an earlier call's reply.
     */
    static String response = null;

    /**
     * Method selectors for makeServiceCall. CallWebService passes only POST.
     */
    public final static int GET = 1;
    public final static int POST = 2;

    public ServiceHandler() {

    }

    /**
     * With null params, a POST carries no body and a GET no query string.
     */
    public String makeServiceCall(String url, int method) {
        return this.makeServiceCall(url, method, null);
    }

    public String makeServiceCall(String url, int method,
                                  List<NameValuePair> params) {
        response = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Both limits are in milliseconds: ten seconds to connect, and ten seconds of silence
            // allowed while reading.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            // The plain client only supplies the timeout parameters and the connection manager.
            // getHttpsClient returns a new client built from them with https registered.
            final HttpClient client = getHttpsClient(new DefaultHttpClient(httpParameters));
            HttpResponse httpResponse = null;

            if (method == POST) {
                HttpPost httpPost = new HttpPost(url);
                if (params != null) {
                    // The pairs go form-encoded into the body, so a POST from CallWebService
                    // carries them both here and in its URL.
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                }
                httpResponse = client.execute(httpPost);

            } else if (method == GET) {
                if (params != null) {
                    // Example: pairs a=1 and b="x y" give "?a=1&b=x+y" appended to the URL.
                    String paramString = URLEncodedUtils.format(params, "utf-8");
                    url += "?" + paramString;
                }
                HttpGet httpGet = new HttpGet(url);
                httpResponse = client.execute(httpGet);
            }
            HttpEntity httpEntity  = httpResponse.getEntity();
            // Reads the whole body into one string.
            response = EntityUtils.toString(httpEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (SocketTimeoutException | ConnectTimeoutException e) {
            // timeout code expected by callers
            response = "97";
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Registers an ExSSLSocketFactory for https on port 443 in the given client's scheme registry.
     * It then wraps that client's connection manager and parameters in a new client, so timeouts
     * set on the input carry over. Any exception returns null.
     */
    public static HttpClient getHttpsClient(HttpClient client) {
        try{
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // platform default trust managers
            sslContext.init(null, null, null);
            SSLSocketFactory sslSocketFactory = new ExSSLSocketFactory(sslContext);
            // Sets the superclass's host name verifier, which works alongside the endpoint
            // identification that each socket gets in ExSSLSocketFactory.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", sslSocketFactory, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            return null;
        }
    }
}
