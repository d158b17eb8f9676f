package com.draterio.apputils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * CloudClient performs get, put and binary get operations against the cloud.
 */
final class IFSCloudClient {

    private static final String TAG = IFSCloudClient.class.getSimpleName();

    private static final int GENERAL_TIMEOUT = 90000;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 5;
    private static final int MAX_TOTAL_CONNECTIONS = MAX_CONNECTIONS_PER_ROUTE * 2;
    private static final String USER_AGENT = "IFSAndroidClient/1.0";

    private static final int DO_POST = 1;
    private static final int DO_PUT = DO_POST + 1;
    private static final int DO_BINARY_GET = DO_PUT + 1;

    private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
    private static final String SEND_SESSION = "session:";
    private static final String SEND_AUTHENTICATE = "authenticate:";
    private static final String CLOUD_APP_ERROR = "X-IFSCloud-AppError";
    private static final String AUTHORIZATION_ERROR_HEADER = "X-IFSCloud-AuthorizationError";
    private static final String ERROR_SESSION_TIMEOUT = "ERROR_SESSION_TIMEOUT";
    private static final String CLOUD_ERROR_HEADER = "X-IFSCloud-CloudError";
    private static final String CLOUD_RESOURCE_ERROR_HEADER = "X-IFSCloud-ResourceError";
    private static final String ERROR_APP_RESOURCE_NOT_FOUND = "ERROR_APP_RESOURCE_NOT_FOUND";
    private static final String ERROR_APP_CONFIG_NOT_FOUND = "ERROR_APP_CONFIG_NOT_FOUND";
    private static final String ERROR_APP_NOT_FOUND = "ERROR_APP_NOT_FOUND";
    private static final String ERROR_APP_VERSION = "ERROR_APP_VERSION";
    private static final String LOCALE_HEADER = "X-IFSCloud-Locale";
    private static final String APP_HEADER = "X-IFSCloud-App";
    private static final String APP_PROTOCOL_HEADER = "X-IFSCloud-AppProtocol";
    private static final String APP_PROTOCOL_META_NAME = "IfsAppProtocolVersion";
    private static final String TYPE_RESOURCE = "Downlink.svc/resources/";
    private static final String TYPE_BINARY_RESOURCE = "Downlink.svc/binaryresource/";
    private static final String TYPE_JSON_RESOURCE= "Downlink.svc/resource/";

    /**
     * Accounts with manager version up to this value will be
     * required to use the compatibility mode with old account manager
     * that will not support invalidateAuthTokens and 
     * there is a need to explicit request authTokens in case a new account
     * was added with same auth credintials.
     */
    private static final int ACCOUNT_COMPATIBILITY_MODE_VERSION = 7;

    private static DefaultHttpClient sClient;

    private static String appProtocolVersion = null;

    private static int accountManagerVersion;

    private volatile static Context mContext;

    private static boolean mCompress = false;

    // Session ids keyed by the account's unique id.
    private static HashMap<String, String>  sessionTable = new HashMap<String, String>();
    private static Object mSessionLock = new Object();

    // application context lock
    private static Object mContextLock = new Object();
    /**
     * Holds the url parameters for the request. Setting the parameters should be done using
     * setURLParameter method. The mUrlParameters is set to null after every request.
     */
    private static ThreadLocal<ArrayList<URLParameter>> mUrlParameters = new ThreadLocal<ArrayList<URLParameter>>();


