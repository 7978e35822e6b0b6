/*
 * Requests an ad for a zone, turns the server's JSON into WebServiceDO objects and reports
 * failures to a remote collector. AdRequest looks up the Play services advertising ID on a
 * background thread. Back on the UI thread it joins that ID with the zone and the DeviceInfo
 * fields into a query URL and starts webserviceConnect. webserviceConnect fetches the body and
 * hands the AdManageListener either a parsed result or an error URL. Exception paths in both
 * nested task classes post a printed stack trace through sendException, which builds a unique,
 * dated file name and POSTs the text; feebackURL pings a single URL and yields its status code.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outer fields feed parserThirdParty and its error reports. The nested tasks also create fresh
 * instances of this class just to reach sendException.
 */
public class AdManage {

    /**
     * Each field starts at "0", so the report path and the third-party header are still filled
     * when no setter has run.
     */
    private String zoneId = "0";
    private String adID = "0";
    private String p_Value = "0";

    /**
     * Sends a GET to the single URL passed to execute and yields its HTTP status code. It yields 0
     * when the URL is null or empty or when the request throws. zoneId and adID only label
     * exception reports, so set them before calling execute.
     */
    public static class feebackURL extends AsyncTask<String, Integer, Integer>{

        /**
         * Both default to "0" and change only through the setters below.
         */
        private  String zoneId = "0";
        private  String adID   = "0";


        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on the worker thread. The connection is opened, its status read and then closed,
         * and the response body is never read.
         */
        @Override
        protected Integer doInBackground(String... arg0) {
            HttpURLConnection conn =null;
            try {

                // Returns early with no connection opened; the finally block still runs, and its
                // null check covers this case.
                if(arg0[0]==null || arg0[0].length()<1){
                    return 0;
                }

                // new URL throws MalformedURLException for a string such as "abc". That class is
                // an IOException, so the failure lands in the first catch and is reported with
                // type "IOException".
                URL url = new URL(arg0[0]);
                conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                // A URL that contains the error endpoint path gets 1.5 s to connect and 1.5 s to
                // read. Any other URL gets 10 s to connect and keeps the default read timeout.
                if (arg0[0].contains("t.adnetwork.example/e")){
                    conn.setConnectTimeout(1500);
                    conn.setReadTimeout(1500);
                }else {
                    conn.setConnectTimeout(10000);
                }
                // Sends the platform's http.agent string, so the ping carries the device's usual
                // HTTP user agent.
                conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                conn.connect();

                // Any status comes back unchanged, not only 200; a 404, for example, makes the
                // task yield 404, not 0.
                int response = conn.getResponseCode();
                return response;
            } catch (IOException e) {

                // An empty id would leave an empty segment in the report path, so it becomes "0".
                // For example, adID "" gives ".../zone/IOException/0/...".
                if (zoneId.length()<1) {zoneId = "0";}
                if (adID.length()<1) {adID = "0";}
                // The stack trace is printed into memory so that its full text becomes the body of
                // the report.
                CharArrayWriter charArrayWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String exceptionString = charArrayWriter.toString();
                setSendException(zoneId,adID,exceptionString,"IOException");
                return 0;

            }catch (Exception e) {

                if (zoneId.length()<1) {zoneId = "0";}
                if (adID.length()<1) {adID = "0";}

                CharArrayWriter charArrayWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String exceptionString = charArrayWriter.toString();
                setSendException(zoneId,adID,exceptionString,"Exception");
                return 0;
            }
            finally {
                // Runs after each return above, so the connection is released on the success path,
                // on both failure paths and on the empty-URL path.
                if (conn!=null){
                    conn.disconnect();
                }
            }
        }

        /**
         * result is the status code from doInBackground, or 0 when the request never completed.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result!=200){
                int status = result;
                if (status>=400 && status<500){

                }else if (status>=500){

                }
            }
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setAdid(String adid) {
            this.adID = adid;
        }

        /**
         * sendException reads only its arguments, not the instance fields, so a fresh AdManage is
         * enough to post the report.
         */
        public void setSendException(String localZoneID, String localADID, String exceptionString,String type){
            AdManage adManage = new AdManage();
            adManage.sendException(localZoneID,localADID,exceptionString,type);
        }

    }

    //Ad Class
    public static class AdRequest extends AsyncTask<Void, Void, String>{

        /**
         * zoneId stays "0" until setZoneId runs, and onPostExecute replaces adID with the
         * looked-up ID. p_Value stays null until setValue_p runs, and String.format then prints it
         * as "null" in the third-party report header.
         */
        String zoneId = "0", adID = "0", p_Value;
        /**
         * May be null. Every callback below is guarded, so with no listener a result or an error
         * is simply dropped.
         */
        AdManageListener mAdManageListener;

        final String requestURLFail = "requestURLFail";
        final String jsonValueFali = "jsonValueFali";

        /**
         * Used both for the advertising-ID lookup and for every DeviceInfo read in
         * getConnParameter.
         */
        public Context context;

        /**
         * Static, so every AdRequest writes the same slot, and whichever request finishes last
         * leaves its body or sentinel here.
         */
        public static String jsonValue;


        /**
         * One instance serves one request: an AsyncTask can only be executed once, so a new ad
         * needs a new AdRequest.
         */
        public AdRequest(Context context) {
            super();
            this.context = context;
        }

