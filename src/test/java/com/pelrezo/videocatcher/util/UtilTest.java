package com.pelrezo.videocatcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void iconsFollowTheMimeTypeInOrder() {
        // Matching ignores case. application/pdf has its own icon, and other application types
        // fall back to the generic one.
        assertEquals(R.drawable.mime_application_pdf, IconResolver.iconForMimeType("APPLICATION/PDF"));
        assertEquals(R.drawable.mime_application, IconResolver.iconForMimeType("application/xhtml+xml"));
        // CSS and HTML get their own icons. Only other text types get the plain text one.
        assertEquals(R.drawable.mime_css, IconResolver.iconForMimeType("text/css"));
        assertEquals(R.drawable.mime_text_html, IconResolver.iconForMimeType("text/html"));
        assertEquals(R.drawable.mime_video, IconResolver.iconForMimeType("video/mp4"));
        assertEquals(R.drawable.mime_text, IconResolver.iconForMimeType("text/plain"));
        assertEquals(R.drawable.mime_unknown, IconResolver.iconForMimeType(null));
        assertEquals("flv", IconResolver.extensionForMimeType("video/x-flv", "bin"));
        // A type with no known extension falls back to the supplied default.
        assertEquals("bin", IconResolver.extensionForMimeType("x/none", "bin"));
        // Everything from ';' on is dropped, including the space before it.
        assertEquals("text/html", IconResolver.stripParameters("text/html; charset=UTF-8", null));
    }

    @Test
    public void storeIntentsNameTheAppInEachStore() {
        assertEquals("market://details?id=a.b",
                DialogBuilder.storeViewIntent(context, Store.GOOGLE_PLAY, "a.b").getDataString());
        assertEquals("amzn://apps/android?p=a.b&showAll=1",
                DialogBuilder.storeViewIntent(context, Store.AMAZON, "a.b").getDataString());
        assertNull(DialogBuilder.storeViewIntent(context, Store.UNKNOWN, "a.b"));
        Intent share = DialogBuilder.shareIntent(Store.GOOGLE_PLAY, "a.b");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://market.android.com/details?id=a.b", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(DialogBuilder.shareIntent(Store.UNKNOWN, "a.b"));
        // A null intent is not started and reports false.
        assertFalse(DialogBuilder.tryStartActivity(context, null));
        assertTrue(DialogBuilder.isInstalled(context, context.getPackageName()));
        assertFalse(DialogBuilder.isInstalled(context, "no.such.app"));
    }

    @Test
    public void sizesAndUniqueNames() throws Exception {
        assertEquals("0 B", FileUtils.formatSize(0));
        // Sizes step by 1024 with one decimal, so 1536 bytes is 1.5 KB.
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        assertEquals("2.0 MB", FileUtils.formatSize(2 * 1024 * 1024));
        File dir = context.getFilesDir();
        assertEquals("clip.mp4", FileUtils.uniqueFileName(dir, "clip.mp4"));
        // With clip.mp4 and clip (1).mp4 taken, the next free name is clip (2).mp4. The number
        // goes before the extension.
        new File(dir, "clip.mp4").createNewFile();
        new File(dir, "clip (1).mp4").createNewFile();
        assertEquals("clip (2).mp4", FileUtils.uniqueFileName(dir, "clip.mp4"));
        assertTrue(FileUtils.getAvailableSpace(dir) >= 0);
    }

    @Test
    public void typedHostsWithPortsAndAddressesGetHttpAndSchemesStay() {
        assertEquals("http://localhost:8080/page", ExternalUrlPatterns.fixUrl("localhost:8080/page"));
        assertEquals("http://example.com:8080/page", ExternalUrlPatterns.fixUrl("example.com:8080/page"));
        assertEquals("http://192.168.1.1", ExternalUrlPatterns.fixUrl("192.168.1.1"));
        assertEquals("http://127.0.0.1:8080/x", ExternalUrlPatterns.fixUrl("127.0.0.1:8080/x"));
        assertEquals("about:blank", ExternalUrlPatterns.fixUrl("about:blank"));
        assertEquals("mailto:me@example.com", ExternalUrlPatterns.fixUrl("mailto:me@example.com"));
    }

    @Test
    public void settingsCipherReadsBackOnlyWithTheSameKey() {
        byte[] key = new byte[20];
        SettingsCipher cipher = new SettingsCipher(key, "a.b", "device1");
        String secret = cipher.encrypt("1234");
        assertFalse(secret.contains("1234"));
        assertEquals("1234", cipher.decrypt(secret));
        // The same text encrypted twice gives different output. The same key with another device
        // id must not give back the plaintext.
        assertFalse(secret.equals(cipher.encrypt("1234")));
        assertFalse("1234".equals(new SettingsCipher(key, "a.b", "device2").decrypt(secret)));
    }

    @Test
    public void encodingStreamWritesStringsAsUtf8() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The instance initializer sets the protected out field to the buffer, since the
        // no-argument constructor gives the stream no target.
        EncodingOutputStream stream = new EncodingOutputStream() {{ out = bytes; }};
        stream.writeString("caf\u00e9");
        stream.flush();
        assertEquals("caf\u00e9", bytes.toString("UTF-8"));
    }
}
