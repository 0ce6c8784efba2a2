/*
 * Builds the calls to a remote scanner web service and returns each reply as text. Each public
 * method fills a list of name/value pairs that starts with the fixed service key. It then appends
 * those pairs, URL-encoded, to the base address plus the remote method name, and posts through a
 * ServiceHandler, whose reply it returns unchanged. The assembled address is kept in a static
 * field that all instances share, and each method rebuilds it from scratch just before its single
 * call.
 */
package org.telmerel.verify.id.webservice;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class CallWebService {
    private static String NAMESPACE = "https://webservices.example/api/scanner/";
    /**
     * Overwritten by every request method, so it holds the address built by the most recent call.
     */
    private static String combinedNAMESPACE = "";
    private static String wskey = "YOUR_WS_KEY";
    ServiceHandler service = new ServiceHandler();

    /**
     * Sends mobile, device id, QR id and time to the remote updateLog method. A null value makes
     * URLEncoder.encode throw before any request goes out.
     */
    public String updateLog(String mobile, String imei, String qrID, String time) throws IOException, XmlPullParserException {
        String METHOD_NAME = "updateLog";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Every name after the first carries its own "&", so joining the pairs as "name=value", each
        // value URL-encoded, needs no separator.
        params.add(new BasicNameValuePair("wsKey", wskey));
        params.add(new BasicNameValuePair("&mobile", mobile));
        params.add(new BasicNameValuePair("&imei", imei));
        params.add(new BasicNameValuePair("&qrID", qrID));
        params.add(new BasicNameValuePair("&time", time));

        combinedNAMESPACE = NAMESPACE + METHOD_NAME + "?";
        // Example: with mobile "0812" the address becomes the base plus
        // "updateLog?wsKey=…&mobile=0812&imei=…". The same list is also passed to makeServiceCall,
        // which sends it as the POST form body.
        for(int i=0; i<params.size();i++)
            combinedNAMESPACE += params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");
        return service.makeServiceCall(combinedNAMESPACE, ServiceHandler.POST, params);
    }

    public String updateKeyCard(String mobile, String imei, String timeKey, String timeInvalid) throws IOException, XmlPullParserException {
        // The remote method here is "update", and the two time values travel as timeKey and
        // timeInvalid.
        String METHOD_NAME = "update";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("wsKey", wskey));
        params.add(new BasicNameValuePair("&mobile", mobile));
        params.add(new BasicNameValuePair("&imei", imei));
        params.add(new BasicNameValuePair("&timeKey", timeKey));
        params.add(new BasicNameValuePair("&timeInvalid", timeInvalid));

        combinedNAMESPACE = NAMESPACE + METHOD_NAME + "?";
        for(int i=0; i<params.size();i++)
            combinedNAMESPACE += params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");
        return service.makeServiceCall(combinedNAMESPACE, ServiceHandler.POST, params);
    }

    public String getRefugee(String qrID, String mobile, String imei) throws IOException, XmlPullParserException {
        String METHOD_NAME = "getRefugee";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // In this request the parameter names are spelled exactly "wskey" and "QRID".
        params.add(new BasicNameValuePair("wskey", wskey));
        params.add(new BasicNameValuePair("&QRID", qrID));
        params.add(new BasicNameValuePair("&mobile", mobile));
        params.add(new BasicNameValuePair("&imei", imei));

        combinedNAMESPACE = NAMESPACE + METHOD_NAME + "?";
        for(int i=0; i<params.size();i++)
            combinedNAMESPACE += params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");
        return service.makeServiceCall(combinedNAMESPACE, ServiceHandler.POST, params);
    }

    public String getCaption() throws IOException, XmlPullParserException {
        // Takes no caller input: only the service key is sent, to the get_doctype method.
        String METHOD_NAME = "get_doctype";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("wsKey", wskey));

        combinedNAMESPACE = NAMESPACE + METHOD_NAME + "?";
        for(int i=0; i<params.size();i++)
            combinedNAMESPACE += params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");
        return service.makeServiceCall(combinedNAMESPACE, ServiceHandler.POST, params);
    }
}