        /**
         * Call before execute; the value is read in onPostExecute when the query URL is built.
         */
        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setValue_p(String value_p){
            this.p_Value = value_p;
        }

        /**
         * Receives the parsed ad, the third-party item and the error URLs.
         */
        public void setOnAdManageLoaded(AdManageListener mAdManageListener){
            this.mAdManageListener = mAdManageListener;
        }

        /**
         * Produces the advertising ID, or "0" when it cannot be read. For example, when Play
         * services is missing, the first catch leaves idInfo null, getId then throws
         * NullPointerException, and the result is "0".
         */
        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info idInfo = null;
            try {
                // This lookup blocks, which is why it runs here in doInBackground instead of on
                // the UI thread.
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                // Failure is only logged here; idInfo stays null and the next block turns that
                // into "0".
                e.printStackTrace();
            }

            String advertId = null;
            // The catch is what handles a null idInfo from a failed lookup above.
            try{
                advertId = idInfo.getId();
            } catch (NullPointerException e){
                e.printStackTrace();
                advertId = "0";
            }

            // Also maps a null ID to "0", so onPostExecute never receives null from this method.
            return advertId != null ? advertId : "0";
        }

        /**
         * Runs on the UI thread once the ID is known. It records the ID, builds the query and
         * starts the network fetch.
         */
        @Override
        protected void onPostExecute(String result) {
            /***取得id結果start***/
            adID = "";
            if (result != null && !"".equals(result)) {
                adID = result;
            }

            // Takes the raw result, not adID, so the "adid=" value matches what doInBackground
            // returned.
            String requestURLString = getConnParameter(context, result);
            if (!"".equals(requestURLString) && requestURLString.length() > 0) {
                //1:取得廣告 2:第三方追蹤(回覆字串不一樣,需進行分流)
                int type = 1;
                // Type 1 tells webserviceConnect to parse the body with parserAd. The fetch runs
                // in a second task, so this method returns before any network work happens.
                webserviceConnect(requestURLString, type);
            }

        }

        /***取得連接字串***/
        private String getConnParameter(Context context, String result) {

            // Receives the single formatted query string.
            StringBuilder urlSB = new StringBuilder();
            String adid;

            // Yields "adid=0" for null and "adid=<id>" otherwise. Because doInBackground falls
            // back to "0", a failed lookup also gives "adid=0".
            if (result == null) {
                adid = "0";
                adid = String.format("adid=%s", adid);
            } else {
                adid = String.format("adid=%s", result);
            }

            //取得本機資料
            DeviceInfo clientInfo = new DeviceInfo();
            // Each field comes from its own call of getConnectionPara. The values are inserted
            // exactly as returned, with no key or encoding added here, unlike adid.
            String lat = clientInfo.getConnectionPara(context).lat;
            String lng = clientInfo.getConnectionPara(context).lng;
            String net = clientInfo.getConnectionPara(context).net;
            String appID = clientInfo.getConnectionPara(context).appID;
            String osID = clientInfo.getConnectionPara(context).osID;
            String deviceID = clientInfo.getConnectionPara(context).deviceID;
            String ipsID = clientInfo.getConnectionPara(context).ipsID;
            String versionNum = clientInfo.getConnectionPara(context).versionNum;
            String deviceBrand = clientInfo.getConnectionPara(context).deviceBrand;
            String screenWidth = clientInfo.getConnectionPara(context).screenWidth;
            String screenHigh = clientInfo.getConnectionPara(context).screenHigh;
            String dpi = clientInfo.getConnectionPara(context).dpi;
            String osVer = clientInfo.getConnectionPara(context).osVer;


            /***get ad_Param start***/
            String stringAdParam = "https://ad.adnetwork.example/adserver/app.json?z=";

            // zoneId stays "0" if setZoneId was never called.
            String[] stringArrParam = new String[]{stringAdParam, zoneId, adid,
                    lat, lng, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand,
                    screenWidth, screenHigh, dpi, osVer};

            // The format holds 16 %s for the 16 array entries. The first two are joined with no
            // separator, so zoneId directly follows "?z=", and the other 14 are separated by '&'.
            // For example, zoneId "12" and adid "adid=abc" give "...app.json?z=12&adid=abc&"
            // followed by lat, lng and the rest.
            urlSB.append(String.format("%s%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
                    (Object[]) stringArrParam));

            /***get ad_Param end***/

            return urlSB.toString();
        }

