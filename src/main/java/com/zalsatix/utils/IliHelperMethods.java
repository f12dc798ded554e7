package com.zalsatix.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/***
 * Miscellaneous helper methods that are not specific to a class and or are very abstract
 * methods used by Ili
 */
public class IliHelperMethods {

    /**
     * Returns the given date in the right format - e.g. 2001-08-01T13:00:00 -> 01 Aug 2001 13:00
     * @param inputDate as String received by the API
     * @param twentyFourHours defines if the returning format should use 24 hours notation
     * @param isDate if true only the date is returned, otherwise both date and time
     * @return the date adapted to the TimeZone of the Device.
     */
    @Nullable
    public static String getCleanDateFormat(String inputDate, boolean twentyFourHours, boolean isDate) {
        // Stays null, and is returned as null, when the input cannot be parsed.
        String s = null;
        // With 12-hour notation, "2001-08-01T13:00:00" on a UTC device gives "01 Aug 2001 01:00
        // PM".
        String outputPattern = "dd MMM yyyy" + " " +
                (isDate ? "" : ((twentyFourHours) ? "HH" : "hh") + ":" + "mm" + ((twentyFourHours) ? "" : " a"));
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //2000-12-01T00:00:00
        // Input is read as UTC and printed in the device zone, so 13:00 shows as 15:00 on a UTC+2
        // device. The month name follows the default locale.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date myDate = inputFormat.parse(inputDate);
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
            outputFormat.setTimeZone(TimeZone.getDefault());
            s = outputFormat.format(myDate);
        } catch (Exception e) {
            // Any failure, a null input included, ends here and yields null.
            e.printStackTrace();
        }

        return s;
    }

    public static int adjustAlphaInColor(int colorRGBAInt, float percentage) {
        // Scales the existing alpha: 200 with a percentage of 0.5 gives 100.
        return Color.argb(Math.round(Color.alpha(colorRGBAInt) * percentage), Color.red(colorRGBAInt), Color.green(colorRGBAInt), Color.blue(colorRGBAInt));
    }

    public static String base64Enconding(String toBeEncoded) {
        // URL-safe, unwrapped and unpadded. base64Decode uses the same flags and must keep
        // matching them.
        return new String(Base64.encode(toBeEncoded.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    public static String base64Decode(String toBeDecoded) {
        String decodedText;

        try {
            decodedText = new String(Base64.decode(toBeDecoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (Exception e) {
            // Input that is not valid Base64 comes back unchanged, so callers cannot tell decoded
            // text from raw text.
            decodedText = toBeDecoded;
        }

        return decodedText;
    }

    /***
     * Strip an input of any punctuation and extraneous spaces.
     * Mainly used for comparing strings via {@link String#equals(Object)} and byte-comparison
     *
     * @param sentence The String to clear of non-word letters
     * @return The cleaned-up sentence
     */
    public static String cleanSentence(String sentence) {
        // Punctuation is not removed but set apart by spaces, and runs of spaces collapse.
        // "Hi,there!" becomes "Hi , there !".
        return sentence.replaceAll("([\\W_|^\\s])", " $1 ").replaceAll(" +", " ").trim();
    }

    public static void goToThisAppSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * URIs should have no slash at the end.
     * @param urlString The URL to clean up
     * @return The same urlString without its trailing slash (only if it had a slash at the end)
     */
    public static String removeLastSlash(String urlString) {
        // Removes only one slash: "a//" becomes "a/".
        return urlString.endsWith("/") ? urlString.substring(0, urlString.length() - 1) : urlString;
    }

    /**
     * Based on the String values coming from the backend, this will fix the alignment callibrations needed in Android SDK.
     * @param vertical The vertical alignment ("top", "center" or "bottom")
     * @param horizontal The horizontal alignment ("leading", "center" or "trailing")
     * @return an array in which the fist is the vertical alignment (to be used in RelativeLayout.Layout of the respective View) and second is the horizontal one.
     */
    public static int[] getAlignmentRulesFromString(String vertical, String horizontal) {
        // Index 0 holds the vertical rule and index 1 the horizontal rule. Null or unknown values
        // center the view.
        int[] alignments = new int[2];

        if (vertical != null) {
            switch (vertical) {
                case "bottom":
                    alignments[0] = RelativeLayout.ALIGN_PARENT_BOTTOM;
                    break;
                case "center":
                    alignments[0] = RelativeLayout.CENTER_VERTICAL;
                    break;
                case "top":
                    alignments[0] = RelativeLayout.ALIGN_PARENT_TOP;
                    break;
                default:
                    alignments[0] = RelativeLayout.CENTER_VERTICAL;
                    break;
            }
        } else
            alignments[0] = RelativeLayout.CENTER_VERTICAL;

        if (horizontal != null) {
            switch (horizontal) {
                // Leading and trailing follow the layout's direction: start and end (API 17 on;
                // before it, layouts are left to right).
                case "leading":
                    alignments[1] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT;
                    break;
                case "trailing":
                    alignments[1] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT;
                    break;
                case "center":
                    alignments[1] = RelativeLayout.CENTER_HORIZONTAL;
                    break;
                default:
                    alignments[1] = RelativeLayout.CENTER_HORIZONTAL;
                    break;
            }
        } else
            alignments[1] = RelativeLayout.CENTER_HORIZONTAL;


        return alignments;
    }

    public static int[] getStretchedMeasuredDimensions(int newWidth, int oldWidth, int oldHeight) {
        int[] dimensions = new int[2];
        dimensions[0] = newWidth;
        // Keeps the aspect ratio, multiplying before dividing. newWidth 300, oldWidth 200,
        // oldHeight 100 gives 150. An oldWidth of 0 throws ArithmeticException.
        dimensions[1] = newWidth * oldHeight / oldWidth;

        return dimensions;
    }

    public static String getFontName(boolean isBold) {
        // Asset paths relative to the app's assets folder.
        return !isBold ? "fonts/SanFrancisco-Regular.otf" : "fonts/SanFrancisco-Bold.otf";
    }

}
