/*
 * Robolectric tests of the finished screen. finishedScreen stores an edited image through
 * Utils.createImageFromBitmap, as the edit screen does, then starts the screen with leftY, rightY
 * and scale extras. The tests hold back the billing connection's answer to see save stay disabled,
 * then click save with BillingClient selling nothing or selling. A paid save is checked for its
 * MediaStore insert, its toast, and the rate dialog that leads to the store listing. The last test
 * drives the screen's ScreenshotObserver and checks that a decodable screenshot is rewritten as
 * PNG with a red label near the image view's centre.
 */
package com.jaldatra.snapcaptionremover.Screens.FinishedPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.jaldatra.snapcaptionremover.Interfaces.ScreenshotObserver;
import com.jaldatra.snapcaptionremover.R;
import com.jaldatra.snapcaptionremover.Utils.Utils;
import com.jaldatra.snapcaptionremover.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinishedPhotoActivityTest {

    /** The finished screen as the edit screen leaves it: its edited image stored, then started. */
    private static FinishedPhotoActivity finishedScreen() {
        // A 30 x 20 image of gray 100 is stored under the file name the screen reads back.
        Bitmap edited = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        edited.eraseColor(Color.rgb(100, 100, 100));
        assertNotNull(Utils.getInstance().createImageFromBitmap(RuntimeEnvironment.getApplication(), edited));
        return Robolectric.buildActivity(FinishedPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinishedPhotoActivity.class)
                        .putExtra("leftY", 5f).putExtra("rightY", 10f).putExtra("scale", 1f)).setup().get();
    }

    /**
     * Save is usable only once the image is shown and the billing connection has enabled the
     * button.
     */
    private static FinishedPhotoActivity readyToSave() {
        FinishedPhotoActivity activity = finishedScreen();
        Wait.until(() -> ((ImageView) activity.findViewById(R.id.resultImageView)).getDrawable() != null);
        Wait.until(() -> activity.findViewById(R.id.saveButton).isEnabled());
        return activity;
    }

    private static String message(AlertDialog dialog) {
        // Reads the text of the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void saveWaitsForTheBillingConnection() {
        // A barrier holds the connection's answer back while the screen starts.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // postSyncBarrier is a hidden MessageQueue method, so it is reached by reflection.
        // Synchronous messages queued behind the barrier wait until it is removed.
        int barrier = ReflectionHelpers.callInstanceMethod(queue, "postSyncBarrier");
        FinishedPhotoActivity activity = finishedScreen();
        Button save = activity.findViewById(R.id.saveButton);
        assertFalse(save.isEnabled());

        // Removing the barrier and idling the looper lets the connection's answer run, which must
        // enable save.
        ReflectionHelpers.callInstanceMethod(queue, "removeSyncBarrier", ReflectionHelpers.ClassParameter.from(int.class, barrier));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(save.isEnabled());
    }

    @Test
    public void unpaidSaveSavesNothing() {
        FinishedPhotoActivity activity = readyToSave();

        // Nothing is for sale, so save must show an error dialog and insert nothing into the
        // content resolver.
        activity.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Nothing was bought: the store sells nothing here", message(error));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void paidSaveConsumesThePurchaseSavesAndAsksForARating() {
        FinishedPhotoActivity activity = readyToSave();
        // Selling is switched on only around the click. The finally block switches it off again so
        // later tests see the default.
        BillingClient.setSellingForTests(true);
        try {
            activity.findViewById(R.id.saveButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BillingClient.setSellingForTests(false);
        }

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Exactly one image is inserted into external images, with a display name starting
        // "SnapCaptionRemover". The toast then names the new content Uri.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertTrue(inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("SnapCaptionRemover"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved your image content://media/external/images/media/"));

        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please rate us and leave feedback to help us improve", message(rate));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.jaldatra.snapcaptionremover", market.getDataString());
    }

    /** Robolectric fakes MediaStore's getBitmap with a blank bitmap; this lets the framework's own decode it. */
    @Implements(MediaStore.Images.Media.class)
    public static class FrameworkMediaStoreImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver contentResolver, Uri uri) {
            // @Direct calls the framework method itself rather than its shadow, so the screen
            // decodes the real file.
            return reflector(MediaReflector.class).getBitmap(contentResolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver contentResolver, Uri uri);
        }
    }

    @Test
    @Config(shadows = FrameworkMediaStoreImages.class)
    public void screenshotIsStampedWithTheAppLabel() throws IOException {
        // ScreenshotObserver's private static PATH is read by reflection, so the screenshot lands
        // where the observer builds its Uris.
        File screenshots = new File((String) ReflectionHelpers.getStaticField(ScreenshotObserver.class, "PATH"));
        screenshots.mkdirs();
        File shot = new File(screenshots, "Screenshot_1.png");
        // The white screenshot is encoded as JPEG despite its .png name. That makes a PNG header
        // afterwards evidence that the file was re-encoded.
        Bitmap white = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            white.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        FinishedPhotoActivity activity = finishedScreen();
        ImageView imageView = activity.findViewById(R.id.resultImageView);
        // The screen's own observer is driven through onEvent directly, with no real file system
        // events.
        ScreenshotObserver observer = ReflectionHelpers.getField(activity, "screenshotObserver");

        // A screenshot that doesn't decode is left as it is.
        File broken = new File(screenshots, "Screenshot_0.png");
        java.nio.file.Files.write(broken.toPath(), "no image".getBytes());
        observer.onEvent(FileObserver.OPEN, broken.getName());
        // The bytes must be unchanged, showing the undecodable screenshot was not rewritten.
        assertEquals("no image", new String(java.nio.file.Files.readAllBytes(broken.toPath())));

        observer.onEvent(FileObserver.OPEN, shot.getName());

        byte[] header = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(shot)) {
            in.read(header);
        }
        // Bytes 1 to 3 of a PNG file's signature spell "PNG", and a JPEG's do not.
        assertEquals("PNG", new String(header, 1, 3));
        Bitmap stamped = BitmapFactory.decodeFile(shot.getPath());
        // The image view's centre in screen coordinates, where the label is expected.
        int centreX = (int) (imageView.getX() + imageView.getWidth() / 2);
        int centreY = (int) (imageView.getY() + imageView.getHeight() / 2);
        int red = 0;
        for (int y = 0; y < stamped.getHeight(); y++) {
            for (int x = 0; x < stamped.getWidth(); x++) {
                int pixel = stamped.getPixel(x, y);
                // Strongly red pixels count as label pixels. Each must lie within 250 pixels
                // across and 40 pixels down of that centre, and more than 100 must be found.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) {
                    red++;
                    // The label is centred on the image view's centre.
                    assertTrue(Math.abs(x - centreX) < 250 && Math.abs(y - centreY) < 40);
                }
            }
        }
        assertTrue(red > 100);
    }
}
