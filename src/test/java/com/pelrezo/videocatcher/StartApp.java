package com.pelrezo.videocatcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.videocatcher.ui.BaseFragment;
import com.pelrezo.videocatcher.ui.PhoneActivity;
import com.pelrezo.videocatcher.view.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric, as the host, starts the launcher with the URL given in
 * -Durl, prints the window's visible text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The service must be registered before the activity binds to it during setup.
        ServiceController<ProxyService_> service = Host.startProxyService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneActivity.class)
                .setAction(Intent.ACTION_SEND).setData(Uri.parse(System.getProperty("url", "about:blank")));
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
        // Lets work posted during setup run before the window is read.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Tab tab = (Tab) ((BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_webview))
                .getCurrentTab();
        // The last URL handed to the web view, whether or not it loaded.
        System.out.println("loaded " + shadowOf((android.webkit.WebView) tab.getWebView()).getLastLoadedUrl());
        print(window);
        // Native graphics mode makes this draw real pixels into the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("wrote target/start.png");
        activity.finish();
        service.destroy();
    }

    private static void print(View view) {
        // Hidden views and all their children are skipped; text prints in depth-first order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