    /**
     * Create the client
     * @param context
     */
    IFSCloudClient(Context context) {
        Context appContext = null;
        synchronized (mContextLock) {
            mContext = context.getApplicationContext();
            appContext = mContext;
        }
        // The protocol version and account manager version are read once per process; later
        // instances keep the first values.
        if (appProtocolVersion == null) {
            try {
                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = (ai != null) ? ai.metaData : null;
                // The meta-data value is read as a float, so a version 2 is sent as "2.0"; an
                // absent key gives "", which suppresses the protocol header.
                appProtocolVersion = (bundle != null && bundle.containsKey(APP_PROTOCOL_META_NAME)) ? 
                        Float.toString(bundle.getFloat(APP_PROTOCOL_META_NAME)) : "";
            } catch (PackageManager.NameNotFoundException e1) {
                appProtocolVersion = "";
            }
            try {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(
                    AccountHelper.ACCOUNT_MANAGER, PackageManager.GET_META_DATA);
                // Without the account manager the version stays 0, which is at or below the
                // compatibility limit.
                accountManagerVersion = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                accountManagerVersion = 0;
            }
        }
    }
    /**
     * Checks the device's network connection status. Note that this does
     * not tell if the app can connect to a cloud. It only returns the
     * connected status for the active network interface.
     * @return usually true if the network is connected, otherwise false
     */
    boolean isOnline() {
        Context appContext = null;
        synchronized (mContextLock) {
            appContext = mContext;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (null != networkInfo) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /**
     * Put the given cloud record into the cloud
     * @param target
     * @param content
     * @param responseType the data type class that is received from the cloud. If this one is null
     * nothing is parsed
     * @return response object
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     */
    final Object put(String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {

        IFSAccount account;
        Context appContext = null;
        synchronized (mContextLock) {
            appContext = mContext;
        }
        account = AccountHelper.getCurrentAccount(appContext);
        return put(account, target, content, responseType);
    }

    /**
     * Put the given cloud record into the cloud
     * @param account The cloud account to use
     * @param target 
     * @param content
     * @param responseType the data type class that is received from the cloud. If this one is null
     * nothing is parsed
     * @return response object
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final Object put(IFSAccount account, String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {
        try {
            validatePutParams(target, content);
            // CloudRecord content goes to the resources path and any other content to the JSON
            // resource path, and createResultObject parses the two differently.
            String type = (content instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            target = createFinalTarget(account.getCloudAddress(), type, target);
            return getOrPutOrPostWithRetry(DO_PUT, target, content, responseType, account);
        } finally {
            // Parameters are cleared even on failure so they cannot leak into the next request on
            // this thread.
            clearURLParameters();
        }
    }

    /**
     * Do a binary get from the cloud.
     * @param target the target part of the url
     * @return
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final BinaryCloudResult binaryGet(String target) throws UnauthorizedException, OfflineException, CloudException {
        IFSAccount account;
        Context appContext = null;
        synchronized (mContextLock) {
            appContext = mContext;
        }
        account = AccountHelper.getCurrentAccount(appContext);
        return binaryGet(account, target);
    }

    /**
     * Do a binary get from the cloud.
     * @param account The cloud account to use
     * @param target the target part of the url
     * @return
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final BinaryCloudResult binaryGet(IFSAccount account, String target) throws UnauthorizedException, OfflineException, CloudException {
        try {
            target = createFinalTarget(account.getCloudAddress(), TYPE_BINARY_RESOURCE, target);
            return new BinaryCloudResult((HttpEntity)getOrPutOrPostWithRetry(DO_BINARY_GET, target, null, null, account));
        } finally {
            clearURLParameters();
        }
    }

    /**
     * Get a cloudrecord from the cloud
     * @param target the target part of the url e.g. records (without cloudrecord) but this can have
     * .. extra part of url like records$rawData .. basically everything after the resources/
     * @param content CloudRecord or JSON Resource
     * @param responseType the data type class that is recived from the cloud. If this one is null
     * nothing is parsed
     * @return response object
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final Object get(String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {

        IFSAccount account;
        Context appContext = null;
        synchronized (mContextLock) {
            appContext = mContext;
        }
        account = AccountHelper.getCurrentAccount(appContext);
        return get(account, target, content, responseType);
    }

    /**
     * Get a cloudrecord from the cloud
     * @param account The cloud account to use
     * @param target the target part of the url e.g. records (without cloudrecord) but this can have
     * .. extra part of url like records$rawData .. basically everything after the resources/
     * @param content
     * @param responseType the data type class that is recived from the cloud. If this one is null
     * nothing is parsed
     * @return response object
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final Object get(IFSAccount account, String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {
        try {
            validateGetParams(target, content);
            String type = (content instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            target = createFinalTarget(account.getCloudAddress(), type, target);
            // Gets must page: the final URL has to contain both pageSize and page parameters.
            validateTarget(target);
            return getOrPutOrPostWithRetry(DO_POST, target, content, responseType, account);
        } finally {
            clearURLParameters();
        }
    }

    /**
     * Check that can we authenticate with the given credentials
     * @param baseAddress the base address to check
     * @param token The authentication token
     * @throws OfflineException
     * @throws UnauthorizedException if we can't authenticate with the given credentials
     * @throws CloudException
     */
    final void checkCredentials(String baseAddress, String token) throws OfflineException, UnauthorizedException, CloudException {
        // This URL embeds its own query, so any thread URL parameters would add a second "?".
        String target = createFinalTarget(baseAddress, TYPE_JSON_RESOURCE, "Ifs.Cloud.BaseResources.AuthenticationDummy?pageSize=1&page=0");
        Object content = new Object();
        AuthenticationDummy ret[] = (AuthenticationDummy[])internalPutOrPost(DO_POST, target, content, AuthenticationDummy[].class, null, token);
        // A null or empty result, or any status other than "ok" in any letter case, counts as
        // rejected credentials.
        if (ret == null || ret.length <= 0 || !ret[0].Status.equalsIgnoreCase("ok")) {
            throw new UnauthorizedException("Unknown authentication error.");
        } 
    }

    /**
     * Get a cloudrecord from the cloud without authentication.
     * @param target the target part of the url e.g. records (without cloudrecord) but this can have
     * .. extra part of url like records$rawData .. basically everything after the resources/
     * @param content
     * @param responseType the data type class that is recived from the cloud. If this one is null
     * nothing is parsed
     * @return response object
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final Object getNoAuthentication(String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {

        IFSAccount account;
        Context appContext = null;
        synchronized (mContextLock) {
            appContext = mContext;
        }
        account = AccountHelper.getCurrentAccount(appContext);
        return getNoAuthentication(account, target, content, responseType);
    }

    final Object getNoAuthentication(IFSAccount account, String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {
        try {
            validateGetParams(target, content);
            String type = (content instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            target = createFinalTarget(account.getCloudAddress(), type, target);
            validateTarget(target);
            // A null account means no auth header and no session is stored.
            return getOrPutOrPostWithRetry(DO_POST, target, content, responseType, null);
        } finally {
            clearURLParameters();
        }
    }

    /**
     * Get a cloudrecord from the cloud without authentication.
     * @param baseAddress the base address  e.g. http://cloudaddress
     * @param target the target part of the url e.g. records (without cloudrecord) but this can have
     * .. extra part of url like records$rawData .. basically everything after the resources/
     * @param content
     * @param responseType the data type class that is recived from the cloud. If this one is null
     * nothing is parsed
     * @return response object
     * @throws UnauthorizedException if there is no authentication credentials found
     * or if the given credentials are not accepted.
     * @throws OfflineException if the device is not online
     * @throws CloudException if there is an error with the cloud response
     */
    final Object getNoAuthentication(String baseAddress, String target, Object content, Class<?> responseType) throws UnauthorizedException, OfflineException, CloudException {
        try {
            validateGetParams(target, content);
            String type = (content instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            target = createFinalTarget(baseAddress, type, target);
            validateTarget(target);
            return getOrPutOrPostWithRetry(DO_POST, target, content, responseType, null);
        } finally {
            clearURLParameters();
        }
    }

    /**
     * Set URL parameter to same thread that request is done. The parameters are cleared after
     * every get/put/binaryGet call
     * @param name
     * @param value
     */
    final void setURLParameter(String name, String value) {
        URLParameter param = new URLParameter(name, value);
        ArrayList<URLParameter> urlParams = mUrlParameters.get();
        // The list is created on first use per thread and removed by clearURLParameters.
        if (urlParams == null) {
            urlParams = new ArrayList<IFSCloudClient.URLParameter>();
            mUrlParameters.set(urlParams);
        }
        urlParams.add(param);
    }

    /**
     * Clear all URL parameters for the thread
     */
    final void clearURLParameters() {
        mUrlParameters.remove();
    }

    /**
     * Disable compression.
     */
    final void disableCompression() {
        // The flag is cleared before the rebuild so the new client is created without the gzip
        // request interceptor.
        mCompress = false;
        createClient(true);
    }

    /**
     * Check the validity of put parameters
     * @param target
     * @param content
     */
    private void validatePutParams(String target, Object content) {
        if (target == null || target.length() < 1) {
            throw new IllegalArgumentException("Invalid cloud target");
        }

        if (content == null) {
            throw new IllegalArgumentException("Null record is not allowed");
        }
    }

    /**
     * Check the validity of get parameters
     * @param target
     * @param content
     */
    private void validateGetParams(String target, Object content) {
        if (target == null || target.length() < 1) {
            throw new IllegalArgumentException("Invalid cloud target");
        }
    }

    private Object getOrPutOrPostWithRetry(int method, String target, Object content, Class<?> responseType, IFSAccount account) throws UnauthorizedException, OfflineException, CloudException {

        // do not do the request if there is no connection
        if (!isOnline()) {
            throw new OfflineException();
        }

        String authToken = null;
        Context appContext = null; 
        synchronized (mContextLock) {
            appContext = mContext;
        }
        if (account != null) {
            authToken = account.getAuthToken(true);
            if (authToken == null) {
                throw new UnauthorizedException(String.format(
                    appContext.getString(R.string.ifscloudclient_invalid_auth_token), 
                    account.getName()));
            }
        }

        // 1st attempt
        try {
            if (method == DO_BINARY_GET) {
                return internalBinaryGet(target, account, authToken);
            } else {
                return internalPutOrPost(method, target, content, responseType, account, authToken); 
            }
        } catch (SecuritySessionTimeoutException ste) {
            // Go through and try one more
        } catch (UnauthorizedException ae) {
            // A null account means an unauthenticated call, so there is no token to invalidate and
            // the exception is rethrown as is.
            if (account != null) {
                account.invalidateAuthToken(authToken);
                // Account manager versions up to ACCOUNT_COMPATIBILITY_MODE_VERSION, including 0
                // when it is not installed, get a fresh token request right after invalidation.
                if (accountManagerVersion <= ACCOUNT_COMPATIBILITY_MODE_VERSION) {
                    // compatibility mode with old account manager:
                    // request the auth token again after invalidating it.
                    account.getAuthToken(true);
                }
            }
            throw ae;
        }

        // 2nd attempt
        if (method == DO_BINARY_GET) {
            return internalBinaryGet(target, account, authToken);
        } else {
            return internalPutOrPost(method, target, content, responseType, account, authToken); 
        }
    }

    private HttpEntity internalBinaryGet(String target, IFSAccount account, String authToken) throws UnauthorizedException, OfflineException, CloudException {
        // create the client if it does not exist yet
        createClient(false);
        // tries starts at 1 and is raised on each IOException, so the second IOException makes it
        // 3 and gives up; protocol errors are not retried.
        int tries = 1; // this will allow 2 tries. We will retry to 2nd time only if there is any connection problem.
        while (true) {
            HttpGet request = new HttpGet(target);
            try {
                request.setHeader("Accept-Encoding", "gzip");
                request.setHeader("Connection", "Keep-Alive");
                if (mCompress) {
                    request.setHeader("Content-Encoding", "gzip");
                }

                addAuthHeaders(request, account, authToken);
                addLocaleHeader(request);

                // Checked again on each try, since the retry loop may run after the network has
                // dropped.
                if (!isOnline()) {
                    throw new OfflineException();
                }

                HttpResponse response = sClient.execute(request);

                response = checkStatus(target, response, null, false, account);
                return response.getEntity();
            } catch (ClientProtocolException e) {
                // fails fast
                Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + target, e);
                throw new CloudException(e);
            } catch (java.io.IOException e) {
                // connection or read error; only retry if the number of tries is not exceeded
                Log.e(TAG, "internalBinaryGet: IOException calling " + target, e);
                tries++;
                if (tries > 2) {
                    throw new CloudException(e);
                }
            } 
        }
    }

    private Object internalPutOrPost(int method, String target, Object content, Class<?> responseType, IFSAccount account, String authToken) throws UnauthorizedException, OfflineException, CloudException {
        // create the client if it does not exist yet
        createClient(false);
        // The same two-try rule as internalBinaryGet; the request and its entity are rebuilt on
        // each pass because an executed request is not reused.
        int tries = 1; // this will allow 2 tries. We will retry to 2nd time only if there is any connection problem.
        boolean doRepeat = true;
        Object ret = null;
        while (doRepeat) {
            HttpEntityEnclosingRequestBase request;
            if (method == DO_PUT) {
                request = new HttpPut(target);
            } else {
                request = new HttpPost(target);
            }
            // Cleared so a failed try cannot leave a previous result behind.
            ret = null; // clear 
            try {
                HttpEntity entity = new EntityTemplate(new CloudRecordProducer(content));
                request.setEntity(entity);
                request.setHeader("Accept-Encoding", "gzip");
                // Only CloudRecord content is labelled as JSON; other content is sent without a
                // Content-Type header.
                if (content instanceof CloudRecord) {
                    request.setHeader("Content-Type", "application/json");
                }
                request.setHeader("Connection", "Keep-Alive");
                if (mCompress) {
                    request.setHeader("Content-Encoding", "gzip");
                }

                addAuthHeaders(request, account, authToken);
                addLocaleHeader(request);

                if (!isOnline()) {
                    throw new OfflineException();
                }

                HttpResponse response = sClient.execute(request);

                // Any exception from checkStatus other than an IOException ends the loop at once,
                // so HTTP error statuses are never retried here.
                response = checkStatus(target, response, responseType, (content instanceof CloudRecord), account);
                ret = createResultObject(response, responseType, content instanceof CloudRecord);
                // all ok clear do repeat and exit.
                doRepeat = false;
            } catch (ClientProtocolException e) {
                // fails fast
                Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + target, e);
                throw new CloudException(e);
            } catch (java.io.IOException e) {
                // connection or read error; only retry if the number of tries is not exceeded
                Log.e(TAG, "internalPutOrPost: IOException calling " + target, e);
                tries++;
                if (tries > 2) {
                    throw new CloudException(e);
                }
            }
        }
        return ret;
    }

    private static String replaceDates(String jsonStringFromServer) {
        // The shared SimpleDateFormat is not thread safe, so every use holds its monitor.
        synchronized (simpleDateTimeFormat) {
            Pattern pattern = Pattern.compile("Date\\([0-9]+\\)");
            Matcher matcher = pattern.matcher(jsonStringFromServer);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String dateStr = matcher.group();
                // "Date(1000)" becomes the short local date-time for 1000 ms after the epoch,
                // followed by a space and "1000".
                dateStr = dateStr.substring(dateStr.indexOf('(')+1,dateStr.indexOf(')'));
                matcher.appendReplacement(buffer, simpleDateTimeFormat.format(new Date(Long.parseLong(dateStr))) + " " + dateStr);
            }

            matcher.appendTail(buffer);
            return buffer.toString();
        }
    }

    /**
     * Declared after replaceDates but initialised at class load, before any call can reach it.
     */
    private static final SimpleDateFormat simpleDateTimeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );

