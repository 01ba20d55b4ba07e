package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class MainSystemActivityTest extends AppTest {
    @Test
    public void portalLoadsInWebViewAndHandsMailAndPhoneLinksOn() {
        MainSystemActivity portal = Robolectric.buildActivity(MainSystemActivity.class).setup().get();
        WebView web = portal.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://logistics.example/", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebChromeClient progress = shadow.getWebChromeClient();
        progress.onProgressChanged(web, 100); // a page done before any progress was shown
        progress.onProgressChanged(web, 40);
        assertTrue(portal.getProgressDialog().isShowing());
        progress.onProgressChanged(web, 100);
        assertFalse(portal.getProgressDialog().isShowing());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:office@logistics.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(portal).getNextStartedActivity().getAction());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:+263242000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(portal).getNextStartedActivity().getAction());
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://logistics.example/trucks");
        assertEquals("http://logistics.example/trucks", shadow.getLastLoadedUrl());

        shadow.setCanGoBack(true);
        portal.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(portal.isFinishing());
        shadow.setCanGoBack(false);
        portal.onBackPressed();
        assertTrue(portal.isFinishing());

        portal = Robolectric.buildActivity(MainSystemActivity.class).setup().get();
        shadowOf(portal).clickMenuItem(R.id.action_back);
        assertTrue(portal.isFinishing());
    }
}
