/*
 * Robolectric tests of the edit screen. The screen shows the photo named by the "imageUri" extra,
 * with two draggable handles whose centre lines mark a band of bitmap rows. The helpers write a
 * test photo to the cache and open the screen. They also convert view positions to bitmap rows
 * with the screen's scale, which is the bitmap height over the image view height. The tests cover
 * dragging, arrow steps and edge snapping, the brightened preview of the band, and inpainting on
 * done with the hand-off to FinishedPhotoActivity. They also cover inert controls without a photo,
 * a failed store, and the showAds result travelling back with code 99.
 */
package com.jaldatra.snapcaptionremover.Screens.EditPhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jaldatra.snapcaptionremover.R;
import com.jaldatra.snapcaptionremover.Screens.Core.CoreActivity;
import com.jaldatra.snapcaptionremover.Screens.Core.CoreActivityTest;
import com.jaldatra.snapcaptionremover.Screens.FinishedPhoto.FinishedPhotoActivity;
import com.jaldatra.snapcaptionremover.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EditPhotoActivityTest {

    /**
     * The gray level of the whole background, in all three channels.
     */
    private static final int DARK = 40;
    private static final int BRIGHTENED_DARK = 100; // 40 / 0.4

    /** A 40 x 500 dark photo with white caption-like dots on rows 245 to 255. */
    private static Bitmap photo() {
        // Each of the 11 rows from 245 to 255 gets eight pairs of white columns: x = 4 and 5, 8
        // and 9, up to 32 and 33. Columns 0 to 3 stay dark.
        Bitmap photo = Bitmap.createBitmap(40, 500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(DARK, DARK, DARK));
        for (int y = 245; y <= 255; y++) {
            for (int x = 4; x < 36; x += 4) {
                photo.setPixel(x, y, Color.WHITE);
                photo.setPixel(x + 1, y, Color.WHITE);
            }
        }
        return photo;
    }

    private static Intent editIntent(Bitmap photo) throws IOException {
        // The photo is written as PNG to the cache, and its file: Uri string goes in the extra the
        // screen reads.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("imageUri", Uri.fromFile(file).toString());
    }

    private static EditPhotoActivity open(Intent intent) {
        // The image may not be on the view right after setup, so this waits until a bitmap is
        // shown.
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
        Wait.until(() -> shown(activity) != null);
        return activity;
    }

    private static Bitmap shown(Activity activity) {
        // Serves both screens. It looks for the edit screen's view first, then the finished
        // screen's result view, and returns null while no drawable is set.
        ImageView imageView = activity.findViewById(R.id.editImageView);
        if (imageView == null) imageView = activity.findViewById(R.id.resultImageView);
        return imageView.getDrawable() == null ? null : ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    private static int grayAt(Bitmap bitmap, int x, int y) {
        // The photos are gray, so the red channel stands for the gray level.
        return Color.red(bitmap.getPixel(x, y));
    }

    /** Bitmap rows per view pixel, as the screen computes it. */
    private static float multiplier(EditPhotoActivity activity) {
        // For example, a 1000-pixel-tall image view gives 0.5 bitmap rows per view pixel.
        return 500f / activity.findViewById(R.id.editImageView).getHeight();
    }

    /** The bitmap row under a handle's centre line. */
    private static float row(EditPhotoActivity activity, View handle) {
        View imageView = activity.findViewById(R.id.editImageView);
        // The handle's centre line is measured from the image view's top and scaled to rows. For
        // example, handle y 90, height 20, image y 50 and multiplier 0.5 give (90 + 10 - 50) * 0.5
        // = 25.
        return (handle.getY() + handle.getHeight() / 2f - imageView.getY()) * multiplier(activity);
    }

    /** Places a handle's centre line over a bitmap row. */
    private static void placeOnRow(EditPhotoActivity activity, View handle, int row) {
        View imageView = activity.findViewById(R.id.editImageView);
        // This inverts row: the row is divided back into view pixels, then offset by the image's
        // top and by half the handle's height.
        handle.setY(row / multiplier(activity) + imageView.getY() - handle.getHeight() / 2f);
    }

    private static boolean touch(View handle, int action, float rawY) {
        // x is fixed at 5 because only the vertical position matters to a handle.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 5, rawY, 0);
        boolean handled = handle.dispatchTouchEvent(event);
        // The main looper runs the work the event posted before the caller checks, and handled
        // reports whether the handle took the event.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static void assertBandPreviewed(Bitmap preview, float fromRow, float toRow) {
        // Rows from (int) fromRow to (int) toRow, inclusive, must be brightened to 100 and every
        // other row must stay 40. Column 0 is checked because no dot lies in it.
        for (int y = 0; y < preview.getHeight(); y++) {
            boolean inBand = y >= (int) fromRow && y <= (int) toRow;
            assertEquals("row " + y, inBand ? BRIGHTENED_DARK : DARK, grayAt(preview, 0, y));
        }
    }

    @Test
    public void editScreenShowsTheTutorialAndThePhoto() throws IOException {
        Bitmap photo = photo();
        EditPhotoActivity activity = open(editIntent(photo));

        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(tutorial.isShowing());
        // The shown bitmap must match the written photo pixel for pixel.
        assertTrue(photo.sameAs(shown(activity)));
    }

    @Test
    public void draggingAHandleMovesItAndPreviewsTheBand() throws IOException {
        EditPhotoActivity activity = open(editIntent(photo()));
        View left = activity.findViewById(R.id.leftDraggableView);
        View right = activity.findViewById(R.id.rightDraggableView);
        float start = left.getY();

        // The finger goes down at start + 10 and moves up by 60, so the handle must move by the
        // same 60 pixels.
        touch(left, MotionEvent.ACTION_DOWN, start + 10);
        assertTrue(touch(left, MotionEvent.ACTION_MOVE, start + 10 - 60));
        assertEquals(start - 60, left.getY(), 0.01);
        // A move past the image's bottom is refused: the handle stays.
        assertFalse(touch(left, MotionEvent.ACTION_MOVE, 10_000));
        assertEquals(start - 60, left.getY(), 0.01);
        touch(left, MotionEvent.ACTION_UP, start + 10 - 60);
        // On release, the preview brightens the rows between the two handles' centre lines.
        assertBandPreviewed(shown(activity), row(activity, left), row(activity, right));

        // Crossed handles mark the same kind of band, from the upper one down.
        touch(right, MotionEvent.ACTION_DOWN, right.getY());
        // Moving the right handle up by 100 takes it above the left one.
        touch(right, MotionEvent.ACTION_MOVE, right.getY() - 100);
        touch(right, MotionEvent.ACTION_UP, right.getY());
        assertTrue(row(activity, right) < row(activity, left));
        assertBandPreviewed(shown(activity), row(activity, right), row(activity, left));
    }

    @Test
    public void arrowsStepTheHandlesAndSnapAtTheImageEdges() throws IOException {
        EditPhotoActivity activity = open(editIntent(photo()));
        View imageView = activity.findViewById(R.id.editImageView);
        View left = activity.findViewById(R.id.leftDraggableView);
        View right = activity.findViewById(R.id.rightDraggableView);
        float start = left.getY();
        Bitmap before = shown(activity);

        // Each arrow tap moves a handle by multiplier view pixels, and the opposite tap returns
        // it.
        activity.leftUpButtonTapped(null);
        assertEquals(start - multiplier(activity), left.getY(), 0.01);
        activity.leftDownButtonTapped(null);
        assertEquals(start, left.getY(), 0.01);
        // The taps leave a new preview bitmap on the view in place of the old one.
        assertNotSame(before, shown(activity));

        placeOnRow(activity, left, 1);
        // From row 1, an up-step must put the centre line exactly on the image view's top edge.
        activity.leftUpButtonTapped(null);
        assertEquals(imageView.getY(), left.getY() + left.getHeight() / 2f, 0.01);

        // Snapped to the bottom, the band runs to row 500, one past the bitmap's last row.
        placeOnRow(activity, right, 499);
        activity.rightDownButtonTapped(null);
        assertEquals(imageView.getY() + imageView.getHeight(), right.getY() + right.getHeight() / 2f, 0.01);
        // The left handle is still snapped to the top, so every row from 0 to 499 is previewed.
        assertBandPreviewed(shown(activity), 0, 499);
        activity.rightUpButtonTapped(null);
        // From the bottom edge, an up-step moves back by multiplier pixels.
        assertEquals(imageView.getY() + imageView.getHeight() - multiplier(activity), right.getY() + right.getHeight() / 2f, 0.01);
    }

    @Test
    public void doneInpaintsTheCaptionAndShowsTheResult() throws IOException {
        EditPhotoActivity activity = open(editIntent(photo()));
        // The handles are placed crossed, right above left, so the band runs from row 200 to row
        // 300.
        placeOnRow(activity, activity.findViewById(R.id.rightDraggableView), 200);
        placeOnRow(activity, activity.findViewById(R.id.leftDraggableView), 300);

        // Done starts FinishedPhotoActivity with code 99, and building that screen from the same
        // intent shows the result.
        activity.doneButtonTapped(null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FinishedPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(99, started.requestCode);
        FinishedPhotoActivity finished = Robolectric.buildActivity(FinishedPhotoActivity.class, started.intent).setup().get();
        Wait.until(() -> shown(finished) != null);
        Bitmap result = shown(finished);

        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 40; x++) {
                int gray = grayAt(result, x, y);
                // Rows outside 199 to 300 must stay 40. Rows 199 to 201 and 298 to 300 are left
                // unchecked as a margin at the band edges.
                if (y < 199 || y > 300) {
                    assertEquals("outside the band at " + x + "," + y, DARK, gray);
                } else if (y > 201 && y < 298) {
                    // The dots are filled from their dark neighbours, and the band is brightened.
                    assertEquals("inside the band at " + x + "," + y, BRIGHTENED_DARK, gray, 12);
                }
            }
        }
    }

    @Test
    public void handlesAndButtonsWaitForAPhoto() {
        // The file: Uri points at a path that does not exist, so no photo ever loads, and the test
        // builds the screen without waiting.
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("imageUri", Uri.fromFile(new File("/no/such/photo.png")).toString());
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, missing).setup().get();
        View left = activity.findViewById(R.id.leftDraggableView);

        // Every handle and button action is tried, and none may show an image or start a screen.
        touch(left, MotionEvent.ACTION_DOWN, left.getY());
        touch(left, MotionEvent.ACTION_UP, left.getY());
        activity.leftUpButtonTapped(null);
        activity.leftDownButtonTapped(null);
        activity.rightUpButtonTapped(null);
        activity.rightDownButtonTapped(null);
        activity.doneButtonTapped(null);
        assertNull(shown(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doneWithAFailedStoreStaysOnTheEditScreen() throws IOException {
        EditPhotoActivity activity = open(editIntent(photo()));
        // A folder where the edited image's file would go makes writing it fail.
        assertTrue(activity.getFileStreamPath("editedImage.png").mkdirs());

        // Done must show the error toast and start nothing.
        activity.doneButtonTapped(null);
        assertEquals("Error processing image, contact support.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showAdsTravelsBackToTheStartScreen() throws IOException {
        // The test follows the real chain: the start screen turns a picker result into the edit
        // intent it starts.
        CoreActivity core = CoreActivityTest.launch();
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        core.startActivityForResult(picker, 42);
        Intent edit = editIntent(photo());
        shadowOf(core).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(edit.getStringExtra("imageUri"))));
        edit = shadowOf(core).getNextStartedActivityForResult().intent;
        EditPhotoActivity editActivity = open(edit);

        editActivity.doneButtonTapped(null);
        Intent finishedIntent = shadowOf(editActivity).getNextStartedActivityForResult().intent;
        FinishedPhotoActivity finished = Robolectric.buildActivity(FinishedPhotoActivity.class, finishedIntent).setup().get();
        // Fixing issues must finish the finished screen with code 99 and showAds set.
        finished.fixIssuesButtonTapped(null);
        assertTrue(finished.isFinishing());
        assertResultShowsAds(finished);

        // That result reaches the edit screen with 99 as the result code. The edit screen then
        // carries showAds in its own result, and cancelling keeps that result while finishing.
        shadowOf(editActivity).receiveResult(finishedIntent, 99, shadowOf(finished).getResultIntent());
        assertResultShowsAds(editActivity);
        editActivity.cancelButtonTapped(null);
        assertTrue(editActivity.isFinishing());
        assertResultShowsAds(editActivity);

        // Intents started earlier are cleared, so the check below sees only what the start screen
        // does with the showAds result: it stays open and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(core).receiveResult(edit, 99, shadowOf(editActivity).getResultIntent());
        assertFalse(core.isFinishing());
        assertNull(shadowOf(core).getNextStartedActivity());
    }

    private static void assertResultShowsAds(Activity activity) {
        // The result code must be 99, and the result intent must carry showAds set to true.
        assertEquals(99, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("showAds", false));
    }
}
