/*
 * Robolectric tests of the start screen. launch resolves the package's launcher intent and builds
 * CoreActivity from it, and the tests use it to follow the sample slideshow and its timer thread.
 * They also cover the permission request and document picker behind the open button, and the
 * hand-off of a picked photo to the edit screen. Code 42 is shared by the permission request and
 * the picker, and code 99 is used for the edit screen.
 */
package com.jaldatra.snapcaptionremover.Screens.Core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldatra.snapcaptionremover.R;
import com.jaldatra.snapcaptionremover.Screens.EditPhoto.EditPhotoActivity;
import com.jaldatra.snapcaptionremover.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    /** Starts the app as the launcher does. */
    public static CoreActivity launch() {
        // The package manager answers from the manifest's launcher entry, so the assert below
        // checks that the launcher opens CoreActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jaldatra.snapcaptionremover");
        assertEquals(CoreActivity.class.getName(), launcher.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(CoreActivity.class, launcher).setup().get();
    }

    @Test
    public void slideshowShowsTheSamplesInTurn() {
        // A first start loads the host, so the timed one isn't slowed past its first tick.
        Robolectric.buildActivity(CoreActivity.class).setup().destroy();
        CoreActivity activity = launch();
        ImageView imageView = activity.findViewById(R.id.imageView);
        // Each sample is identified by its pixel at (32, 32). The slideshow starts on ashlynn2,
        // runs through the other three, and comes back to ashlynn2.
        int[] expected = {centre(activity, R.drawable.ashlynn2), centre(activity, R.drawable.lolly1),
                centre(activity, R.drawable.lolly2), centre(activity, R.drawable.ashlynn1), centre(activity, R.drawable.ashlynn2)};
        List<Integer> shown = new ArrayList<>();
        long start = System.currentTimeMillis();
        Wait.until(() -> {
            if (imageView.getDrawable() != null) {
                int colour = ((BitmapDrawable) imageView.getDrawable()).getBitmap().getPixel(32, 32);
                // A colour is recorded only when it differs from the last one recorded. Repeated
                // polls of the same image therefore count once, and each swap adds one entry.
                if (shown.isEmpty() || shown.get(shown.size() - 1) != colour) shown.add(colour);
            }
            // Five entries mean the first image plus four swaps.
            return shown.size() == expected.length;
        });
        // Four swaps at 1500 ms; each faded back in.
        assertTrue(System.currentTimeMillis() - start >= 4 * 1500 - 200);
        assertArrayEquals(expected, shown.stream().mapToInt(Integer::intValue).toArray());
        // After the last swap, the fade-in must bring the view back to full alpha.
        Wait.until(() -> imageView.getAlpha() == 1f);
    }

    @Test
    public void leavingTheStartScreenStopsTheSlideshow() throws InterruptedException {
        // These are the threads alive before the activity starts, so the new timer thread can be
        // picked out. java.util.Timer names its thread "Timer-" followed by a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<CoreActivity> controller = Robolectric.buildActivity(CoreActivity.class).setup();
        Thread slideshow = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();

        // Destroying the screen must end the timer's thread. join waits at most two seconds for
        // it.
        controller.destroy();
        slideshow.join(2000);
        assertFalse(slideshow.isAlive());
    }

    /**
     * Decodes the drawable resource and returns its pixel at (32, 32), the value used to tell the
     * samples apart.
     */
    private static int centre(Activity activity, int drawable) {
        return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(32, 32);
    }

    @Test
    public void openPhotoAsksPermissionThenStartsThePicker() {
        CoreActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // The read permission is not granted yet, so the tap asks for both storage permissions
        // with code 42. Robolectric records the request as a started ACTION_REQUEST_PERMISSIONS
        // activity.
        tapOpen(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        // A denied answer gives a toast and starts no picker.
        activity.onRequestPermissionsResult(42, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("You must enable read and write permissions", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // A granted answer starts the picker with the same code 42.
        activity.onRequestPermissionsResult(42, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertPicker(shadow.getNextStartedActivityForResult());

        // With read permission already held, a tap goes straight to the picker without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapOpen(activity);
        assertPicker(shadow.getNextStartedActivityForResult());
    }

    private static void tapOpen(CoreActivity activity) {
        // The open button is found as the second child of the image view's parent, so this helper
        // depends on the layout's child order.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.imageView).getParent();
        screen.getChildAt(1).performClick();
    }

    private static void assertPicker(ShadowActivity.IntentForResult started) {
        // The picker asks for openable images of any type through ACTION_OPEN_DOCUMENT.
        assertEquals(42, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", started.intent.getType());
    }

    @Test
    public void pickedPhotoOpensTheEditScreen() {
        CoreActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapOpen(activity);
        // The picker's intent is kept because receiveResult matches a result to the request
        // through it.
        Intent picker = shadow.getNextStartedActivity();

        // A result with no data Uri shows a toast and opens no edit screen.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("Invalid image URL, move this photo to the gallery.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // The picked Uri is passed on as a string in the "imageUri" extra, and EditPhotoActivity
        // is started for result with code 99.
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(EditPhotoActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(photo.toString(), edit.intent.getStringExtra("imageUri"));
        assertEquals(99, edit.requestCode);
    }
}