    private Object createResultObject(HttpResponse response, Class<?> resultClass, boolean isRecord) throws IOException {
        HttpEntity responseEntity = response.getEntity();

        // get content from output stream and close the stream
        InputStream responseStream = responseEntity.getContent();
        try {
            Gson gson = createJsonParser(false);

            try {
                // for cloud record only: the response is a JSON string that holds the result
                if(isRecord) {
                    // For records the body is a JSON string that itself holds JSON, so it is
                    // parsed twice; with no result class the inner string is returned unparsed.
                    String jsonStringFromServer = gson.fromJson(new InputStreamReader(responseStream), String.class);
                    if (resultClass != null) {
                        return gson.fromJson(jsonStringFromServer, resultClass);
                    }

                    return jsonStringFromServer;

                } else {
                    // With a null resultClass Gson has no target type, so callers that pass no
                    // response type need the record path.
                    return gson.fromJson(new InputStreamReader(responseStream), resultClass);

                }
            } catch (JsonSyntaxException jse) {
                // Gson throws JsonSyntaxException in case of IOExceptions. add a workaround to send
                // the IOException forward to be understood as connection problems
                Throwable t = jse.getCause();
                // Gson wraps stream failures in JsonSyntaxException; unwrapping them lets the
                // caller's IOException handler retry them as connection errors.
                if (t != null && t instanceof IOException) {
                    throw (IOException)t;
                } else {
                    throw jse;
                }
            }
        } finally {
            // always call in finally
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    private String createFinalTarget(String baseAddress, String type, String target) {
        StringBuilder sb = new StringBuilder(baseAddress);
        if (!baseAddress.endsWith("/")) {
            sb.append("/");
        }

        // remove "/" from the start of the target
        while (target.startsWith("/")) {
            target = target.substring(1);
        }

        sb.append(type);
        sb.append(target);
        // append url paramaters if there is any for the current thread
        ArrayList<URLParameter> params = mUrlParameters.get();
        // Parameters come from the calling thread only; a target that already has "?" would get a
        // second one.
        if (params != null) {
            sb.append("?");
            int count = params.size();
            for (int i = 0; i < count; i++) {
                URLParameter param = params.get(i);
                if (i > 0) {
                    sb.append("&");
                }
                sb.append(urlEncode(param.name));
                sb.append("=");
                sb.append(urlEncode(param.value));
            }
        }

        return sb.toString();
    }

    private String urlEncode(String text) {
        String ret = text;

        try {
            ret = URLEncoder.encode(ret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should never happen
            Log.wtf(TAG, "Invalid character set", e);
        }
        return ret;
    }

    /**
     * Check that the target that is about to be used is valid 
     * @param target
     */
    private void validateTarget(String target) {
        // This is a plain substring check, so "pageSize=" also satisfies the "page=" check below
        // only if "page=" appears separately; "pageSize=1&page=0" passes both.
        if (target.indexOf("pageSize=") < 0) {
            throw new IllegalStateException("URL parameter pageSize is mandatory.");
        }

        if (target.indexOf("page=") < 0) {
            throw new IllegalStateException("URL parameter page is mandatory.");
        }
    }

    private void addAuthHeaders(HttpRequest request, IFSAccount account, String accessToken) {

        synchronized (mSessionLock) {
            // add authentication header before making request to server
            if (account != null && sessionTable.containsKey(account.getUniqueId())) {
                request.addHeader(AUTH_HEADER, SEND_SESSION + sessionTable.get(account.getUniqueId()));
            } else if (accessToken != null) {
                request.addHeader(AUTH_HEADER, SEND_AUTHENTICATE + accessToken);
            }
        }

        Context appContext = null; 
        synchronized (mContextLock) {
            appContext = mContext;
        }
        if (appContext instanceof ICloudClientApplication) {
            ICloudClientApplication theApp = (ICloudClientApplication) appContext;
            // Fields are joined with "^", for example "Name^id^Android^os^1.0".
            request.addHeader(APP_HEADER, theApp.getAppName()+"^"+
                    theApp.getAppID()+"^Android^"+
                    theApp.getOsVersion()+"^"+
                    theApp.getAppVersion());
            if(appProtocolVersion != null && appProtocolVersion.length() > 0) {
                request.addHeader(APP_PROTOCOL_HEADER, appProtocolVersion);
            }
        }
    }

    /**
     * Add locale header 
     * @param request
     */
    private void addLocaleHeader(HttpRequest request) {
        Context appContext = null; 
        synchronized (mContextLock) {
            appContext = mContext;
        }
        Locale loc = Locale.getDefault();
        StringBuilder locale = new StringBuilder();
        if(appContext instanceof ICloudClientApplication) {
            ICloudClientApplication theApp = (ICloudClientApplication) appContext;
            locale.append(theApp.getCommsLanguageCode());
        } else {
            locale.append(loc.getLanguage());
        }

        String country = loc.getCountry();
        if(!TextUtils.isEmpty(country)) {
            locale.append("-");
            locale.append(country);
        }
        request.setHeader(LOCALE_HEADER, locale.toString());
    }

    /**
     * Check status from the server
     * @param target 
     * @param response
     * @param responseType
     * @param isRecord if it is true the recieved response is a cloud record
     * @param account 
     * @return the possible modified response
     * @throws UnauthorizedException
     * @throws CloudException
     */
    private HttpResponse checkStatus(String target, HttpResponse response, Class<?> responseType, boolean isRecord, IFSAccount account) throws UnauthorizedException, CloudException {

        // get status line
        StatusLine statusLine = response.getStatusLine();

        switch (statusLine.getStatusCode()) {

            // Good response
            case HttpStatus.SC_OK:

                // The session id is stored only for authenticated calls; it replaces the token in
                // addAuthHeaders on later requests for the same account.
                if (response.containsHeader(AUTH_HEADER) && account != null) {
                    synchronized (mSessionLock) {
                        // store the session id from the auth header for the next request
                        Header responseAuthHeader = response.getFirstHeader(AUTH_HEADER);
                        String sessionID = responseAuthHeader.getValue();
                        // The header may arrive as "session:<id>" or as a bare id; text after the
                        // last "session:" is kept, so "session:abc" is stored as "abc".
                        if(sessionID.contains(SEND_SESSION)){
                            sessionID = sessionID.substring(sessionID.lastIndexOf(SEND_SESSION)+SEND_SESSION.length());
                        }
                        sessionTable.put(account.getUniqueId(), sessionID);
                    }
                }
                // The entity is left unread so the caller can consume it, as binaryGet does with
                // its HttpEntity.
                return response;

            case HttpStatus.SC_UNAUTHORIZED:
            {
                // Every non-200 status removes the account's session, so the next request
                // authenticates with the token again.
                synchronized (mSessionLock) {
                    if (account != null) {
                        sessionTable.remove(account.getUniqueId()); // in any case session must be invalidated
                    }
                }
                if (response.containsHeader(AUTHORIZATION_ERROR_HEADER)) {
                    Header errorMessage = response.getFirstHeader(AUTHORIZATION_ERROR_HEADER);
                    String message = errorMessage.getValue();
                    // Only a message of the form "ERROR_SESSION_TIMEOUT:<detail>" counts as a
                    // timeout; this exception is what lets getOrPutOrPostWithRetry try once more
                    // instead of invalidating the auth token.
                    if (!TextUtils.isEmpty(message)) {
                        String errorParts[] = message.split(":");
                        if (errorParts.length >= 2 && ERROR_SESSION_TIMEOUT.equals(errorParts[0])) {
                            throw new SecuritySessionTimeoutException();
                        }
                    }
                }
                // The body is read only to consume it; its text is not used in the exception
                // message.
                StringBuilder content = null;
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    content = new StringBuilder();
                    String s = null;
                    while ((s = br.readLine()) != null) {
                        content.append(s);
                        content.append("\n");
                    }
                } catch (IOException e) {
                    throw new CloudException("Unexpected cloud response.");
                }

                //The user has entered an invalid username and/or password
                String message = "Invalid Credentials : You have entered an invalid username and/ " +
                        "or password, or you do not have authorization to perform the requested action. " +
                "Hint : Passwords are case sensitive.";

                throw new UnauthorizedException(message);
            }

                // no cloud resource
            case HttpStatus.SC_NOT_FOUND:
                synchronized (mSessionLock) {
                    if (account != null) {
                        sessionTable.remove(account.getUniqueId()); // in any case session must be invalidated
                    }
                }
                consumeContent(response);
                if (response.containsHeader(CLOUD_APP_ERROR)) {
                    Header errorMessage = response.getFirstHeader(CLOUD_APP_ERROR);
                    String message = errorMessage.getValue();
                    if (!TextUtils.isEmpty(message)) {
                        String errorParts[] = message.split(":");
                        // The header is split on ":" and only the first two parts are used, so
                        // "ERROR_APP_VERSION:a:b" yields detail "a".
                        if (errorParts.length >= 2) {
                            if (ERROR_APP_RESOURCE_NOT_FOUND.equals(errorParts[0])) {
                                throw new AppResourceNotFoundException(errorParts[1]);
                            } else if(ERROR_APP_CONFIG_NOT_FOUND.equals(errorParts[0])) {
                                throw new AppConfigException(errorParts[1]);
                            } else if(ERROR_APP_NOT_FOUND.equals(errorParts[0])) {
                                throw new AppNotFoundException(errorParts[1]);
                            } else if(ERROR_APP_VERSION.equals(errorParts[0])) {
                                throw new AppVersionException(errorParts[1]);
                            }
                        }
                    }
                }
                Context appContext = null; 
                synchronized (mContextLock) {
                    appContext = mContext;
                }
                // Any 404 without a recognised app error header is reported as a missing resource
                // for the full target URL.
                throw new AppResourceNotFoundException(appContext.getString(R.string.ifscloudclient_resource_not_found, target));

            default:
                synchronized (mSessionLock) {
                    if (account != null) {
                        sessionTable.remove(account.getUniqueId()); // in any case session must be invalidated
                    }
                }
                consumeContent(response);
                String cloudError = ""; // for add these as detailed message
                if (response.containsHeader(CLOUD_ERROR_HEADER)) {
                    Header errorMessage = response.getFirstHeader(CLOUD_ERROR_HEADER);
                    cloudError  = errorMessage.getValue();
                    Log.d(TAG, cloudError);
                } else if (response.containsHeader(CLOUD_RESOURCE_ERROR_HEADER)) {
                    Header errorMessage = response.getFirstHeader(CLOUD_RESOURCE_ERROR_HEADER);                   
                    cloudError  = errorMessage.getValue();
                    Log.d(TAG, cloudError);
                }

                // Example message for a 500 with a cloud error header "X": "Unexpected http status
                // code: 500\nX"; the cloud error header is used in preference to the resource
                // error header.
                throw new CloudException("Unexpected http status code: " + statusLine.getStatusCode() + (TextUtils.isEmpty(cloudError) ? "" : "\n" + cloudError));
        }
    }

    /**
     * Reads an error response's body to its end, which hands the connection back to the pool.
     */
    private static void consumeContent(HttpResponse response) {
        try {
            response.getEntity().consumeContent();
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Synchronised on the instance, not the class, so two client instances can still build sClient
     * at the same time.
     */
    private synchronized void createClient(boolean cleanOld) {
        // cleanOld forces a rebuild so a changed mCompress takes effect in the interceptors.
        if (sClient == null || cleanOld) {
            // Create and initialize HTTP parameters
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpProtocolParams.setUserAgent(params, USER_AGENT);            

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = GENERAL_TIMEOUT;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = GENERAL_TIMEOUT;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);
            // Set the timeout in milliseconds used when 
            // requesting a connection from the connection manager.
            ConnManagerParams.setTimeout(params, timeoutSocket);
            ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

            // Create and initialize scheme registry 
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", 
                    PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", 
                    SSLSocketFactory.getSocketFactory(), 443));

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            // create the client
            DefaultHttpClient client = new DefaultHttpClient(cm, params);

            // The request interceptor only adds Accept-Encoding when it is missing; both request
            // builders already set it.
            if (mCompress) {
                client.addRequestInterceptor(new GzipHttpRequestInterceptor());
            }

            // Responses are always checked for gzip regardless of mCompress, because requests
            // always ask for gzip.
            client.addResponseInterceptor(new GzipHttpResponseInterceptor());

            sClient = client;
        }
    }

    private static Gson createJsonParser(boolean isSend) {
        return GsonParser.createGsonParser(isSend);
    }

    private static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }

