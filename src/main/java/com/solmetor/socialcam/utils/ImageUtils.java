/*
 * Rebuilds a MultiImageView from up to three contributor bitmaps stored under keys 0, 1 and 2. It
 * clears the previous images and background first, then adds the bitmaps in key order. Missing
 * keys or null bitmaps are skipped, and any other keys are ignored.
 */
package com.solmetor.socialcam.utils;

import android.graphics.Bitmap;

import com.stfalcon.multiimageview.MultiImageView;

import java.util.Map;

public class ImageUtils {

    public static void generateContributorImage(MultiImageView imageView, Map<Integer, Bitmap> contributorImageMap) {
        imageView.clear();
        imageView.setBackground(null);

        if (contributorImageMap.get(0) != null) {
            imageView.addImage(contributorImageMap.get(0));
        }

        if (contributorImageMap.get(1) != null) {
            imageView.addImage(contributorImageMap.get(1));
        }

        if (contributorImageMap.get(2) != null) {
            imageView.addImage(contributorImageMap.get(2));
        }
    }
}
