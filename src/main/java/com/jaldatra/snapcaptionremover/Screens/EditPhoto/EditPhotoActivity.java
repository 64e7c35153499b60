/*
 * Lets the user bracket a caption band on a picked image with two draggable handles, previews that
 * band brightened, and on done inpaints the caption and opens the finished screen. The image is
 * decoded off the UI thread from the imageUri extra; until it arrives, image stays null and every
 * tap handler and draggingEnded return early. Each handle move ends in draggingEnded, which maps
 * both handle centres from view pixels to image rows and redraws the preview from a fresh copy, so
 * image itself is never modified.
 */
package com.jaldatra.snapcaptionremover.Screens.EditPhoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jaldatra.snapcaptionremover.Managers.OpenCVManager;
import com.jaldatra.snapcaptionremover.R;
import com.jaldatra.snapcaptionremover.Screens.FinishedPhoto.FinishedPhotoActivity;
import com.jaldatra.snapcaptionremover.Utils.Utils;

import java.io.IOException;

public class EditPhotoActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Used as the request code when starting the finished screen and as the result code sent back
     * to CoreActivity, which declares the same value.
     */
    private static final int AD_REQUEST_CODE = 99;

    private Uri imageUri;
    /**
     * Decoded original; it is never drawn on directly, because each edit works on a copy.
     */
    private Bitmap image;

    private View leftDraggableView;
    private View rightDraggableView;

    private ImageView imageView;

    /**
     * Between a touch down and up these hold the distance from the finger's raw screen Y to the
     * handle's top, not a position in the image.
     */
    private float leftY;
    private float rightY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);

        setup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AD_REQUEST_CODE && resultCode == AD_REQUEST_CODE) {
            // When the finished screen reports showAds, the flag is passed on to this screen's own
            // caller; that result is delivered only once this activity finishes.
            if (data.getBooleanExtra("showAds", false)) {
                Intent intent = new Intent();
                intent.putExtra("showAds", true);
                setResult(AD_REQUEST_CODE, intent);
            }
        }
    }

    private void setup() {
        new AlertDialog.Builder(this)
                .setTitle("Tutorial")
                .setMessage("Drag the tabs on the left and right side of the image over the Snapchat comment.\nUse the arrows for fine tuning.\nThen hit done to remove the text.")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
        }).create().show();

        leftDraggableView = findViewById(R.id.leftDraggableView);
        rightDraggableView = findViewById(R.id.rightDraggableView);

        leftDraggableView.setOnTouchListener(this);
        rightDraggableView.setOnTouchListener(this);

        imageView = findViewById(R.id.editImageView);

        leftY = leftDraggableView.getY();
        rightY = rightDraggableView.getY();

        final Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("imageUri") != null) {
            imageUri = Uri.parse(intent.getStringExtra("imageUri"));

            // Decoding from the content Uri runs off the UI thread; an IOException or a missing
            // Uri yields null, which leaves image unset and the screen inert.
            new AsyncTask<Uri, Void, Bitmap> () {
                @Override
                protected Bitmap doInBackground(Uri... params) {
                    if (params.length > 0 && params[0] != null) {
                        try {
                            return Utils.getInstance().getBitmapFromUri(EditPhotoActivity.this, params[0]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        image = result;
                        // The view gets a mutable copy, keeping image as the untouched source for
                        // later previews and the final edit.
                        imageView.setImageBitmap(result.copy(result.getConfig(), true));
                    }
                }
            }.execute(imageUri);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == leftDraggableView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The offset from finger to handle top lets a move keep the same grip point
                    // instead of jumping the handle's top to the finger.
                    leftY = leftDraggableView.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float halfHandleHeight = (float) (leftDraggableView.getHeight() / 2.0);
                    // The new top plus half the handle height is the handle centre, which must
                    // stay within the image view's top and bottom; a view at 100 with height 800
                    // and a 40-px handle allows tops from 80 to 880.
                    if (event.getRawY() + leftY <= imageView.getY() + imageView.getHeight() - halfHandleHeight
                            && event.getRawY() + leftY >= imageView.getY() - halfHandleHeight) {
                        leftDraggableView.animate()
                                .y(event.getRawY() + leftY)
                                .setDuration(0)
                                .start();
                        return true;
                    } else {
                        // Out of bounds the handle is not moved and stays at its last position.
                        return false;
                    }
                case MotionEvent.ACTION_UP:
                    // Lifting the finger redraws the brightened band at the handles' final
                    // positions.
                    draggingEnded();
                    return false;
                default:
                    return false;
            }
        } else if (view == rightDraggableView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightY = rightDraggableView.getY() - event.getRawY();
                    // Breaking out reaches the final return true, which claims the gesture so the
                    // handle receives the following move and up events.
                    break;
                case MotionEvent.ACTION_MOVE:
                    float halfHandleHeight = (float) (rightDraggableView.getHeight() / 2.0);
                    if (event.getRawY() + rightY <= imageView.getY() + imageView.getHeight() - halfHandleHeight
                            && event.getRawY() + rightY >= imageView.getY() - halfHandleHeight) {
                        rightDraggableView.animate()
                                .y(event.getRawY() + rightY)
                                .setDuration(0)
                                .start();
                        return true;
                    } else {
                        return false;
                    }
                case MotionEvent.ACTION_UP:
                    draggingEnded();
                    return false;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Nudges the left handle up by multiplier view pixels, e.g. a 2400-row image in a 1200-px view
     * moves it 2 px, which draggingEnded scales to 4 image rows; a step that would lift its centre
     * above the view's top clamps the centre to that top instead.
     */
    public void leftUpButtonTapped(View view) {
        if (image == null) return;
        float imageViewHeight = imageView.getHeight();
        float imagePixelHeight = OpenCVManager.getInstance().getHeightFromBitmap(image);
        float multiplier = imagePixelHeight/imageViewHeight;

        if (leftDraggableView.getY() + leftDraggableView.getHeight() / 2.0 - multiplier >= imageView.getY()) {
            leftDraggableView.animate().y(leftDraggableView.getY() - multiplier).setDuration(0).start();
        } else {
            leftDraggableView.animate().y(imageView.getY() - (float) (leftDraggableView.getHeight() / 2.0)).setDuration(0).start();
        }

        draggingEnded();
    }

    /**
     * Mirrors leftUpButtonTapped: it steps down and clamps the centre to the view's bottom edge.
     */
    public void leftDownButtonTapped(View view) {
        if (image == null) return;
        float imageViewHeight = imageView.getHeight();
        float imagePixelHeight = OpenCVManager.getInstance().getHeightFromBitmap(image);
        float multiplier = imagePixelHeight/imageViewHeight;

        if (leftDraggableView.getY() + leftDraggableView.getHeight() / 2.0 + multiplier <= imageView.getY() + imageView.getHeight()) {
            leftDraggableView.animate().y(leftDraggableView.getY() + multiplier).setDuration(0).start();
        } else {
            leftDraggableView.animate().y(imageView.getY() + imageView.getHeight() - (float) (leftDraggableView.getHeight() / 2.0)).setDuration(0).start();
        }

        draggingEnded();
    }

    /**
     * Same stepping and clamping as leftUpButtonTapped, applied to the right handle.
     */
    public void rightUpButtonTapped(View view) {
        if (image == null) return;
        float imageViewHeight = imageView.getHeight();
        float imagePixelHeight = OpenCVManager.getInstance().getHeightFromBitmap(image);
        float multiplier = imagePixelHeight/imageViewHeight;

        if (rightDraggableView.getY() + rightDraggableView.getHeight() / 2.0 - multiplier >= imageView.getY()) {
            rightDraggableView.animate().y(rightDraggableView.getY() - multiplier).setDuration(0).start();
        } else {
            rightDraggableView.animate().y(imageView.getY() - (float) (rightDraggableView.getHeight() / 2.0)).setDuration(0).start();
        }

        draggingEnded();
    }

    public void rightDownButtonTapped(View view) {
        if (image == null) return;
        float imageViewHeight = imageView.getHeight();
        float imagePixelHeight = OpenCVManager.getInstance().getHeightFromBitmap(image);
        float multiplier = imagePixelHeight/imageViewHeight;

        if (rightDraggableView.getY() + rightDraggableView.getHeight() / 2.0 + multiplier <= imageView.getY() + imageView.getHeight()) {
            rightDraggableView.animate().y(rightDraggableView.getY() + multiplier).setDuration(0).start();
        } else {
            rightDraggableView.animate().y(imageView.getY() + imageView.getHeight() - (float) (rightDraggableView.getHeight() / 2.0)).setDuration(0).start();
        }

        draggingEnded();
    }

    private void draggingEnded() {
        if (image == null) return;
        float imageViewHeight = imageView.getHeight();
        // These locals shadow the drag-offset fields and hold each handle centre's distance below
        // the image view's top, e.g. handle top 290, height 40 and view top 100 give 210.
        float leftY = leftDraggableView.getY() + (float) (leftDraggableView.getHeight() / 2.0) - imageView.getY();
        float rightY = rightDraggableView.getY() + (float) (rightDraggableView.getHeight() / 2.0) - imageView.getY();
        float imagePixelHeight = OpenCVManager.getInstance().getHeightFromBitmap(image);
        // Ratio of image rows to view height, treating the view's full height as spanning every
        // row; 210 view px with 2400 rows in 1200 px maps to row 420.
        float multiplier = imagePixelHeight/imageViewHeight;

        // Either handle may be the upper one, so the smaller offset is passed as the band start;
        // equal offsets give a one-row preview band.
        if (leftY <= rightY) {
            Bitmap newImage = OpenCVManager.getInstance().clearGrayAreaFromBitmap(image.copy(image.getConfig(), true), leftY * multiplier, rightY * multiplier);
            imageView.setImageBitmap(newImage);
        } else {
            Bitmap newImage = OpenCVManager.getInstance().clearGrayAreaFromBitmap(image.copy(image.getConfig(), true), rightY * multiplier, leftY * multiplier);
            imageView.setImageBitmap(newImage);
        }
    }

    /**
     * Uses the same mapping as draggingEnded, but runs the inpainting removal on a copy and hands
     * the result on.
     */
    public void doneButtonTapped(View view) {
        if (image == null) return;
        float imageViewHeight = imageView.getHeight();
        float leftY = leftDraggableView.getY() + (float) (leftDraggableView.getHeight() / 2.0) - imageView.getY();
        float rightY = rightDraggableView.getY() + (float) (rightDraggableView.getHeight() / 2.0) - imageView.getY();
        float imagePixelHeight = OpenCVManager.getInstance().getHeightFromBitmap(image);
        float multiplier = imagePixelHeight/imageViewHeight;

        if (leftY <= rightY) {
            Bitmap newImage = OpenCVManager.getInstance().removeCaptionFromBitmap(image.copy(image.getConfig(), true), leftY * multiplier, rightY * multiplier);
            // The finished screen receives the band in view pixels together with the scale, not
            // the image rows used for the edit.
            showFinishedPhotoActivity(newImage, leftY, rightY, multiplier);
        } else {
            Bitmap newImage = OpenCVManager.getInstance().removeCaptionFromBitmap(image.copy(image.getConfig(), true), rightY * multiplier, leftY * multiplier);
            showFinishedPhotoActivity(newImage, rightY, leftY, multiplier);
        }
    }

    /**
     * Cancelling always reports showAds with result code 99, which CoreActivity's handler matches
     * and takes no action on.
     */
    public void cancelButtonTapped(View view) {
        Intent intent = new Intent();
        intent.putExtra("showAds", true);
        setResult(AD_REQUEST_CODE, intent);
        finish();
    }

    private void showFinishedPhotoActivity(Bitmap editedPicture, float leftY, float rightY, float multiplier) {
        Intent intent = new Intent(this, FinishedPhotoActivity.class);
        // The edited bitmap is saved through Utils; a null Uri shows a toast and leaves this
        // screen open without starting the next one.
        Uri uri = Utils.getInstance().createImageFromBitmap(this, editedPicture);
        if (uri == null) {
            Utils.getInstance().showToast(this, "Error processing image, contact support.");
        } else {
            intent.putExtra("leftY", leftY);
            intent.putExtra("rightY", rightY);
            intent.putExtra("scale", multiplier);
            startActivityForResult(intent, AD_REQUEST_CODE);
        }
    }
}
