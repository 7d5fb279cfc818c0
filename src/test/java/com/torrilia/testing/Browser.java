package com.torrilia.testing;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web engine's part for every WebView under Robolectric (registered for all tests in
 * robolectric.properties). loadUrl and postUrl fetch the page over HTTP (from the stand-in
 * HomeCast server), send and keep cookies through CookieManager, then report on the main looper
 * as a WebView does: onPageStarted, onProgressChanged(100), onPageFinished(final url), or
 * onReceivedError then onPageFinished when the fetch fails. A newer load or stopLoading drops the
 * report of the one before. WebView methods called off the main thread throw, as they do on a
 * device. No JavaScript runs: a test makes the page's bridge calls with {@link #call}, on a
 * background thread as the WebView's JavaBridge thread does (a Looper thread of its own per WebView).
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {
    @RealObject
    private WebView mWebView;
    private int miGeneration = 0;
    private String mszHtml = null;
    private int miStatus = 0;
    private HandlerThread mBridge = null;
    private final List<String> mScripts = Collections.synchronizedList(new ArrayList<>());

    public static Browser of(WebView view) {
        return Shadow.extract(view);
    }

    /** Body of the last page fetched, or null before any fetch or after a failed one. */
    public String getHtml() {
        return mszHtml;
    }

    /** HTTP status of the last page fetched, 0 when the fetch failed. */
    public int getStatus() {
        return miStatus;
    }

    /** Every script run through evaluateJavascript, oldest first. */
    public List<String> getScripts() {
        return mScripts;
    }

    @Implementation
    @Override
    protected void loadUrl(String szUrl, Map<String, String> headers) {
        checkThread();
        super.loadUrl(szUrl, headers);
        navigate(szUrl, null);
    }

    @Implementation
    protected void postUrl(String szUrl, byte[] postData) {
        checkThread();
        navigate(szUrl, postData);
    }

    @Implementation
    protected void stopLoading() {
        checkThread();
        miGeneration++;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String szScript, ValueCallback<String> callback) {
        checkThread();
        super.evaluateJavascript(szScript, callback);
        mScripts.add(szScript);
    }

    /**
     * Calls the method of the page's "AndroidObject" on a JavaBridge thread and waits for it.
     * An exception thrown there is thrown here.
     */
    public Object call(String szMethod, Object... args) {
        FutureTask<Object> task = callAsync("AndroidObject", szMethod, args);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a bridge call of the named interface object without waiting for it. */
    public FutureTask<Object> callAsync(String szObject, String szMethod, Object... args) {
        final Object target = getJavascriptInterface(szObject);
        if (target == null) {
            throw new IllegalStateException("no javascript interface " + szObject);
        }
        Method method = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(szMethod) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException(szObject + "." + szMethod + " is not exposed to pages");
        }
        final Method exposed = method;
        FutureTask<Object> task = new FutureTask<>(() -> exposed.invoke(target, args));
        if (mBridge == null) {
            // As on a device, the bridge thread has a Looper: a bridge method may build a Dialog.
            mBridge = new HandlerThread("JavaBridge");
            mBridge.setDaemon(true);
            mBridge.start();
        }
        new Handler(mBridge.getLooper()).post(task);
        return task;
    }

    private void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(new Throwable("A WebView method was called on thread '"
                    + Thread.currentThread().getName() + "'. All WebView methods must be called on the same thread."));
        }
    }

    private void navigate(final String szUrl, byte[] postData) {
        final int iGeneration = ++miGeneration;
        if (!szUrl.startsWith("http:") && !szUrl.startsWith("https:")) {
            return;
        }
        String szFinalUrl = szUrl;
        IOException failure = null;
        try {
            szFinalUrl = fetch(szUrl, postData);
        } catch (IOException e) {
            failure = e;
            mszHtml = null;
            miStatus = 0;
        }
        final String szFinished = szFinalUrl;
        final IOException error = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (iGeneration != miGeneration || wasDestroyCalled()) {
                return;
            }
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            if (client != null) {
                client.onPageStarted(mWebView, szUrl, null);
            }
            if (chrome != null) {
                chrome.onProgressChanged(mWebView, 100);
            }
            if (client != null) {
                if (error != null) {
                    client.onReceivedError(mWebView, new MainFrameRequest(szUrl), new FetchError(error));
                }
                client.onPageFinished(mWebView, szFinished);
            }
        });
    }

    /** Fetches the page, following redirects by hand so that every Set-Cookie is kept. */
    private String fetch(String szUrl, byte[] postData) throws IOException {
        for (int i = 0; i < 10; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(szUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            String szCookie = CookieManager.getInstance().getCookie(szUrl);
            if (szCookie != null) {
                connection.setRequestProperty("Cookie", szCookie);
            }
            if (postData != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData);
                }
            }
            int iStatus = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String szValue : header.getValue()) {
                        CookieManager.getInstance().setCookie(szUrl, szValue);
                    }
                }
            }
            String szLocation = connection.getHeaderField("Location");
            if (iStatus / 100 == 3 && szLocation != null) {
                szUrl = new URL(new URL(szUrl), szLocation).toString();
                postData = null;
                connection.disconnect();
                continue;
            }
            InputStream in = iStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            mszHtml = body.toString(StandardCharsets.UTF_8);
            miStatus = iStatus;
            return szUrl;
        }
        throw new IOException("too many redirects: " + szUrl);
    }

    private static class MainFrameRequest implements WebResourceRequest {
        private final Uri mUri;

        MainFrameRequest(String szUrl) {
            mUri = Uri.parse(szUrl);
        }

        @Override public Uri getUrl() { return mUri; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    private static class FetchError extends WebResourceError {
        private final IOException mError;

        FetchError(IOException error) {
            mError = error;
        }

        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        @Override public CharSequence getDescription() { return String.valueOf(mError); }
    }
}
