package com.pelrezo.videocatcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrezo.videocatcher.Host;
import com.pelrezo.videocatcher.ProxyService_;
import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.ui.BaseFragment;
import com.pelrezo.videocatcher.ui.PhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the browser inside the main screen. The proxy service must run before the activity is
 * built and is destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private ServiceController<ProxyService_> service;
    private PhoneActivity activity;
    private BaseFragment browser;
    private TabBar tabBar;

    @Before
    public void start() {
        service = Host.startProxyService();
        activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        browser = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_webview);
        tabBar = (TabBar) activity.findViewById(R.id.tabbar);
    }

    @After
    public void stop() {
        service.destroy();
    }

    /**
     * Current tab of the web view fragment, which changes as popups open and close.
     */
    private Tab tab() {
        return (Tab) browser.getCurrentTab();
    }

    private String lastLoaded() {
        return shadowOf((android.webkit.WebView) tab().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void typedTextLoadsAsUrlOrSearch() {
        UrlInputView url = tab().navBar.urlInput;
        url.setText("example.com/video");
        url.onEditorAction(url, EditorInfo.IME_ACTION_GO, null);
        assertEquals("http://example.com/video", lastLoaded());

        url.setText("funny cats");
        url.onEditorAction(url, EditorInfo.IME_ACTION_GO, null);
        assertEquals("https://www.google.com/search?q=funny%20cats", lastLoaded());
    }

    @Test
    public void userPopupOpensTabThatClosesBackToFirst() {
        Tab first = tab();
        android.webkit.WebView view = first.getWebView();
        // Simulates a user-gesture window.open that is not a dialog. True means a new tab took the
        // window, and its WebView must come back through the transport.
        android.webkit.WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));

        Tab second = tab();
        assertNotSame(first, second);
        assertSame(second.getWebView(), transport.getWebView());
        assertEquals(2, tabBar.tabs.size());

        // Closing the popup's tab from the tab bar returns to the tab that opened it.
        tabBar.find(second).closeButton.performClick();
        assertSame(first, tab());
        assertEquals(1, tabBar.tabs.size());
    }

    /**
     * Same request as a dialog, which the tab shows as a TabPreview instead of a new tab.
     */
    private boolean dialogPopup() {
        android.webkit.WebView view = tab().getWebView();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, view.new WebViewTransport());
        return shadowOf(view).getWebChromeClient().onCreateWindow(view, true, true, message);
    }

    @Test
    public void closedPreviewLetsTheNextDialogPopupOpen() {
        assertTrue(dialogPopup());
        TabPreview first = tab().preview;
        // Child 1 closes the preview. After that, a second dialog popup opens with a new preview.
        first.getChildAt(1).performClick();
        assertTrue(dialogPopup());
        assertNotSame(first, tab().preview);
    }

    @Test
    public void backLeavesFullScreenVideo() {
        android.webkit.WebView view = tab().getWebView();
        final boolean[] hidden = {false};
        // The callback flags when the page's full-screen custom view is hidden.
        shadowOf(view).getWebChromeClient().onShowCustomView(new View(activity), 0, () -> hidden[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        // BACK is sent as a down and up pair. It must close the custom view, not the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageEventsShowOnNavbarAndTabTitle() {
        android.webkit.WebView view = tab().getWebView();
        // onPageStarted fills the URL bar and spins refresh. onPageFinished stops the spin and
        // sets progress to the full drawable level, 10000.
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://example.com/a", null);
        assertEquals("http://example.com/a", tab().navBar.urlInput.getText().toString());
        assertTrue(tab().navBar.refreshButton.isSpinning());

        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "A page");
        assertEquals("A page", ((TextView) tabBar.find(tab()).findViewById(R.id.title)).getText().toString());

        shadowOf(view).getWebViewClient().onPageFinished(view, "http://example.com/a");
        assertFalse(tab().navBar.refreshButton.isSpinning());
        assertEquals(10000, tab().navBar.progressDrawable.getLevel());
    }

    /**
     * Records the answer the auth dialog gives instead of passing it to a WebView.
     */
    private static class RecordingAuthHandler extends HttpAuthHandler {
        String answer;

        @Override
        public void proceed(String user, String password) {
            answer = user + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    private RecordingAuthHandler answerAuth(int button) {
        android.webkit.WebView view = tab().getWebView();
        RecordingAuthHandler handler = new RecordingAuthHandler();
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "example.com", "realm");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText("me");
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.getButton(button).performClick();
        // Idles the main looper so any answer posted from the button click reaches the handler.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void httpAuthDialogProceedsOrCancels() {
        assertEquals("me:secret", answerAuth(DialogInterface.BUTTON_POSITIVE).answer);
        assertEquals("cancel", answerAuth(DialogInterface.BUTTON_NEGATIVE).answer);
    }

    private boolean openLink(String url) {
        android.webkit.WebView view = tab().getWebView();
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void intentLinksStartNoChosenComponentAndGiveCookiesOnlyToThisApp() throws Exception {
        // The link asks for a selector with an explicit component. The browser starts it without
        // the selector and with SLAVE_MODE set.
        assertTrue(openLink("intent://example.com/v.mp4#Intent;scheme=http;type=video/mp4;"
                + "SEL;component=com.pelrezo.videocatcher/.ui.DialogActivity;end"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNull(started.getSelector());
        assertTrue(started.getBooleanExtra("SLAVE_MODE", false));

        // Registers another app's player for http video so the package-targeted link resolves. The
        // intent sent to that package must not carry USER_AGENT.
        ComponentName player = new ComponentName("other.player", "other.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        assertTrue(openLink("intent://example.com/v.mp4#Intent;scheme=http;type=video/mp4;package=other.player;end"));
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("other.player", started.getPackage());
        assertFalse(started.hasExtra("USER_AGENT"));
    }

    @Test
    public void intentLinkToAMissingAppWithNoStoreStaysInTheBrowser() {
        // With activity checks on, nothing handles the foo scheme or the missing package. The link
        // is not overridden, so it stays with the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(openLink("intent://example.com/#Intent;scheme=foo;package=no.such.app;end"));
    }

    @Test
    public void scriptAlertWaitsForAButton() {
        android.webkit.WebView view = tab().getWebView();
        final Boolean[] answer = {null};
        JsResult result = new JsResult(r -> answer[0] = r.getResult());
        shadowOf(view).getWebChromeClient().onJsAlert(view, "http://example.com/", "hello", result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back does not dismiss a script alert. Only a button answers it, and OK answers true.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0]);
    }

    @Test
    public void longPressOnALinkWithNoListenerLeftIsUnhandled() {
        WebView view = tab().getWebView();
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(
                android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/"));
        // With the hit-test listener removed, a long press on a link is reported unhandled instead
        // of failing.
        view.setOnHitTestResultListener(null);
        assertFalse(view.onLongClick(view));
    }
}
