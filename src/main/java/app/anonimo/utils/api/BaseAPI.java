/*
 * Runs blocking HTTP GET and POST calls against a REST API and folds each outcome into a Response
 * holding one of four status strings plus the body text. The overloads of each query method fill
 * missing arguments with null and funnel into one full version. That version builds the URL, opens
 * a connection through the matching prepare method, adds Basic authentication and an optional
 * bearer token, and maps the status code. Subclasses pass the base URL on each call and read the
 * status strings to decide whether to retry.
 */
package app.anonimo.utils.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.util.Base64;

import app.anonimo.models.Response;
import app.anonimo.utils.BaseUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class BaseAPI {
    protected Context context;
    private String encodedAuthentication;

    /**
     * Status labels the query methods put into Response: connectionError for exceptions and
     * unmapped codes, noError for success, urlRedirect for HTTP 350 and pageBreak for HTTP 550.
     */
    public static String connectionError = "connectionError";
    public static String noError = "noError";
    public static String urlRedirect = "urlRedirect";
    public static String pageBreak = "pageBreak";

    public BaseAPI(Context context) {
        this.context = context;
        // Encodes the fixed credential pair once per instance. The trim drops the line break that
        // Base64.DEFAULT appends, which would otherwise end up inside the Authorization header.
        encodedAuthentication = Base64.encodeToString(
                "YOUR_API_USER:YOUR_API_PASSWORD".getBytes(),
                Base64.DEFAULT).trim();
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. With no
     * active network the info is null, so the result is false.
     */
    public boolean isOnline() {
        boolean connected = false;
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
        if (nwInfo != null && nwInfo.isConnectedOrConnecting()) {
            connected = true;
        }
        return connected;
    }

    protected Response sendGetQuery(String baseUrl, String method) {
        return sendGetQuery(baseUrl, method, null);
    }

    protected Response sendGetQuery(String baseUrl, String method, String token) {
        return sendGetQuery(baseUrl, method, token, null);
    }

    protected Response sendGetQuery(String baseUrl, String method,
                                    String token, ArrayList<String> attrList) {
        return sendGetQuery(baseUrl, method, token, attrList, null, null);
    }

    /**
     * Builds the path as method, then ?attr1&attr2 from attrList, then name[]=value pairs. For
     * example, method message/list, attrList [tag_type_id=5], arrayAttr [a, b] and name tags give
     * message/list?tag_type_id=5&tags[]=a&tags[]=b. Array values are added only when attrList is
     * non-empty.
     */
    protected Response sendGetQuery(String baseUrl, String method, String token, ArrayList<String> attrList, String[] arrayAttr, String arrayAttrName) {
        Response response = new Response();
        String queryString = method;
        if (attrList != null && !attrList.isEmpty()) {
            queryString += "?" + TextUtils.join("&", attrList);
            if (arrayAttr != null && arrayAttr.length > 0) {
                for (String attr : arrayAttr) {
                    queryString += "&" + arrayAttrName + "[]=" + attr;
                }
            }
        }
        HttpURLConnection conn = prepareGetConnection(baseUrl + queryString);
        // A null connection means the URL could not be built or opened. The Response then goes
        // back with no code set by this method.
        if (conn != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Basic " + encodedAuthentication);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            if (token != null) {
                // The token travels in a separate JWTAuthorization header, leaving the standard
                // Authorization header to the Basic credentials.
                conn.setRequestProperty("JWTAuthorization", "Bearer " + token);
            }
            try {
                // 200 gives noError with the body. 350 gives urlRedirect with the body, which
                // DataAPI reads as a new base URL. 550 gives pageBreak with the error-stream body.
                // Any other code gives connectionError with no data.
                if (conn.getResponseCode() == 200) {
                    response.setResponseData(
                            new BaseUtils(context).convertStreamToString(conn.getInputStream()));
                    response.setResponseCode(noError);
                } else if (conn.getResponseCode() == 350) {
                    response.setResponseData(
                            new BaseUtils(context).convertStreamToString(conn.getInputStream()));
                    response.setResponseCode(urlRedirect);
                } else if (conn.getResponseCode() == 550) {
                    response.setResponseData(
                            new BaseUtils(context).convertStreamToString(conn.getErrorStream()));
                    response.setResponseCode(pageBreak);
                } else {
                    response.setResponseCode(connectionError);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } catch (IOException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } catch (NetworkOnMainThreadException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } finally {
                // Runs on every path once a connection exists, so failed requests release it too.
                conn.disconnect();
            }
        }
        return response;
    }

    protected Response sendPostQuery(String baseUrl, String method) {
        return sendPostQuery(baseUrl, method, null);
    }

    protected Response sendPostQuery(String baseUrl, String method, String token) {
        return sendPostQuery(baseUrl, method, token, null);
    }

    protected Response sendPostQuery(String baseUrl, String method,
                                     String token, ArrayList<String> parameters) {
        Response response = new Response();
        String queryString = method;
        // Unlike the GET path, parameters never go into the URL; they are joined with & and
        // written as the request body.
        HttpURLConnection urlConnection = preparePostConnection(baseUrl + method);
        if (urlConnection != null) {
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedAuthentication);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            if (token != null) {
                urlConnection.setRequestProperty("JWTAuthorization", "Bearer " + token);
            }
            try {
                // Getting the output stream connects, after which request properties can no longer
                // be set, so all headers come first. It relies on the setDoOutput(true) call in
                // preparePostConnection.
                OutputStreamWriter outputStreamWriter =
                        new OutputStreamWriter(urlConnection.getOutputStream());
                // With one element, as each DataAPI caller passes, the body is that string
                // unchanged, such as a single JSON object. With none, an empty body is sent.
                if (parameters != null && !parameters.isEmpty()) {
                    queryString = TextUtils.join("&", parameters);
                    outputStreamWriter.write(queryString);
                }
                outputStreamWriter.flush();
                outputStreamWriter.close();
                // POST also treats 201 as success; the other codes map as in the GET version.
                if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 201) {
                    response.setResponseData(
                            new BaseUtils(context).convertStreamToString(urlConnection.getInputStream()));
                    response.setResponseCode(noError);
                } else if (urlConnection.getResponseCode() == 350) {
                    response.setResponseData(
                            new BaseUtils(context).convertStreamToString(urlConnection.getInputStream()));
                    response.setResponseCode(urlRedirect);
                } else if (urlConnection.getResponseCode() == 550) {
                    response.setResponseData(
                            new BaseUtils(context).convertStreamToString(urlConnection.getErrorStream()));
                    response.setResponseCode(pageBreak);
                } else {
                    response.setResponseCode(connectionError);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } catch (IOException e) {
                e.printStackTrace();
                response.setResponseCode(connectionError);
            } finally {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Returns null when the URL is malformed (MalformedURLException is an IOException) or the
     * connection cannot be opened. openConnection does not contact the server yet.
     */
    protected HttpURLConnection prepareGetConnection(String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            URL restURL = new URL(urlString);
            urlConnection = (HttpURLConnection) restURL.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urlConnection;
    }

    protected HttpURLConnection preparePostConnection(String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            URL restURL = new URL(urlString);
            urlConnection = (HttpURLConnection) restURL.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            // Needed before sendPostQuery can call getOutputStream, and makes the request carry a
            // body.
            urlConnection.setDoOutput(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urlConnection;
    }
}
