/*
 * Shows the caption-free image loaded through the Utils singleton and sells each save as a
 * consumable in-app purchase. On Save, it asks Google Play for the product's details and launches
 * the purchase flow. A purchased result is consumed, and only a successful consume writes the
 * image and offers a rating prompt. While the activity is visible, a ScreenshotObserver reports
 * screenshots, and this class stamps the app's name in red over each one it can decode.
 */
package com.jaldatra.snapcaptionremover.Screens.FinishedPhoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jaldatra.snapcaptionremover.Interfaces.OnScreenshotTakenListener;
import com.jaldatra.snapcaptionremover.Interfaces.ScreenshotObserver;
import com.jaldatra.snapcaptionremover.R;
import com.jaldatra.snapcaptionremover.Utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own purchases-updated and acknowledge listener, and as the screenshot callback for
 * the observer created in onCreate.
 */
public class FinishedPhotoActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, OnScreenshotTakenListener {

    /**
     * Sent as the result code, not a request code, when the user asks to fix issues, together with
     * the showAds extra.
     */
    private static final int AD_REQUEST_CODE = 99;

    /**
     * Built and connected in setupBilling; fetchSKU, consumeImagePurchase and
     * acknowledgeImagePurchase all go through this one client.
     */
    private BillingClient billingClient;

    private ImageView imageView;
    private Button saveButton;

    /**
     * Holds the loaded bitmap; it is set only when the background load returns non-null, and the
     * consume callback saves it.
     */
    private Bitmap image;
    private ScreenshotObserver screenshotObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is created and started before the layout is inflated, so it watches from
        // the first moment of the activity.
        screenshotObserver = new ScreenshotObserver(FinishedPhotoActivity.this);
        screenshotObserver.startWatching();