    private static final class GzipHttpResponseInterceptor implements HttpResponseInterceptor {
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            Header header = entity.getContentEncoding();
            if (header != null) {
                HeaderElement[] codecs = header.getElements();
                for (HeaderElement codec : codecs) {
                    // Only the first gzip coding found wraps the entity; other encodings are
                    // passed through unchanged.
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity())); 
                        return;
                    }
                }
            }
        }
    }

    private static final class GzipHttpRequestInterceptor implements HttpRequestInterceptor {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    /**
     * Content producer for cloud records
     */
    private final class CloudRecordProducer implements ContentProducer {

        Object record;

        public CloudRecordProducer(Object content) {
            // A null content still sends a JSON body, namely an empty object.
            if (content == null) {
                record = new Object();
            } else {
                record = content;
            }
        }

        public void writeTo(OutputStream outStream) throws IOException {
            Writer writer;
            // mCompress is read when the body is written, so it must match the Content-Encoding
            // header set when the request was built.
            if (mCompress) {
                GZIPOutputStream gzos = new GZIPOutputStream(outStream);
                writer = new OutputStreamWriter(gzos, "UTF-8");
            } else {
                writer = new OutputStreamWriter(outStream, "UTF-8");
            }

            // ask gson factory to create gson for us
            Gson mGson = createJsonParser(true);

            mGson.toJson(record, writer);
            // flush is needed because the writer buffers; with gzip the stream is not finished
            // here, so the gzip trailer may not be written.
            writer.flush();
        }
    }

    /**
     * Thrown when the cloud reports that the security session has timed out.
     */
    private static final class SecuritySessionTimeoutException extends UnauthorizedException {
        private static final long serialVersionUID = 2445957028817150991L;
    }

    /**
     * Holds an url paramater.
     */
    private static final class URLParameter {
        String name;
        String value;

        URLParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    @SuppressWarnings("unused")
    private static final class AuthenticationDummy extends CloudResource {
        String Status;
    }

}
