package com.jaldatra.snapcaptionremover.Utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Process-wide singleton for the screens' shared image, file and toast helpers.
 */
public class Utils {
    private static final Utils ourInstance = new Utils();

    // The edited image handed from the edit screen to the finished screen, in the app's files.
    private static final String EDITED_IMAGE_FILE = "editedImage.png";

    public static Utils getInstance() {
        return ourInstance;
    }

    private Utils() {
    }

    /**
     * Fades the view out, swaps in the new bitmap, and fades it back in.
     */
    public void imageViewAnimatedChange(Context context, final ImageView imageView, final Bitmap newImage) {
        final int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        imageView.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(newImage);
                imageView.animate().alpha(1f).setDuration(duration).start();
            }
        }).start();
    }

    public void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes the image behind a content: or file: uri; null when it is no image.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Writes the bitmap as a PNG in the app's private files; null when that fails.
     */
    public Uri createImageFromBitmap(Context context, Bitmap bitmap) {
        try (FileOutputStream out = context.openFileOutput(EDITED_IMAGE_FILE, Context.MODE_PRIVATE)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(context.getFileStreamPath(EDITED_IMAGE_FILE));
    }

    /**
     * Reads back what createImageFromBitmap wrote; null when there is none.
     */
    public Bitmap retrieveImage(Context context) {
        File file = context.getFileStreamPath(EDITED_IMAGE_FILE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Puts the image into the gallery and returns its url, or null on failure.
     */
    public String saveImage(ContentResolver contentResolver, Bitmap bitmap, String title, String description) {
        return MediaStore.Images.Media.insertImage(contentResolver, bitmap, title, description);
    }

    /**
     * Opens this app's store listing.
     */
    public void launchMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "Couldn't open the store");
        }
    }
}
