/*
 * Checks that MediaSharing shares text straight away through a chooser, while a picture or video
 * is first handed to the media scanner and shared only when onScanCompleted arrives with its
 * content Uri. Each started chooser wraps the actual ACTION_SEND or ACTION_SEND_MULTIPLE intent,
 * which sharedIntent() unwraps.
 */
package com.zaltefen.mediasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MediaSharingTest {
    private final MediaSharing sharing = new MediaSharing();

    /** The intent inside the chooser that the app context started last, or null for none. */
    private static Intent sharedIntent() {
        // getNextStartedActivity removes what it returns, so each call yields the next chooser or
        // null.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void sendTextOpensTheChooserWithTheText() {
        sharing.sendText("hello");

        Intent shared = sharedIntent();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendPictureScansTheFileThenSharesItsUri() {
        Uri uri = Uri.parse("content://media/external/images/media/7");

        sharing.sendPicture("/sdcard/DCIM/photo.jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/photo.jpg"));
        // The media scanner does not answer here, so the test delivers its completion by hand.
        sharing.onScanCompleted("/sdcard/DCIM/photo.jpg", uri);

        Intent shared = sharedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/jpeg", shared.getType());
        assertEquals(List.of(uri), shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void aShareCarriesNothingFromTheOneBefore() {
        Uri uri = Uri.parse("content://media/external/video/media/9");
        sharing.sendText("hello");
        // Takes the text chooser off the queue so that the next call sees the video share.
        sharedIntent();

        sharing.sendVideo("/sdcard/DCIM/clip.avi");
        sharing.onScanCompleted("/sdcard/DCIM/clip.avi", uri);
        Intent shared = sharedIntent();
        assertEquals("video/*", shared.getType());
        assertEquals(List.of(uri), shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        // A media share must not carry the text from the share before it, nor a text share the
        // stream of a media share.
        assertFalse(shared.hasExtra(Intent.EXTRA_TEXT));

        sharing.sendText("bye");
        assertFalse(sharedIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aNullNameOrANullUriOpensNothing() {
        // A null path starts no scan.
        sharing.sendPicture(null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // A scan that ends without a Uri opens no chooser.
        sharing.onScanCompleted("/sdcard/DCIM/missing.jpg", null);
        assertNull(sharedIntent());
    }
}