        setContentView(R.layout.activity_finished_photo);
        setup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts watching after onStop paused it; the isWatching check avoids a second start.
        if (!screenshotObserver.isWatching())
            screenshotObserver.startWatching();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenshotObserver.isWatching())
            screenshotObserver.stopWatching();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops watching once the activity is hidden, and onDestroy repeats the check so the
        // observer is never stopped twice.
        if (screenshotObserver.isWatching())
            screenshotObserver.stopWatching();
    }

    private void setup() {
        imageView = findViewById(R.id.resultImageView);
        saveButton = findViewById(R.id.saveButton);

        // Billing is set up first, which disables Save until the Play connection reports OK.
        setupBilling();

        Intent intent = getIntent();
        if (intent != null) {

            float leftY = intent.getFloatExtra("leftY", 0.0f);
            float rightY = intent.getFloatExtra("rightY", 0.0f);
            float topY = intent.getFloatExtra("rightY", 0.0f);

            // Loads the image off the main thread; onPostExecute then runs on the main thread,
            // where the ImageView may be touched.
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return Utils.getInstance().retrieveImage(FinishedPhotoActivity.this);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    // A null result leaves the view empty and the image field unset.
                    if (bitmap != null) {
                        image = bitmap;
                        imageView.setImageBitmap(bitmap);

                    }
                }

            }.execute();
        }
    }

    private void enableSaveButton() {
        saveButton.setEnabled(true);
        setSaveButtonColor(Color.BLACK);
    }


    private void disableSaveButton() {
        saveButton.setEnabled(false);
        setSaveButtonColor(Color.GRAY);
    }

    /**
     * Wraps the background so the tint applies through DrawableCompat on every API level, then
     * sets it back as the background.
     */
    private void setSaveButtonColor(int color) {
        Drawable wrapDrawable = DrawableCompat.wrap(saveButton.getBackground());
        DrawableCompat.setTint(wrapDrawable, color);
        saveButton.setBackground(wrapDrawable);
    }

    /**
     * Each tap starts a fresh purchase, because the product is consumed after every save.
     */
    public void saveButtonTapped(View view) {
        fetchSKU();
    }

    public void fixIssuesButtonTapped(View view) {
        Intent intent = new Intent();
        intent.putExtra("showAds", true);
        // The caller receives 99 as the result code and the intent carrying showAds=true.
        setResult(AD_REQUEST_CODE, intent);
        finish();
    }

    private void showRateAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rate SnapCaptionRemover");
        builder.setMessage("Please rate us and leave feedback to help us improve");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the store listing; Cancel just dismisses.
                Utils.getInstance().launchMarket(FinishedPhotoActivity.this);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing while the client is null, which is only before setupBilling runs; an empty or
     * failed query launches no flow.
     */
    private void fetchSKU() {
        if (billingClient != null) {

            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.product_id));

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (SkuDetails skuDetails : list) {
                            String sku = skuDetails.getSku();

                            // Launches the flow only for the entry whose SKU matches the
                            // product_id string, even if Play returns others.
                            if (getString(R.string.product_id).equals(sku)) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                billingClient.launchBillingFlow(FinishedPhotoActivity.this, flowParams);
                            }
                        }
                    }
                }
            });
        }
    }

    private void setupBilling() {
        // Save stays disabled from here until onBillingSetupFinished reports OK.
        disableSaveButton();
        billingClient = BillingClient.newBuilder(FinishedPhotoActivity.this).enablePendingPurchases().setListener(FinishedPhotoActivity.this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    enableSaveButton();
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    showErrorDialog(billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                disableSaveButton();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // On success, the purchase list arrives here; any failure except USER_CANCELED goes to the
        // error dialog.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {

                // Pending purchases are skipped; only PURCHASED ones for this product are
                // consumed, which also lets the product be bought again.
                if (getString(R.string.product_id).equals(purchase.getSku())
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    consumeImagePurchase(purchase);
                }
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancelling the purchase flow is not reported as an error
            showErrorDialog(billingResult.getDebugMessage());
        }
    }

    /**
     * Consumes the purchase token; the image is saved only inside the OK branch of the callback,
     * so a failed consume saves nothing.
     */
    private void consumeImagePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // The timestamp, in yyyyMMdd_HHmmss form, is appended to both the title and
                    // the description, so saves made in different seconds get different names.
                    String url = Utils.getInstance().saveImage(getContentResolver(), image, "SnapCaptionRemover" + timeStamp, "SnapCaptionRemoved" + timeStamp);
                    // The save helper returns a null URL on failure, so the toast and rating
                    // prompt appear only for a real saved location.
                    if (url != null) {
                        Utils.getInstance().showToast(FinishedPhotoActivity.this, "Saved your image " + url);
                        showRateAppDialog();
                    } else {
                        Utils.getInstance().showToast(FinishedPhotoActivity.this, "Failed to save image");
                    }
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    showErrorDialog(billingResult.getDebugMessage());
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges only a purchased, not yet acknowledged token; the result comes back to
     * onAcknowledgePurchaseResponse.
     */
    private void acknowledgeImagePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, FinishedPhotoActivity.this);
        }
    }

    /**
     * Stays silent on OK and on a user cancel; every other code shows Play's debug message.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            showErrorDialog(billingResult.getDebugMessage());
        }
    }

    @Override
    public void onScreenshotTaken(Uri uri) {

        Bitmap bitmapFromURI = createBitmapFromUri(uri);
        // A screenshot that can't be read or decoded is left as it is.
        if (bitmapFromURI == null) return;

        // The watermark anchor is the ImageView's center in its parent; the integer division drops
        // the odd pixel, so width 1081 adds 540 to getX().
        float x = imageView.getX() + imageView.getWidth() / 2;
        float y = imageView.getY() + imageView.getHeight() / 2;

        Point point = new Point((int) x, (int) y);
        // Stamps the application label in red at text size 50.
        Bitmap bitmapWithWatermark = mark(bitmapFromURI, getApplicationName(), point, Color.RED, 50);


        // Overwrites the screenshot file at the URI's path with the stamped PNG; an IO failure is
        // only printed.
        try (FileOutputStream out = new FileOutputStream(new File(uri.getPath()))) {
            bitmapWithWatermark.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap with the source's size and config, so the source bitmap itself is not
     * drawn on.
     */
    public static Bitmap mark(Bitmap src, String watermark, Point location, int color, int textSize) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Copying src onto a fresh bitmap first keeps the original pixels under the text.
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(textSize);

        // Center the text horizontally and vertically on the given location
        float widthOfText = paint.measureText(watermark);
        // Shifts left by half the measured width, so 300 px of text at x = 540 starts at 390.
        int x = location.x - ((int) widthOfText / 2);
        // ascent is negative, so with ascent -46 and descent 12 the baseline drops by 17, from 960
        // to 977, placing the glyphs' middle on the point.
        int y = (int) (location.y - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(watermark, x, y, paint);

        return result;
    }

    /**
     * Returns null when MediaStore cannot read the URI, which makes onScreenshotTaken return
     * early.
     */
    private Bitmap createBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Uses the label from the manifest's application info, as the package manager resolves it, as
     * the watermark text.
     */
    private String getApplicationName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

}
