package br.com.garronix.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity activity;
    private WebView web;
    private Object bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("AndroidKids");
    }

    private WebResourceResponse serve(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startsAndServesThePage() {
        assertNotNull(bridge);
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = serve("https://appassets.androidplatform.net/assets/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        for (String blocked : new String[]{"http://appassets.androidplatform.net/assets/index.html",
                "https://example.com/assets/index.html", "https://appassets.androidplatform.net/assets/../x.html"})
            assertEquals(403, serve(blocked).getStatusCode());
        assertEquals(404, serve("https://appassets.androidplatform.net/assets/index.exe").getStatusCode());
        assertEquals(404, serve("https://appassets.androidplatform.net/assets/nada.js").getStatusCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/")));
    }
}
