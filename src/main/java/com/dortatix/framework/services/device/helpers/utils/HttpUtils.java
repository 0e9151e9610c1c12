package com.dortatix.framework.services.device.helpers.utils;

import android.os.AsyncTask;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUtils {

    /**
     * Default timeout of 15 seconds.
     */
    public static final int CONNECTION_TIMEOUT_MILIS = 15000;
    /**
     * Result codes of CheckMarketLink.
     */
    public static final short ERROR_TRACK_URL_OK = 0x1000; //4096
    public static final short ERROR_TRACK_URL_NO_CONNECTIVITY_ON_DEVICE = 0x1010;    //when no connectivity on device
    public static final short ERROR_TRACK_URL_PROCESSING_FAILED = 0x1030;    //processing that should occured failed (something is wrong in our client side)
    public static final short ERROR_TRACK_URL_GENERIC = 0x1040;  //error occured that client dosent know his reasons
    public static final short ERROR_TRACK_URL_NO_REFERRER_FOUND = 0x1020;    //when no referrer extracted from url

    /**
     * Tries a meta refresh tag first, then a script "location" assignment. Returns null if both
     * fail, including when the script lookup throws.
     */
    public static String GetLoactionFromContent(String contentStr) {
        String retStr = null;

        try {
            retStr = GetLocationFromMetaHead(contentStr);

            if (retStr == null) {
                retStr = GetLocationFromScriptTags(contentStr);
            }
        } catch (Exception e) {
            Logger.warn("Exception in get location from content");
        }

        return retStr;
    }

    /**
     * Returns null unless the page has a meta refresh. "http-equiv" is matched case-sensitively,
     * but "url=" is not.
     */
    public static String GetLocationFromMetaHead(String contentStr) {
        String retStr = null;

        //found in meta header

        if (contentStr.contains("http-equiv=\"refresh\"") && contentStr.toLowerCase().contains("url=")) {
            // The 4 skips "url=". For example, `content="0;url='x.html'">` becomes "'x.html'",
            // then "x.html" after the cuts and the quote stripping below.
            retStr = contentStr.substring(contentStr.toLowerCase().indexOf("url=") + 4);
            if (retStr.contains(">")) {
                retStr = retStr.substring(0, retStr.indexOf(">"));
            }
            if (retStr.contains("/>")) {
                retStr = retStr.substring(0, retStr.indexOf("/>"));
            }
            if (retStr.contains("'>")) {
                retStr = retStr.substring(0, retStr.indexOf("'>"));
            }

            retStr = retStr.replaceAll("[\"]", "").replaceAll("[']", "").trim();
        }

        return retStr;
    }

    /**
     * Throws when the content has no "location" or no "=" after it. GetLoactionFromContent catches
     * this.
     */
    public static String GetLocationFromScriptTags(String contentStr) {
        String retStr;
        String location;
        //found in javaScript somewhere in the page

        location = contentStr.substring(contentStr.indexOf("location"));
        retStr = location.substring(location.indexOf("="));

        int posFirst = retStr.toLowerCase().indexOf('\'');

        int tmp = retStr.toLowerCase().indexOf('\"');
        if (tmp != -1 && (posFirst == -1 || tmp < posFirst))  //we have here "
        {
            posFirst = tmp;
            retStr = retStr.substring(posFirst, retStr.lastIndexOf("\""));
        } else        //we have here '
        {
            retStr = retStr.substring(posFirst, retStr.lastIndexOf("'"));
        }
        if (retStr.contains(">")) {
            retStr = retStr.substring(0, retStr.indexOf(">"));
        }
        if (retStr.contains("/>")) {
            retStr = retStr.substring(0, retStr.indexOf("/>"));
        }
        if (retStr.contains("'>")) {

            retStr = retStr.substring(0, retStr.indexOf("'>"));
        }

        retStr = retStr.replaceAll("[\"]", "").replaceAll("[']", "").trim();
        return retStr;
    }

    /**
     * Returns OK and fills "referrer" and "package" for store links. It also returns OK when
     * parsing throws, or when "referrer" is present but "id" is not.
     */
    static public short CheckMarketLink(String mUrl, JSONObject jsonParamsReturningMarketLink) {
        try {

            if (mUrl != null && (mUrl.contains("market://") || mUrl.contains("://play.google.com"))) {

                //The application is recognized by it's referrer:

                if (mUrl.contains("referrer") && mUrl.contains("id")) {
                    // Decoding first lets an encoded referrer such as "referrer%3Dabc" be found.
                    String urllocal = URLDecoder.decode(mUrl, "UTF-8");

                    //android market link
                    //	market://details?id=<package>&referrer=<referrer>
                    //get referrer
                    String referrer = urllocal.substring(urllocal.indexOf("referrer=") + 9);
                    //get package
                    String bundleId = urllocal.substring(urllocal.indexOf("id=") + 3, urllocal.indexOf("&"));

                    jsonParamsReturningMarketLink.put("referrer", referrer);
                    jsonParamsReturningMarketLink.put("package", bundleId);
                    return ERROR_TRACK_URL_OK;
                } else if (!mUrl.contains("referrer")) {
                    //missing referrer in url
                    return ERROR_TRACK_URL_NO_REFERRER_FOUND;
                }
            } else {
                //no market link found
                return ERROR_TRACK_URL_PROCESSING_FAILED;
            }


        } catch (Exception e1) {
            return ERROR_TRACK_URL_OK;   //will fail without impact to user
        }

        return ERROR_TRACK_URL_OK;   //will fail without impact to user
    }

    /**
     * Decodes repeatedly until the string stops changing. For example, "%2541" becomes "%41", then
     * "A". On a malformed escape it returns the last good step.
     */
    public static String MCEdecoderUrl(String url) {
        String retStr = url;
        String lastretUrl = "";

        try {
            while (!retStr.equals(lastretUrl)) {
                lastretUrl = retStr;
                retStr = URLDecoder.decode(retStr, "UTF-8");
            }
        } catch (Exception e) {
            Logger.warn("Exception in decoding URL");
        }
        return retStr;
    }

    public static boolean CheckConnection() {

        return false;
    }
    public enum HttpRequestMethods {
        GET, POST,
        HEAD, OPTIONS, PUT,
        DELETE, TRACE;
    }

    /**
     * synchronized, so only one request runs at a time across all callers. Only a 200 response
     * with a JSON object body returns normally. Every other outcome throws.
     */
    public static synchronized JSONObject httpPostAndGetResponse(String locationUrl, int timeoutInMillis,
                                                                 HttpRequestMethods requestMethod, Map<String, String> requestProperties, String data) throws Exception {

        JSONObject jsonObject = null;
        HttpURLConnection urls = null;
        InputStream is = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        String contentStr = null;
        OutputStream outputStream = null;

        try {
            URL url = new URL(locationUrl);
            urls = (HttpURLConnection) url.openConnection();
            urls.setRequestMethod(requestMethod.name());

            for (String property : requestProperties.keySet()) {
                urls.setRequestProperty(property, requestProperties.get(property));
            }

            urls.setAllowUserInteraction(false);
            urls.setConnectTimeout(timeoutInMillis);
            urls.setReadTimeout(timeoutInMillis);
            urls.setDoInput(true);
            // The body is written only for POST, PUT and DELETE, so data must be non-null for those.
            urls.setUseCaches(false);
            if (requestMethod == HttpRequestMethods.POST || requestMethod == HttpRequestMethods.PUT
                    || requestMethod == HttpRequestMethods.DELETE) {
                urls.setDoOutput(true);
                urls.setRequestProperty("Content-length", data.getBytes().length + "");
                outputStream = urls.getOutputStream();
                outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            }

            urls.connect();

            if (urls.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = urls.getInputStream();
                inputStreamReader = new InputStreamReader(is);
                bufferedReader = new BufferedReader(inputStreamReader);
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are rejoined with "\n" because readLine strips the line endings.
                    sb.append(line + "\n");
                }

                try {
                    contentStr = sb.toString().trim();
                    JSONTokener tokener = new JSONTokener(contentStr);
                    jsonObject = new JSONObject(tokener);
                    return jsonObject;
                } catch (JSONException e) {
                    Logger.error("[HttpUtils] (httpPostJsonAndGetResponse) Cannot get access token " + e);
                }
            }

            // a non-OK response or an unparsable body ends in failure below
            urls.disconnect();

        } catch (Exception e) {
            Logger.warn("[HttpUtils] (httpPostJsonAndGetResponse) Exception: " + e);
            // Only the message is kept, not the original exception type.
            throw new Exception(e.getMessage());
        } finally {
            //close the input streams,

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.warn("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStream: " + e);
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Logger.warn("[HttpUtils] (httpPostJsonAndGetResponse) failed to close reader: " + e);
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    Logger.warn("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStreamReader: " + e);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Logger.warn("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStreamReader: " + e);
                }
            }

            //disconnect the connection and release the url.
            if (urls != null) {
                try {
                    urls.disconnect();
                } catch (Exception e) {
                    Logger.error("[HttpUtils] (httpPostJsonAndGetResponse) failed to close connection " + e);
                }
            }
        }

        // Reached after a non-200 status or an unparsable body.
        throw new Exception("Failed to complete Http request");
    }

    public static class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        public HttpAsyncTaskListener listener;
        public HttpRequestMethods requestMethod;
        public Map<String, String> requestProperties;
        public String data;
        public int timeout;
        public String url;

        public HttpAsyncTask(String url, int timeout, HttpRequestMethods requestMethod, Map<String, String> requestProperties, String data, HttpAsyncTaskListener listener) {

            this.url = url;
            this.timeout = timeout;
            this.requestMethod = requestMethod;
            this.requestProperties = requestProperties;
            this.data = data;
            this.listener = listener;
        }

        /**
         * Runs on the background thread, so both listener callbacks are called off the UI thread.
         */
        @Override
        public Void doInBackground(Void... args) {

            Promise p = new Promise();

            try {
                p.resolve(HttpUtils.httpPostAndGetResponse(url, timeout, requestMethod, requestProperties, data));

                if (listener != null) {
                    listener.onSuccess(p);
                }

            } catch (Exception e) {

                // On failure the Promise is resolved with null and is not passed to the listener.
                p.resolve(null);

                if (listener != null) {
                    listener.onFailure(e);
                }

                Logger.error("[HttpUtils] (doInBackground) Cannot get response " + e);
            }

            return null;
        }
    }

    public static void httpPostAndGetResponseAsync(String url, int timeout, HttpRequestMethods requestMethod, Map<String, String> requestProperties, String data, HttpAsyncTaskListener listener){

        HttpAsyncTask requestTask = new HttpAsyncTask(url, timeout, requestMethod, requestProperties, data, listener);
        requestTask.execute();
    }

    public interface HttpAsyncTaskListener {

        void onSuccess(Promise p);
        void onFailure(Exception e);
    }

    /**
     * Encodes the URL but restores ":", "/", "?", "&", "=" and "%", so the URL structure and
     * existing escapes survive. Spaces become "+". For example, "a b?x=%20" becomes "a+b?x=%20".
     */
    static public String partiallyEncode(String mUrl) {
        try {
            //encode url
            String urllocal = URLEncoder.encode(mUrl, "UTF-8");
            urllocal = urllocal.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%26", "&").replaceAll("%3D", "=").replaceAll("%25", "%");
            return urllocal;
        } catch (Exception e1) {
            //will fail without impact to user
            return mUrl;
        }
    }
}
