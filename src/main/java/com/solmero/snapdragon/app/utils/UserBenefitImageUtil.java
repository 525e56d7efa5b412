/*
 * Maps a user benefit number to an image identifier, and shrinks bitmap drawables. getImageId
 * takes a colon-separated list of eleven identifiers from a stored property or a default.
 * getImageIndex turns the benefit into a bucket from 0 to 10. parseRanges and getImageList then
 * convert the list to integers, and the bucket indexes into that list. A list that does not parse
 * into exactly eleven values makes the result 0. resize is separate and scales a bitmap so its
 * area changes by a given ratio.
 */
package com.solmero.snapdragon.app.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserBenefitImageUtil {
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * With this default list, each bucket maps to its own number, so the identifier equals the
     * bucket.
     */
    private static final String DEFAULT_RANGES = "0:1:2:3:4:5:6:7:8:9:10";
    private static final int NUM_RANGES = 11;

    public static int getImageId(BatteryAppDatabase db, int benefit) throws PersistenceException {
        String ranges = DEFAULT_RANGES;

        if (db != null) {
            ranges = db.getPropertyDao().getStringValue("SDA_USER_BENEFIT_RANGES");
            logger.d("getImage():Property Ranges: " + ranges);
            // Only a missing property falls back to the default; a present but malformed one is
            // kept and yields 0 later.
            if (ranges == null) {
                ranges = DEFAULT_RANGES;
            }
        }

        int imageId = getImageIndex(benefit, ranges);
        logger.d("ImageUtil:getImage() - Benefit: " + benefit);
        logger.d("ImageUtil:getImage() - Image ranges: " + ranges);
        logger.d("ImageUtil:getImage() - Image Id chosen: " + imageId);
        return imageId;
    }

    /*
    0 = 0
    1 - 10 = 1
    11 - 20 = 2
    21 - 30 = 3
    31 - 40 = 4
    41 - 50 = 5
    51 - 60 = 6
    61 - 70 = 7
    71 - 80 = 8
    81 - 90 = 9
    91 and above = 10
     */
    private static int getImageIndex(int benefit, String ranges) {
        // Starts at 1 so that benefits 1 to 9, which skip both branches below, land in bucket 1.
        int index = 1;
        int defaultIndex = NUM_RANGES - 1;

        double temp = (double) benefit / 10;

        // Keeps one significant digit, rounded up: benefit 25 gives 2.5, which rounds to 3;
        // benefit 150 gives 15.0, which rounds to 2E+1, that is 20, later capped to 10.
        MathContext mc = new MathContext(1, RoundingMode.CEILING);

        if (benefit == 0) {
            index = 0;
        } else if (benefit < 1 || benefit > 9) {
            BigDecimal bdVal = new BigDecimal(temp, mc);
            index = bdVal.intValue();
        }

        // Caps at the last bucket, 10.
        if (index > defaultIndex) {
            index = defaultIndex;
        }

        List<Integer> rangesList = parseRanges(ranges);

        // The size check also catches lists left short when getImageList drops negative values.
        index = rangesList != null && rangesList.size() == NUM_RANGES ? rangesList.get(index) : 0;

        return index;
    }

    private static List<Integer> parseRanges(String rangesStr) {
        List<Integer> retVal = null;

        // split drops trailing empty strings, so a trailing colon still gives eleven parts, while
        // an empty part in the middle fails number parsing.
        String[] ranges = rangesStr.split(":");
        if (ranges != null) {
            if (ranges.length == NUM_RANGES) {
                retVal = getImageList(ranges);
            } else {
                if (ranges.length < NUM_RANGES) {
                    logger.w("ImageUtil:parseRanges() - Not enough image ranges specified, there should be: " + NUM_RANGES);
                } else if (ranges.length > NUM_RANGES) {
                    logger.w("ImageUtil:parseRanges() - Too many image ranges specified, there should be: " + NUM_RANGES);
                }
            }
        } else {
            logger.w("ImageUtil:parseRanges() - No image ranges specified");
        }
        return retVal;
    }

    private static List<Integer> getImageList(String[] ranges) {
        List<Integer> retVal = null;
        List<String> imagesRanges = Arrays.asList(ranges);
        boolean imagesAreValid = true;

        retVal = new ArrayList<Integer>();
        for (String imageStr : imagesRanges) {
            if (imageStr == null){
                continue;
            }

            try {
                Integer image = Integer.valueOf(imageStr);
                // Negative values are logged and skipped rather than failing the whole list, which
                // leaves fewer than eleven entries.
                if (image >= 0) {
                    retVal.add(image);
                } else {
                    logger.w("ImageUtil:getImageList() - value specified is not a positive number: " + image);
                }
            } catch (NumberFormatException e) {
                logger.w("ImageUtil:getImageList - value specified is not a number: " + imageStr);
                imagesAreValid = false;
                // A single non-numeric entry discards the entire list.
                break;
            }
        }

        if (!imagesAreValid) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Requires a BitmapDrawable; the cast throws ClassCastException for any other drawable type.
     */
    public static Drawable resize(Resources res, Drawable imageDrawable, float decreaseRatio) {
        // Get the original dimensions
        BitmapDrawable bd = (BitmapDrawable) imageDrawable;
        Bitmap bitmap = bd.getBitmap();
        double originalWidth = bitmap.getWidth();
        double originalHeight = bitmap.getHeight();
        double originalRatio = originalWidth / originalHeight;

        // Calculate the size
        double newHeight = Math.sqrt(originalHeight * originalWidth * decreaseRatio / (originalRatio));
        double newWidth = newHeight * originalRatio;

        // Create the bitmap
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
        BitmapDrawable result = new BitmapDrawable(res, scaled);
        return result;
    }


}