        /**
         * Fetches requestURL on a new background task, and urlType picks the parser. Error URLs
         * for HTTP and exception failures reach the listener from the worker thread, while the
         * final success or failure callback comes later from onPostExecute on the UI thread.
         */
        public void webserviceConnect(final String requestURL, final int urlType) {
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... arg0) {
                    // Body lines are appended without separators, because readLine strips line
                    // ends. A body sent as "{\"a\":" and "1}" therefore becomes "{\"a\":1}".
                    StringBuilder result = new StringBuilder();
                    InputStream is = null;
                    HttpURLConnection conn = null;
                    // Marks how far the request got, and is reported as lineNum in the error URLs.
                    // It is 0 before the URL is parsed, 1 after, 2 after the connection opens, 3
                    // after the timeouts are set, 4 after connect and 5 after the status is read.
                    // A connect timeout, for example, reports lineNum=3.
                    int lineNum = 0;
                    // Stays -1 until a status code arrives, so an exception thrown before any
                    // response reports statusCode=-1.
                    int statusCode = -1;
                    try {
                        // An empty return makes onPostExecute take its failure branch and call
                        // getOnRequestErrorURL("").
                        if (arg0[0] == null || arg0[0].length() < 1) {
                            return "";
                        }

                        URL url = new URL(arg0[0]);
                        lineNum = 1;
                        conn = (HttpURLConnection) url.openConnection();
                        lineNum = 2;

                        conn.setDoInput(true);
                        // 3 s for connecting and 3 s for each read. A slower server ends in the
                        // SocketTimeoutException branch.
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        lineNum = 3;
                        conn.connect();
                        lineNum = 4;

                        int response = conn.getResponseCode();
                        statusCode = response;
                        lineNum = 5;
                        // Only a 200 reads the body. A 4xx or 5xx code builds an error URL, and
                        // any other code, such as 204 or 302, falls through with result still
                        // empty.
                        if (response == 200) {
                            is = conn.getInputStream();
                            // The stream is decoded with the platform default charset.
                            InputStreamReader isReader = new InputStreamReader(is);
                            BufferedReader bufferReader = new BufferedReader(isReader);
                            String inputLine = "";

                            while ((inputLine = bufferReader.readLine()) != null) {
                                result.append(inputLine);
                            }
                        } else if (response >= 400 && response < 500) {

                            String errorURL;
                            DeviceInfo deviceInfo = new DeviceInfo();
                            // The p value is fixed at "0" and errorType 4 marks a client error. A
                            // 404 gives ".../e?p=0&errorType=4&statusCode=404".
                            errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "4");
                            errorURL += "&statusCode=" + response;
                            // Called on the worker thread. result stays "", so onPostExecute later
                            // also calls getOnRequestErrorURL(""), and a 4xx or 5xx response
                            // yields two callbacks.
                            if (mAdManageListener != null) {
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                            }
                        } else if (response >= 500) {

                            String errorURL;
                            DeviceInfo deviceInfo = new DeviceInfo();
                            // The same URL shape as the 4xx case, with errorType 5 for server
                            // errors; a 503 gives "...errorType=5&statusCode=503".
                            errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "5");
                            errorURL += "&statusCode=" + response;
                            if (mAdManageListener != null) {
                                mAdManageListener.getOnRequestErrorURL(errorURL);
                            }
                        }
                    } catch (SSLHandshakeException e) {
                        // "error" means no body had been read and "error1" means part of it had,
                        // in which case the partial text is discarded. onPostExecute rejects both
                        // strings.
                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        String mismatch;
                        String errorURL;
                        String exception = "SSLHandshake";

                        // adID is "" when the ID lookup gave an empty result. The check keeps
                        // empty segments out of the report path.
                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;
                        // Posts the full stack trace to the collector with type "SSLHandshake".
                        setSendException(zoneId,adID,mismatch,exception);

                        // errorType 6 covers every caught exception, and the exception name is
                        // appended to tell them apart.
                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        // A handshake that fails inside connect() gives
                        // "...&statusCode=-1&catch=error&lineNum=3&exception=SSLHandshake".
                        // lineNum is still 3 because it only moves to 4 after connect returns.
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }

                        // Returns the sentinel, so onPostExecute takes its failure branch.
                        return result.toString();
                    } catch (IllegalStateException e) {
                        // Besides the report below, the stack trace also goes to the log here.
                        e.printStackTrace();
                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        String mismatch;
                        String errorURL;
                        // IllegalStateException has to be caught before RuntimeException, because
                        // Java rejects a catch for a subclass placed after one for its superclass.
                        String exception = "IllegalState";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;
                        setSendException(zoneId,adID,mismatch,exception);

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }

                        return result.toString();

                    } catch (SocketTimeoutException e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        // SocketTimeoutException is an IOException, so it must come before that
                        // catch. This branch, like the Protocol and Runtime branches, does not
                        // call setSendException, so only the listener learns of it.
                        String mismatch;
                        String errorURL;
                        String exception = "SocketTimeout";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;

                        // The report goes to the listener with exception=SocketTimeout, and no
                        // stack trace is posted to the collector.
                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        return result.toString();

                    }catch (SecurityException e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        // SecurityException is unchecked and a RuntimeException, so it comes
                        // before that broader catch. It is reported with type "Security".
                        String mismatch;
                        String errorURL;
                        String exception = "Security";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;
                        setSendException(zoneId,adID,mismatch,exception);

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        return result.toString();

                    }catch (ProtocolException e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        // ProtocolException is an IOException subclass, so it sits before the
                        // IOException catch. Only the listener is told.
                        String mismatch;
                        String errorURL;
                        String exception = "Protocol";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        return result.toString();
                    } catch (HttpRetryException e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        // HttpRetryException is also an IOException subclass. Unlike the timeout
                        // and protocol branches, it is posted to the collector with type
                        // "HttpRetry".
                        String mismatch;
                        String errorURL;
                        String exception = "HttpRetry";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;
                        setSendException(zoneId,adID,mismatch,exception);

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null) {
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        return result.toString();

                    }catch (RuntimeException e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        String mismatch;
                        String errorURL;
                        // Catches the unchecked errors that none of the specific branches above
                        // matched. Only the listener is told.
                        String exception = "Runtime";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        return result.toString();
                    }catch (IOException e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        String mismatch;
                        String errorURL;
                        // Catches the I/O failures not matched earlier, such as a malformed URL,
                        // and posts them with type "IO".
                        String exception = "IO";

                        if (zoneId.length() < 1) {
                            zoneId = "0";
                        }
                        if (adID.length() < 1) {
                            adID = "0";
                        }

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter = new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;
                        setSendException(zoneId, adID, mismatch, exception);

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null) {
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        // Returns "end" instead of the "error"/"error1" sentinel. onPostExecute
                        // rejects "end" too, so the caller sees the same failure branch.
                        return "end";

                    } catch (Exception e) {

                        if (result.length() == 0){
                            result.append("error");
                        }else {
                            result.setLength(0);
                            result.append("error1");
                        }
                        String mismatch;
                        String errorURL;
                        // The last resort, for checked exceptions that are not IOExceptions,
                        // reported with type "Exception".
                        String exception = "Exception";

                        if (zoneId.length()<1) {zoneId = "0";}
                        if (adID.length()<1) {adID = "0";}

                        CharArrayWriter charArrayWriter = new CharArrayWriter();
                        PrintWriter printWriter =  new PrintWriter(charArrayWriter);
                        e.printStackTrace(printWriter);
                        printWriter.close();
                        String exceptionString = charArrayWriter.toString();
                        mismatch = exceptionString;
                        setSendException(zoneId,adID,mismatch,exception);

                        errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "6");
                        errorURL += "&statusCode=" + statusCode + "&catch=" + result.toString() + "&lineNum=" + lineNum + "&exception=" + exception;
                        if (mAdManageListener != null){
                            mAdManageListener.getOnRequestErrorURL(errorURL);
                        }
                        return result.toString();

                    } finally {
                        // Runs after each of the returns above, so the connection is released on
                        // every path.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                    // Reached on the normal path: it returns the body for a 200, and "" for any
                    // other status.
                    return result.toString();
                }

                @Override
                protected void onPostExecute(String result) {

                    // The static slot is assigned before any check, so it holds failure sentinels
                    // as well as real bodies.
                    jsonValue = result;

                    // "", "error", "error1" and "end" all count as failure. A body that is exactly
                    // one of these strings would also take the failure branch.
                    if (!"".equals(jsonValue) && jsonValue.length()>0 && !"error".equals(jsonValue) && !"error1".equals(jsonValue) && !"end".equals(jsonValue)) {

                        // With no listener, a successful body is parsed by no one and is dropped.
                        if (mAdManageListener != null){
                            //1:取得廣告 2:第三方追蹤(回覆字串不一樣,需進行分流)
                            if (urlType == 1) {
                                // parserAd here resolves to AdRequest's own private static copy.
                                // It returns null when the body is not valid JSON, so getJsonObj
                                // can receive null together with adID.
                                mAdManageListener.getJsonObj(parserAd(jsonValue), adID);
                            }
                            else if (urlType == 2){
                                // Type 2 expects a body with "imp" and "click" arrays.
                                mAdManageListener.getThirdPartyJsonObj(parserThirdParty(jsonValue));
                            }
                        }


                    }else{
                        if (mAdManageListener != null){
                            // Failures arriving here carry an empty string, unlike the
                            // worker-thread callbacks, which carry an errorType URL.
                            mAdManageListener.getOnRequestErrorURL("");
                        }
                    }
                }
            }.execute(requestURL);

        }

        /***parser Ad Json***/
        private static WebServiceDO.ResultDO parserAd(String APIResult) {
            // Maps the same fields in the same way as the outer public parserAd, so when one copy
            // changes the other must change with it to keep the results equal.
            WebServiceDO.ResultDO resultDO = new WebServiceDO().new ResultDO();
            JSONObject mainJSONObj = null;

            try {
                // A body that is not a JSON object is only logged, mainJSONObj stays null, and the
                // method returns null.
                mainJSONObj = new JSONObject(APIResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mainJSONObj == null) {
                //jsonobject轉換失敗
                return null;
            }

            //String
            resultDO.result = mainJSONObj.optString("result");
            // optString yields "" for a missing key, so these fields are never null once the JSON
            // parses.
            resultDO.error_msg = mainJSONObj.optString("error_msg");
            resultDO.p = mainJSONObj.optString("p");

            //json
            JSONObject resultJSONObject = mainJSONObj.optJSONObject("item");
            // When "item" is missing or is not an object, resultDO.item stays null and only
            // result, error_msg and p are set.
            if (resultJSONObject != null) {
                //新增item into resultDO
                resultDO.item = new WebServiceDO().new ItemDO();
                resultDO.item.bannerUrlType = resultJSONObject.optString("bannerUrlType");
                resultDO.item.bannerUrl = resultJSONObject.optString("bannerUrl");
                resultDO.item.mediaType = resultJSONObject.optString("mediaType");
                resultDO.item.impTarck = resultJSONObject.optString("impTarck");
                resultDO.item.icon = resultJSONObject.optString("icon");
                resultDO.item.iconDisplay = resultJSONObject.optString("iconDisplay");
                resultDO.item.iconUrl = resultJSONObject.optString("iconUrl");
                //bannerType/sizeId
                resultDO.item.bannerType = resultJSONObject.optInt("bannerType");
                resultDO.item.bannerSize = resultJSONObject.optString("sizeId");

                //bannerType 4/5/6/9 需要參數[interstitial_ad]
                if (resultDO.item.bannerType == 4 || resultDO.item.bannerType == 5 || resultDO.item.bannerType == 6 || resultDO.item.bannerType == 9){
                    // For bannerType 4, 5, 6 and 9 a missing "zone" object reads as an empty one,
                    // so interstitial_ad is "".
                    JSONObject interstitialObject = objectOrEmpty(resultJSONObject, "zone");
                    // A value is read here for types 4, 5, 6 and 9 only, and for those types a
                    // missing "zone" object gives "".
                    resultDO.item.interstitial_ad = interstitialObject.optString("interstitial_ad");
                }

                //bannerType 6 需要參數[background/video/lBtnImg/rBtnImg/lBtnUrl/rBtnUrl/topUrl/vTrack]
                if (resultDO.item.bannerType == 6){
                    // Types 6, 9, 11, 12 and 15 read "bannerContent" as a JSON object. If it is
                    // missing or is a string, it reads as an empty one and its fields are "".
                    JSONObject splashAdObject = objectOrEmpty(resultJSONObject, "bannerContent");
                    // This check is separate from the 4/5/6/9 check above, so type 6, like type 9,
                    // also gets interstitial_ad set.
                    resultDO.item.bannerImage = splashAdObject.optString("background");
                    resultDO.item.videoUrl = splashAdObject.optString("video");
                    resultDO.item.leftImage = splashAdObject.optString("lBtnImg");
                    resultDO.item.rightImage = splashAdObject.optString("rBtnImg");
                    resultDO.item.leftUrl = splashAdObject.optString("lBtnUrl");
                    resultDO.item.rightUrl = splashAdObject.optString("rBtnUrl");
                    resultDO.item.topUrl = splashAdObject.optString("topUrl");
                    resultDO.item.vTrack = splashAdObject.optString("vTrack");

                    // For type 6 this replaces the bannerUrl read earlier with topUrl, which is ""
                    // when bannerContent has no topUrl.
                    resultDO.item.bannerUrl = resultDO.item.topUrl;
                }
                //bannerType 8 需要參數[bannerContent]
                else if (resultDO.item.bannerType == 8){
                    // Type 8 keeps bannerContent as text. optString turns an object value into its
                    // JSON text.
                    resultDO.item.bannerFBContent = resultJSONObject.optString("bannerContent");
                }
                //bannerType 9 需要參數[title/content/advertiser/button_text/image]
                else if (resultDO.item.bannerType == 9) {
                    JSONObject ownADObj = objectOrEmpty(resultJSONObject, "bannerContent");
                    resultDO.item.tilte = ownADObj.optString("title");
                    resultDO.item.body = ownADObj.optString("content");
                    resultDO.item.advertiser = ownADObj.optString("advertiser");
                    resultDO.item.buttonText = ownADObj.optString("button_text");
                    resultDO.item.imagURL = ownADObj.optString("image");
                }
                //bannerType 11/12 需要參數[video/image]
                else if (resultDO.item.bannerType == 11 || resultDO.item.bannerType == 12) {
                    JSONObject ownADObj = objectOrEmpty(resultJSONObject, "bannerContent");
                    resultDO.item.v_videoUrl = ownADObj.optString("video");
                    resultDO.item.v_imageUrl = ownADObj.optString("image");
                }
                //bannerType 15 需要參數[video/image/topUrl/bottomUrl/vTrack]
                else if (resultDO.item.bannerType == 15){
                    JSONObject fv_ownADObj = objectOrEmpty(resultJSONObject, "bannerContent");
                    resultDO.item.fv_videoUrl = fv_ownADObj.optString("video");
                    resultDO.item.fv_imageUrl = fv_ownADObj.optString("image");
                    resultDO.item.fv_topBtnUrl = fv_ownADObj.optString("topUrl");
                    resultDO.item.fv_bottomBtnUrl = fv_ownADObj.optString("bottomUrl");
                    resultDO.item.fv_vTrack = fv_ownADObj.optString("vTrack");
                }
                //其他類型: bannerContent
                else {
                    // Types 4 and 5 and any type without a branch land here, so bannerContent is
                    // read as a plain string into bannerImage. Type 4, for example, ends up with
                    // both interstitial_ad and bannerImage.
                    resultDO.item.bannerImage = resultJSONObject.optString("bannerContent");
                }
                //取得追蹤相關資訊
                resultDO.item.hasTrack = resultJSONObject.optString("hasTrack");
                resultDO.item.trackUrl = resultJSONObject.optString("trackUrl");
                resultDO.item.thirdPartyTrack = resultJSONObject.optString("thirdPartyTrack");
                resultDO.item.thirdPartyTrackUrl = resultJSONObject.optString("thirdPartyTrackUrl");
                resultDO.item.bluekaiValue = resultJSONObject.optString("bluekaiValue");
                resultDO.item.clickMarco = resultJSONObject.optString("clickMarco");
                //帶入預設值
                resultDO.item.hasAction = "0";
                // Reads the uppercase "P" key inside item, which is separate from the lowercase
                // "p" read from the top level.
                resultDO.item.p = resultJSONObject.optString("P");
            }


            return resultDO;
        }

        private WebServiceDO.thirdPartyItem parserThirdParty(String APIResult){
            // Filled from the "imp" and "click" arrays. When parsing fails it still comes back,
            // with whatever was set before the failure.
            WebServiceDO.thirdPartyItem itemBean = new WebServiceDO().new thirdPartyItem();
            // Reads AdRequest's p_Value, which is null unless setValue_p was called.
            String p_value = p_Value;
            String deviceBand = DeviceInfo.getDeviceName();
            if (deviceBand==null || deviceBand.length()<0){
                deviceBand = "No Data";
            }
            String sdkVersion = "3.8.1";
            String deviceVer = Build.VERSION.RELEASE;
            if (deviceVer==null || deviceVer.length()<0){
                deviceVer = "No Data";
            }
            // A header that is only used in the exception reports below, where it precedes the
            // stack trace. It names the ad ID, p, SDK string, device and OS.
            String textVal = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",adID,p_value,sdkVersion,deviceBand,deviceVer);
            try {

                JSONObject object = new JSONObject(APIResult);

                // getJSONArray throws when the key is missing or is not an array. For
                // {"imp":["u1"]}, imp is set to ["u1"], then "click" throws, and the item comes
                // back without click links.
                JSONArray impArr = object.getJSONArray("imp");
                ArrayList<String> impLinks = new ArrayList<>();
                for( int i = 0 ; i < impArr.length() ; i++){
                    impLinks.add(impArr.getString(i));
                }
                itemBean.setImp(impLinks);

                JSONArray clickArr = object.getJSONArray("click");
                ArrayList<String> clickLinks = new ArrayList<>();
                for( int i = 0 ; i < clickArr.length() ; i++){
                    clickLinks.add(clickArr.getString(i));
                }
                itemBean.setClick(clickLinks);

            } catch (JSONException e) {
                CharArrayWriter charArrayWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String exceptionString = charArrayWriter.toString();
                String message =String.format("%s\n%s",textVal,exceptionString);
                // A JSON failure is reported with type "JSONException", and any other exception
                // with "JSONException-01".
                setSendException(zoneId,adID,message,"JSONException");
            } catch (Exception e){
                CharArrayWriter charArrayWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charArrayWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String exceptionString = charArrayWriter.toString();
                String message =String.format("%s\n%s",textVal,exceptionString);
                setSendException(zoneId,adID,message,"JSONException-01");
            }

            // Returned whether or not parsing succeeded; failures show up only as missing lists.
            return itemBean;
        }

        /**
         * Mirrors feebackURL.setSendException, because sendException reads only its arguments.
         */
        private void setSendException(String localZoneID, String localADID, String exceptionString,String type){
            AdManage adManage = new AdManage();
            adManage.sendException(localZoneID,localADID,exceptionString,type);
        }

    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setAdid(String adid) {
        this.adID = adid;
    }

    /**
     * A null argument is ignored, so p_Value keeps its previous value, "0" by default.
     */
    public void setP_Value(String p_Value) {
        if (p_Value==null)return;
        this.p_Value = p_Value;
    }

    /***parser Ad Json***/
    public static WebServiceDO.ResultDO parserAd(String APIResult) {
        // The public entry point for parsing an ad body outside AdRequest. Its field mapping is
        // identical to AdRequest's private copy.
        WebServiceDO.ResultDO resultDO = new WebServiceDO().new ResultDO();
        JSONObject mainJSONObj = null;

        try {
            // Invalid JSON is only logged, and the null check below then returns null.
            mainJSONObj = new JSONObject(APIResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mainJSONObj == null) {
            //jsonobject轉換失敗
            return null;
        }

        //String
        resultDO.result = mainJSONObj.optString("result");
        resultDO.error_msg = mainJSONObj.optString("error_msg");
        resultDO.p = mainJSONObj.optString("p");

        //json
        JSONObject resultJSONObject = mainJSONObj.optJSONObject("item");
        // Without an "item" object, resultDO.item stays null, so callers get only result,
        // error_msg and p.
        if (resultJSONObject != null) {
            //新增item into resultDO
            resultDO.item = new WebServiceDO().new ItemDO();
            resultDO.item.bannerUrlType = resultJSONObject.optString("bannerUrlType");
            resultDO.item.bannerUrl = resultJSONObject.optString("bannerUrl");
            resultDO.item.mediaType = resultJSONObject.optString("mediaType");
            resultDO.item.impTarck = resultJSONObject.optString("impTarck");
            resultDO.item.icon = resultJSONObject.optString("icon");
            resultDO.item.iconDisplay = resultJSONObject.optString("iconDisplay");
            resultDO.item.iconUrl = resultJSONObject.optString("iconUrl");
            // A missing bannerType reads as 0 and falls through to the final else branch.
            resultDO.item.bannerType = resultJSONObject.optInt("bannerType");
            resultDO.item.bannerSize = resultJSONObject.optString("sizeId");

            //bannerType 4/5/6/9 需要參數[interstitial_ad]
            if (resultDO.item.bannerType == 4 || resultDO.item.bannerType == 5 || resultDO.item.bannerType == 6 || resultDO.item.bannerType == 9){
                // A missing or non-object "zone" reads as empty, so interstitial_ad becomes "".
                JSONObject interstitialObject = objectOrEmpty(resultJSONObject, "zone");
                resultDO.item.interstitial_ad = interstitialObject.optString("interstitial_ad");
            }

            //bannerType 6 需要參數[background/video/lBtnImg/rBtnImg/lBtnUrl/rBtnUrl/topUrl/vTrack]
            if (resultDO.item.bannerType == 6){
                JSONObject splashAdObject = objectOrEmpty(resultJSONObject, "bannerContent");
                resultDO.item.bannerImage = splashAdObject.optString("background");
                resultDO.item.videoUrl = splashAdObject.optString("video");
                resultDO.item.leftImage = splashAdObject.optString("lBtnImg");
                resultDO.item.rightImage = splashAdObject.optString("rBtnImg");
                resultDO.item.leftUrl = splashAdObject.optString("lBtnUrl");
                resultDO.item.rightUrl = splashAdObject.optString("rBtnUrl");
                resultDO.item.topUrl = splashAdObject.optString("topUrl");
                resultDO.item.vTrack = splashAdObject.optString("vTrack");

                // For type 6, the topUrl from bannerContent replaces the item-level bannerUrl.
                resultDO.item.bannerUrl = resultDO.item.topUrl;
            }
            //bannerType 8 需要參數[bannerContent]
            else if (resultDO.item.bannerType == 8){
                resultDO.item.bannerFBContent = resultJSONObject.optString("bannerContent");
            }
            //bannerType 9 需要參數[title/content/advertiser/button_text/image]
            else if (resultDO.item.bannerType == 9) {
                JSONObject ownADObj = objectOrEmpty(resultJSONObject, "bannerContent");
                resultDO.item.tilte = ownADObj.optString("title");
                resultDO.item.body = ownADObj.optString("content");
                resultDO.item.advertiser = ownADObj.optString("advertiser");
                resultDO.item.buttonText = ownADObj.optString("button_text");
                resultDO.item.imagURL = ownADObj.optString("image");
            }
            //bannerType 11/12 需要參數[video/image]
            else if (resultDO.item.bannerType == 11 || resultDO.item.bannerType == 12) {
                JSONObject ownADObj = objectOrEmpty(resultJSONObject, "bannerContent");
                resultDO.item.v_videoUrl = ownADObj.optString("video");
                resultDO.item.v_imageUrl = ownADObj.optString("image");
            }
            //bannerType 15 需要參數[video/image/topUrl/bottomUrl/vTrack]
            else if (resultDO.item.bannerType == 15){
                JSONObject fv_ownADObj = objectOrEmpty(resultJSONObject, "bannerContent");
                resultDO.item.fv_videoUrl = fv_ownADObj.optString("video");
                resultDO.item.fv_imageUrl = fv_ownADObj.optString("image");
                resultDO.item.fv_topBtnUrl = fv_ownADObj.optString("topUrl");
                resultDO.item.fv_bottomBtnUrl = fv_ownADObj.optString("bottomUrl");
                resultDO.item.fv_vTrack = fv_ownADObj.optString("vTrack");
            }
            //其他類型: bannerContent
            else {
                // Any type without its own branch, including 4 and 5, takes bannerContent as a
                // plain string.
                resultDO.item.bannerImage = resultJSONObject.optString("bannerContent");
            }
            //取得追蹤相關資訊
            resultDO.item.hasTrack = resultJSONObject.optString("hasTrack");
            resultDO.item.trackUrl = resultJSONObject.optString("trackUrl");
            resultDO.item.thirdPartyTrack = resultJSONObject.optString("thirdPartyTrack");
            resultDO.item.thirdPartyTrackUrl = resultJSONObject.optString("thirdPartyTrackUrl");
            resultDO.item.bluekaiValue = resultJSONObject.optString("bluekaiValue");
            resultDO.item.clickMarco = resultJSONObject.optString("clickMarco");
            //帶入預設值
            resultDO.item.hasAction = "0";
            // Item-level "P" is uppercase, unlike the top-level "p" read above.
            resultDO.item.p = resultJSONObject.optString("P");
        }


        return resultDO;
    }

    /**
     * Works like AdRequest's copy but uses this instance's fields, so p defaults to "0" here, and
     * it reports through sendException directly.
     */
    public WebServiceDO.thirdPartyItem parserThirdParty(String APIResult){
        WebServiceDO.thirdPartyItem itemBean = new WebServiceDO().new thirdPartyItem();
        String p_value = p_Value;
        String deviceBand = DeviceInfo.getDeviceName();
        if (deviceBand==null || deviceBand.length()<0){
            deviceBand = "No Data";
        }
        String sdkVersion = "3.8.1";
        String deviceVer = Build.VERSION.RELEASE;
        if (deviceVer==null || deviceVer.length()<0){
            deviceVer = "No Data";
        }
        // Used only as the header of an exception report; with default fields it begins
        // "ADID=0\nP=0\n".
        String textVal = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",adID,p_value,sdkVersion,deviceBand,deviceVer);
        try {

            JSONObject object = new JSONObject(APIResult);

            // A missing "imp" array throws before any list is set, so the returned item then has
            // neither list.
            JSONArray impArr = object.getJSONArray("imp");
            ArrayList<String> impLinks = new ArrayList<>();
            for( int i = 0 ; i < impArr.length() ; i++){
                impLinks.add(impArr.getString(i));
            }
            itemBean.setImp(impLinks);

            JSONArray clickArr = object.getJSONArray("click");
            ArrayList<String> clickLinks = new ArrayList<>();
            for( int i = 0 ; i < clickArr.length() ; i++){
                clickLinks.add(clickArr.getString(i));
            }
            itemBean.setClick(clickLinks);

        } catch (JSONException e) {
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charArrayWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            String exceptionString = charArrayWriter.toString();
            String message =String.format("%s\n%s",textVal,exceptionString);
            // The report is filed under this instance's zoneId and adID, "0" unless the setters
            // ran.
            sendException(zoneId,adID,message,"JSONException");
        } catch (Exception e){
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charArrayWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            String exceptionString = charArrayWriter.toString();
            String message =String.format("%s\n%s",textVal,exceptionString);
            sendException(zoneId,adID,message,"JSONException-01");
        }

        return itemBean;
    }

    /**
     * The named member as a JSON object. A missing member, or one of another type, reads as an
     * empty object, so its fields read as "".
     */
    private static JSONObject objectOrEmpty(JSONObject json, String name) {
        JSONObject member = json.optJSONObject(name);
        return member != null ? member : new JSONObject();
    }

    /**
     * Loads markup into a WebView as base64, so '#' and '%' in it reach the page unchanged.
     */
    static void loadHtml(WebView webView, String html) {
        // NO_WRAP keeps the encoded text on one line. The charset named in the MIME type matches
        // the UTF-8 bytes that were encoded.
        webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }

    /**
     * Returns true only for a large or extra-large screen whose density is one of the listed
     * values. A large screen at 120 dpi, or at any other unlisted density, returns false.
     */
    public static boolean isTabletDevice(Context activityContext) {
        // Screen size LARGE or bigger is a candidate for a tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3);

        // If large, checks the density against the known densities
        if (xlarge) {

            // Filled in place by getMetrics below.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);

            // Reads the metrics of the default display through the window service, so it needs a
            // Context that can supply that service.
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_280
                    || metrics.densityDpi == DisplayMetrics.DENSITY_400
                    || metrics.densityDpi == DisplayMetrics.DENSITY_560
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {

                // Yes, this is a tablet!
                return true;
            }
        }

        // No, this is not a tablet!
        return false;
    }

    /**
     * Posts exceptionString as a plain-text body to the collector on a new background task. The
     * file name puts the report under month, day, zone, type and ad ID.
     */
    public void sendException(String zoneId,String adID,String exceptionString,String type){
        String urlStr = "https://exception-collector.example/sdk_exception?bucket=cf-sdk-exception&filename=";
        String filename;
        // Both formats use the device's default locale and time zone.
        SimpleDateFormat folderPath = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat datePath = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        // "%2F" is an encoded '/', so the name reads month/day/zoneId/type/adID/seconds-uuid. Zone
        // "12", type "IO" and adID "0" give "<month>%2F<day>%2F12%2FIO%2F0%2F<seconds>-<uuid>".
        // The random UUID keeps two reports made in the same second from sharing a name.
        filename = String.format("%s%s%s%s%s%s%s%s%s%s%s",folderPath.format(today),"%2F",datePath.format(today),"%2F",zoneId,"%2F",type,"%2F",adID,"%2F",((Long)(System.currentTimeMillis()/1000)).toString()+"-"+UUID.randomUUID());
        urlStr = urlStr + filename;

        // params[0] is the target URL and params[1] is the body, in the order they are passed to
        // execute below.
        new AsyncTask<String,Void,Integer>(){
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Integer doInBackground(String... params) {
                HttpURLConnection mConnection = null;
                Integer responseCode = null;

                // Any failure is caught and ignored, so reporting an error cannot raise another
                // one; responseCode then stays null.
                try {
                    URL url = new URL(params[0]);
                    mConnection = (HttpURLConnection) url.openConnection();
                    // The declared charset matches the UTF-8 bytes written below.
                    mConnection.setRequestProperty("Content-Type","text/plain; charset=UTF-8");
                    mConnection.setRequestMethod("POST");
                    mConnection.setDoOutput(true);
                    OutputStream os = mConnection.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(os);
                    wr.write(params[1].getBytes("UTF-8"));
                    // Reading the status makes the request complete. The code is only returned and
                    // is not otherwise used.
                    responseCode = mConnection.getResponseCode();

                }catch (Exception e){

                } finally {
                    if (mConnection!=null){
                        mConnection.disconnect();
                    }
                }
                // The status code, or null when the request failed.
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer result) {

            }
        }.execute(urlStr,exceptionString);
    }

    /**
     * Hashes p_Value with SHA-256 and returns the first 36 hex digits of the digest.
     */
    public static String setCHTHashid36(String p_Value) {
        String CHTHashid = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // The input is encoded as UTF-8 before hashing, so the same text gives the same hash
            // on any device.
            digest.update(p_Value.getBytes("utf8"));
            // BigInteger with signum 1 treats the 32 digest bytes as positive. %064x pads to 64
            // hex digits, so digests with leading zero bytes keep their length.
            CHTHashid = String.format("%064x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps 36 of the 64 hex digits, which is 144 of the 256 bits.
        return CHTHashid.substring(0, 36);
    }


}
