/*
 * Checks, on a fresh app per test, the rules under the pager's jobs. It calls Pager and WebHtml
 * directly and feeds the WebView clients' callbacks through Browser. It covers how normaliseUrl
 * and setRootUrl shape URLs and when load promises resolve or reject relative to page-finished
 * callbacks. It also covers how search query ids choose the reply that settles, and how back
 * treats layers by their flags. The jdeferred2 promises are checked with isPending, isResolved and
 * isRejected after app.advance moves simulated time.
 */
package com.torrilia.mygui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.torrilia.testing.AppHarness;
import com.torrilia.testing.Browser;

import java.util.Collections;
import java.util.Map;

import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the pager's jobs rest on: URLs, when a load settles, query ids, layer types. */
@RunWith(RobolectricTestRunner.class)
public class PagerRulesTest {
    /**
     * The same URLs as PagerJobsTest, so both classes load the same server paths.
     */
    static final String SITE = PagerJobsTest.SITE;
    static final String APP = PagerJobsTest.APP;

    AppHarness app;
    Pager pager;

    @Before
    public void setUp() {
        app = AppHarness.start();
        pager = Pager.getSingleton();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void urlsAreMadeWholeAndNameTheApplication() {
        // By default the root is the server's origin with a trailing slash.
        assertEquals("http://127.0.0.1:18080/", pager.getRootUrl());
        assertEquals("http://127.0.0.1:18080/credits?application=HomeCast", pager.normaliseUrl("credits"));
        assertEquals("http://127.0.0.1:18080/genre?genre_uuid=g1&application=HomeCast", pager.normaliseUrl("genre?genre_uuid=g1"));
        // The application parameter is added with ? or &, and one already present is kept as it
        // is.
        assertEquals("http://h/x?application=HomeCast", pager.normaliseUrl("http://h/x"));
        assertEquals("http://h/x?application=other", pager.normaliseUrl("http://h/x?application=other"));
        // A root path not ending in / is cut back to scheme, host and port; one ending in / is
        // kept whole.
        pager.setRootUrl("http://h:8080/app/index");
        assertEquals("http://h:8080/", pager.getRootUrl());
        pager.setRootUrl("http://h/app/");
        assertEquals("http://h/app/", pager.getRootUrl());
    }

    @Test
    public void aPageOnTopSettlesAfterItsPageFinishedAndOneAtATime() {
        Promise page = pager.load(SITE + "support");
        // While one page on top is loading, a second load on top is rejected at once.
        assertTrue(pager.load(SITE + "legal").isRejected());
        WebHtml web = (WebHtml) pager.mpLayerLoading.getUserData();
        boolean[] abSettledAtFinish = {true};
        // Records, when WebHtml's own deferred resolves, whether the pager's promise had already
        // settled. False means the pager's promise settles only after the page's.
        web.mDeferred.promise().done(result -> abSettledAtFinish[0] = !page.isPending());
        app.advance(400);
        assertFalse(abSettledAtFinish[0]);
        assertTrue(page.isResolved());
    }

    @Test
    public void aLoadOfTheShownUrlSettlesAtOnceAndTheNextLoadToo() {
        WebHtml main = (WebHtml) pager.getCurrentLayer().getUserData();
        // Loading the URL the main page already shows must still resolve. So must the next
        // startLoad, and the spinner must end hidden.
        Promise same = pager.startLoad(main.getUrl());
        app.advance(1000);
        assertTrue(same.isResolved());
        Promise next = pager.startLoad(SITE + "legal");
        app.advance(1000);
        assertTrue(next.isResolved());
        assertEquals(View.GONE, pager.mProgressContainer.getVisibility());
    }

    @Test
    public void aFailedImageLeavesThePageLoadRunning() {
        WebHtml web = (WebHtml) pager.getCurrentLayer().getUserData();
        WebView view = web.getControl();
        Promise page = web.load(SITE + "legal", false);
        // An error for an image, not the main frame; the page load's promise must still resolve.
        Browser.of(view).getWebViewClient().onReceivedError(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(SITE + "cover.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
        app.advance(1000);
        assertTrue(page.isResolved());
    }

    @Test
    public void aLinkFollowedInAPageIsLoadedOnce() {
        WebView view = ((WebHtml) pager.getCurrentLayer().getUserData()).getControl();
        // The client loads the link itself, so the WebView must not load it too.
        assertTrue(Browser.of(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "legal"));
        // Browser records the URL the client loaded.
        assertEquals(SITE + "legal", Browser.of(view).getLastLoadedUrl());
        app.advance(1000);
        // The link's load is counted off, so a failed load after it still fails.
        Promise failed = ((WebHtml) pager.getCurrentLayer().getUserData()).load(PagerJobsTest.DOWN, false);
        app.advance(1000);
        assertTrue(failed.isRejected());
    }

    @Test
    public void loadsAfterAFailedLoadSettleAsTheyEnd() {
        WebHtml web = (WebHtml) pager.getCurrentLayer().getUserData();
        Promise failed = web.load(PagerJobsTest.DOWN, false);
        app.advance(1000);
        // A failed load is rejected, and so is a second one with true. A later POST load still
        // resolves, so an earlier failure does not carry over.
        assertTrue(failed.isRejected());
        Promise again = web.load(PagerJobsTest.DOWN, true);
        app.advance(1000);
        assertTrue(again.isRejected());
        Promise post = web.loadWithPostData(APP + "app_layer?layer_id=p", "<p>post</p>", "text/html", "UTF-8");
        app.advance(1000);
        assertTrue(post.isResolved());
    }

    @Test
    public void aSearchSettlesOnlyWithTheReplyToItsLastQuery() {
        pager.setRootUrl(APP);
        WebHtml search = pager.mSearchHtml;
        search.load(pager.normaliseUrl("search?search=Gravel"), false, true);
        // Each search load gains the next query_id: Gravel 1, Coffee 2.
        Promise last = search.load(pager.normaliseUrl("search?search=Coffee"), false, true);
        WebView view = search.getControl();
        Browser.of(view).getWebChromeClient().onProgressChanged(view, 100);
        // Progress 100 and page-finished for the query_id=1 URL leave the last query's promise
        // pending, because it waits for query_id=2.
        Browser.of(view).getWebViewClient().onPageFinished(view, APP + "search?search=Gravel&application=HomeCast&query_id=1");
        assertTrue(last.isPending());
        app.advance(100);
        String[] aszResult = new String[1];
        // done runs at once on a promise that is already resolved, filling the array before the
        // assert.
        last.done(result -> aszResult[0] = (String) result);
        assertEquals(APP + "search?search=Coffee&application=HomeCast&query_id=2", aszResult[0]);
    }

    @Test
    public void backClosesClosableLayersAndDropsOnlyRemovableOnes() {
        // With only the main page, back has nothing to close and returns false.
        assertFalse(pager.back());

        pager.layerHtml("closable", "<p>a</p>", "right", PagerLayer.LAYER_CAN_CLOSE);
        app.advance(1500);
        PagerLayer closable = pager.getPage("closable");
        assertTrue(pager.back());
        app.advance(1500);
        // A LAYER_CAN_CLOSE layer is closed by back but kept: it stays in mHiddenWindows and is
        // still found by id.
        assertEquals(PagerLayer.LAYER_CLOSE, closable.getState() & 7);
        assertTrue(pager.mHiddenWindows.contains(closable));
        assertSame(closable, pager.getPage("closable"));

        pager.layerHtml("kept", "<p>b</p>", "left", PagerLayer.LAYER_DONT_REMOVE);
        pager.layerHtml("dropped", "<p>c</p>", "bottom", 0);
        app.advance(1500);
        PagerLayer kept = pager.getPage("kept");
        PagerLayer dropped = pager.getPage("dropped");
        // Two backs close both new layers. The flagless bottom one slides down to a topMargin
        // equal to the pager height and is removed. The LAYER_DONT_REMOVE left one ends at minus
        // the pager width, invisible but still found.
        pager.back();
        pager.back();
        app.advance(1500);
        assertEquals(pager.getHeight(), ((android.widget.FrameLayout.LayoutParams) dropped.mInnerView.getLayoutParams()).topMargin);
        assertEquals(-pager.getWidth(), PagerJobsTest.left(kept));
        assertNotNull(pager.getPage("kept"));
        assertEquals(View.INVISIBLE, kept.getVisibility());
        assertEquals(null, pager.getPage("dropped"));
    }
}
