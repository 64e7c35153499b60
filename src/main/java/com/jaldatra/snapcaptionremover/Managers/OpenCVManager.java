/*
 * Applies OpenCV to Android bitmaps: it reads a bitmap's row count, brightens a horizontal band of
 * rows as a selection preview, and inpaints bright caption text inside such a band. Each method
 * converts the bitmap to a Mat, treats leftY and rightY as row indices truncated to ints, and
 * writes its result back into the bitmap it received.
 */
package com.jaldatra.snapcaptionremover.Managers;

import android.graphics.Bitmap;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class OpenCVManager {
    private static final OpenCVManager ourInstance = new OpenCVManager();

    public static OpenCVManager getInstance() {
        return ourInstance;
    }

    private OpenCVManager() {
            // Loads the OpenCV native libraries; the single instance is created when the class
            // initialises, so this runs before any method below makes a Mat.
            OpenCVLoader.initDebug();
    }

    public int getHeightFromBitmap(Bitmap image) {
        Mat mat=new Mat();
        Utils.bitmapToMat(image, mat);
        return mat.rows();
    }

    public Bitmap clearGrayAreaFromBitmap(Bitmap image, float leftY, float rightY) {
        Mat mat=new Mat();
        Utils.bitmapToMat(image, mat);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB);

        // Both bounds are inclusive; dividing each channel by 0.4 scales it by 2.5, so 80 becomes
        // 200 and 120 would be 300, saturated to 255 when stored in the 8-bit Mat.
        for (int index = (int) leftY; index <= (int) rightY; index++) {
            for (int innerIndex = 0; innerIndex < mat.cols(); innerIndex++) {
                // A null from get means the position lies outside the Mat, so rows past the
                // image's end are skipped.
                if (mat.get(index, innerIndex) != null) {
                    //Brighten the pixel by dividing by 0.4
                    mat.put(index, innerIndex, mat.get(index, innerIndex)[0]/0.4, mat.get(index, innerIndex)[1]/0.4, mat.get(index, innerIndex)[2]/0.4);
                }
            }
        }

        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2RGBA);
        // The pixels are written into the bitmap passed in, which is also the return value;
        // EditPhotoActivity hands in a mutable copy.
        Utils.matToBitmap(mat, image);
        return image;
    }

    public Bitmap removeCaptionFromBitmap(Bitmap image, float leftY, float rightY) {
        Mat mat=new Mat();
        Utils.bitmapToMat(image, mat);

        // The full-size buffers start at zero, so rows outside the band stay black and the mask
        // stays empty there.
        Mat interestingSection=new Mat(mat.rows(), mat.cols(), CvType.CV_8UC4, new Scalar(0));
        Mat grayInterestingSection=new Mat(mat.rows(), mat.cols(), CvType.CV_8UC4, new Scalar(0));
        Mat grayThreshSection=new Mat(mat.rows(), mat.cols(), CvType.CV_8UC4, new Scalar(0));
        Mat blurredThreshSection=new Mat(mat.rows(), mat.cols(), CvType.CV_8UC4, new Scalar(0));
        Mat removedCaptionSection=new Mat(mat.rows(), mat.cols(), CvType.CV_8UC4, new Scalar(0));

        //Copy the interesting section from the image
        for (int index = (int) leftY; index <= (int) rightY; index++) {
            for (int innerIndex = 0; innerIndex < mat.cols(); innerIndex++) {
                if (mat.get(index, innerIndex) != null) {
                    interestingSection.put(index, innerIndex, mat.get(index, innerIndex));
                }
            }
        }

        //Make the section gray
        Imgproc.cvtColor(interestingSection, grayInterestingSection, Imgproc.COLOR_RGBA2GRAY);

        //Make the threshold section gray
        Imgproc.cvtColor(grayThreshSection, grayThreshSection, Imgproc.COLOR_RGBA2GRAY);

        //Brighten the gray section and put it in the threshold section
        for (int index = (int) leftY; index < (int) rightY; index++) {
            for (int innerIndex = 0; innerIndex < mat.cols(); innerIndex++) {
                if (grayInterestingSection.get(index, innerIndex) != null) {
                    grayThreshSection.put(index, innerIndex, grayInterestingSection.get(index, innerIndex)[0]/0.4);
                }
            }
        }

        //Apply binary threshold
        Imgproc.threshold(grayThreshSection, blurredThreshSection, 254, 255, Imgproc.THRESH_BINARY);

        //Blur the threshold image
        Imgproc.GaussianBlur(blurredThreshSection, blurredThreshSection, new Size(5, 5), 0);


        //Make the original image color match the threshold image
        Imgproc.cvtColor(interestingSection, interestingSection, Imgproc.COLOR_RGBA2RGB);
        // Both buffers go to three channels because inpaint takes an 8-bit one- or three-channel
        // source; Telea inpainting with radius 5 then writes the refilled band into
        // removedCaptionSection.
        Imgproc.cvtColor(removedCaptionSection, removedCaptionSection, Imgproc.COLOR_RGBA2RGB);


        //Remove the caption from the image
        Photo.inpaint(interestingSection, blurredThreshSection, removedCaptionSection, 5, Photo.INPAINT_TELEA);

        //Make image colors match what they should be
        Imgproc.cvtColor(removedCaptionSection, removedCaptionSection, Imgproc.COLOR_RGB2RGBA);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB);

        //Show where the caption was removed in the final image
        for (int index = (int) leftY; index < (int) rightY; index++) {
            for (int innerIndex = 0; innerIndex < mat.cols(); innerIndex++) {
                if (removedCaptionSection.get(index, innerIndex) != null) {
                    // The repaired band is written back brightened by the same 2.5 factor as the
                    // preview, so it keeps the selection's lighter look in the result.
                    mat.put(index, innerIndex, removedCaptionSection.get(index, innerIndex)[0]/0.4, removedCaptionSection.get(index, innerIndex)[1]/0.4, removedCaptionSection.get(index, innerIndex)[2]/0.4);
                }
            }
        }

        //Make the final image colors look correct
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2RGBA);

        //Return the final image as a bitmap
        Utils.matToBitmap(mat, image);
        return image;
    }
}
