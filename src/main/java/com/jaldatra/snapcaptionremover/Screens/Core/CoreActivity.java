package com.jaldatra.snapcaptionremover.Screens.Core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jaldatra.snapcaptionremover.R;
import com.jaldatra.snapcaptionremover.Screens.EditPhoto.EditPhotoActivity;
import com.jaldatra.snapcaptionremover.Utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Start screen: it cycles sample images and opens the system document picker once storage
 * permission is granted.
 */
public class CoreActivity extends AppCompatActivity {

    private static final int READ_REQUEST_CODE = 42;
    private static final int AD_REQUEST_CODE = 99;
    private static final String MyPREFERENCES = "SnapCaptionRemoverPreferences" ;

    private ImageView imageView;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core);

        setup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The slideshow's timer thread would otherwise outlive this screen and hold its bitmaps.
        timer.cancel();
    }

    private void setup() {
        imageView = findViewById(R.id.imageView);

        // All four bundled images are decoded once and kept in memory for the whole slideshow.
        final Bitmap ashlynn1 = BitmapFactory.decodeResource(getResources(), R.drawable.ashlynn1);
        final Bitmap ashlynn2 = BitmapFactory.decodeResource(getResources(), R.drawable.ashlynn2);
        final Bitmap lolly1 = BitmapFactory.decodeResource(getResources(), R.drawable.lolly1);
        final Bitmap lolly2 = BitmapFactory.decodeResource(getResources(), R.drawable.lolly2);

        final ArrayList<Bitmap> images = new ArrayList<>();
        images.add(ashlynn2);
        images.add(lolly1);
        images.add(lolly2);
        images.add(ashlynn1);

        timer = new Timer();
        // Every 1500 ms, starting immediately, the first image is shown and moved to the end. The
        // order is ashlynn2, lolly1, lolly2, ashlynn1, and then it repeats.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the view change must be posted to the
                // UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap currentImage = images.get(0);
                        images.remove(0);
                        images.add(currentImage);
                        Utils.getInstance().imageViewAnimatedChange(CoreActivity.this, imageView, currentImage);
                    }
                });
            }
        }, 0, 1500);

    }

    /**
     * Only the read permission is checked. If it is missing, both read and write are requested
     * under READ_REQUEST_CODE, the same code the picker uses.
     */
    public void buttonTapped(View view) {
        /**
         * Fires an intent to spin up the "file chooser" UI and select an image.
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //User has permission
            openImagePicker();
        } else {
            //User does not have permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_REQUEST_CODE);
        }
    }

    private void openImagePicker() {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only images, using the image MIME data type.
        // If one wanted to search for ogg vorbis files, the type would be "audio/ogg".
        // To search for all documents available via installed storage providers,
        // it would be "*/*".
        intent.setType("image/*");

        // The chosen document comes back to onActivityResult under READ_REQUEST_CODE.
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Handle responses to permission requests
        if (requestCode == READ_REQUEST_CODE) {
            //Handle permission request for reading external storage
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Only the first grant result, the read permission, decides whether the picker
                // opens.
                openImagePicker();
            } else {
                Utils.getInstance().showToast(this, "You must enable read and write permissions");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == AD_REQUEST_CODE) && (resultCode == AD_REQUEST_CODE)) {

        } else if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {
            // A RESULT_OK with no data intent is ignored without feedback.
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The URI travels as a string extra; EditPhotoActivity parses it back with
                    // Uri.parse.
                    showEditPhotoActivity(uri.toString());
                } else {
                    Utils.getInstance().showToast(this, "Invalid image URL, move this photo to the gallery.");
                }
            }
        }
    }

    private void showEditPhotoActivity(String imageUri) {
        Intent intent = new Intent(this, EditPhotoActivity.class);
        intent.putExtra("imageUri", imageUri);
        // The edit screen is started for result so it can report "showAds" back with result code
        // AD_REQUEST_CODE.
        startActivityForResult(intent, AD_REQUEST_CODE);
    }
}
