package com.zalsatix.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

public class IliColorUtil {
    /**
     * Bootstrap colors come as rgba strings while the app uses color's hex values.
     * This helper converts any bootstrap color color received by the API to hex-format.
     * @param color a rgba-String
     * @return The hex value of the color.
     */
    public static String getHexfromBootstrap(String color) {
        String colorValue;
        color = color.trim();

        // Empty input becomes fully transparent white, with alpha 00 in the first byte.
        if (color.isEmpty()) colorValue = "#00ffffff";
        else if (color.startsWith("#")) {
            // Hex input is passed through unchecked.
            colorValue = color;
        } else if (color.contains("rgba")) {
            // Output is #AARRGGBB with alpha first. Example: "rgba(255, 0, 16, 0.5)" gives alpha
            // 0.5*255 = 127.5, which truncates to 127 = "7f", so the result is "#7fff0010".
            int brackedStart = color.indexOf("(") + 1;
            int brackedEnd = color.indexOf(")");
            String rgbaContent = color.substring(brackedStart, brackedEnd);
            String[] rgbValues = rgbaContent.split(",");

            String alphaValue = rgbValues[rgbValues.length - 1];
            int alphaInt = (int) (Float.parseFloat(alphaValue.trim()) * 255);
            String alphaHex = Integer.toHexString(alphaInt);
            // Single hex digits are padded so every channel takes two characters.
            alphaHex = alphaHex.length() == 1 ? "0" + alphaHex : alphaHex;
            colorValue = "#" + alphaHex;

            // Every value except the last is a colour channel, taken in r, g, b order.
            for (int colorNumber = 0; colorNumber < rgbValues.length - 1; colorNumber ++) {
                String individualColor = Integer.toHexString(Integer.parseInt(rgbValues[colorNumber].trim()));
                if (individualColor.length() == 1) individualColor = "0" + individualColor;
                colorValue += individualColor;
            }

        } else if ("red".equals(color.trim())) {
            // Only "red" and "black" are known by name. Any other name throws.
            colorValue = "#ff0000";
        } else if ("black".equals(color.trim())) {
            colorValue = "#000000";
        } else {
            throw new IllegalArgumentException("IliColorUtil: The sent color is not of valid format - Color: " + color);
        }

        return colorValue;
    }

    /**
     * Calculates the luminance of the average color of every n-th pixel of the bitmap.
     * @param bitmap The bitmap to measure
     * @param pixelInterspace Consider only every n-th pixel to optimize performance
     * @return The luminance of the sampled average color
     */
    public static double getBmpLuminance(Bitmap bitmap, int pixelInterspace) {
        // pixelInterspace must be at least 1. Samples step through the flattened row-major array,
        // so they wrap across rows. With width 100 and a step of 3, the row-1 sample is pixel 102,
        // which is column 2.
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int sum[] = new int[]{0, 0, 0};
        int sampleCount = 0;
        int[] intArray = new int[width*height];

        bitmap.getPixels(intArray, 0, width, 0, 0, width, height);
        for(int i = 0; i < intArray.length; i+=pixelInterspace) {
            int color = intArray[i];

            sum[0] += Color.red(color);
            sum[1] += Color.green(color);
            sum[2] += Color.blue(color);
            sampleCount++;
        }

        // Integer division truncates each channel average.
        int avgRed = sum[0] / sampleCount;
        int avgGreen = sum[1] / sampleCount;
        int avgBlue = sum[2] / sampleCount;
        return IliColorUtil.getLuminance(avgRed, avgGreen, avgBlue);
    }

    /**
     * Return the appropriate Text color to be used on a given background color with a given Luminance.
     * Returns the Soft_White/Soft_Black to enhance readability when given color is similar to the images avgLuminance. Returns the given color when not similar to the avgLuminance.
     * @param color The preferred text color
     * @param  imageLuminance The luminance of the background image
     * @return A better readable text color
     */
    public static int getAppropriateTextColor(int color, double imageLuminance) {
        // Luminance ranges 0–255. If the text and background differ by less than 128, the colour
        // is replaced. Example: white text (255) on an image of 200 differs by 55, so it becomes
        // soft_black.
        boolean unappropriateText = Math.abs(getLuminance(color) - imageLuminance) < 128;
        int returnColor;

        if (unappropriateText) {
            if (imageLuminance > 128)
                returnColor = ContextCompat.getColor(IliApplication.getInstance(), R.color.soft_black);
            else
                returnColor = ContextCompat.getColor(IliApplication.getInstance(), R.color.soft_white);
        } else
                returnColor = color;

        return returnColor;
    }

    /**
     * Calculates the Luminance of a given color using the formula: sqrt(0.299 * red^2 + 0.587 * green^2 + 0.114 * blue^2)
     *
     * @param red The red component
     * @param green The green component
     * @param blue The blue component
     * @return The Luminance of the given color
     */
    public static double getLuminance(int red, int green, int blue) {
        // Squares reach at most 255² = 65025, which fits in an int.
        red = (int) Math.pow(red, 2);
        green = (int) Math.pow(green, 2);
        blue = (int) Math.pow(blue, 2);

        // The weights sum to 1.0, so white gives 255 and black gives 0.
        return Math.sqrt((0.299 * red) + (0.587 * green) + (0.114 * blue));
    }

    /**
     * Same as {@link IliColorUtil#getLuminance(int, int, int)} but takes a color as parameter instead of separate RGB-values
     * @param color The color to measure
     * @return The Luminance of the given color
     */
    public static double getLuminance(int color) {
        int red = (int) Math.pow(Color.red(color), 2);
        int green = (int) Math.pow(Color.green(color), 2);
        int blue = (int) Math.pow(Color.blue(color), 2);

        return Math.sqrt((0.299 * red) + (0.587 * green) + (0.114 * blue));
    }

    /**
     * This is an instance method, unlike the rest of the class.
     */
    public void filterSidebarIcons(PageActivity currentPageActivity, ImageView icon) {
        icon.setColorFilter(currentPageActivity.getActionbarBackgroundColor());
    }

    public static int getIntFromRGBA(int r, int g, int b, int a) {
        // Packs into ARGB with alpha in the top byte. Masking keeps each part to 8 bits: r=255,
        // g=0, b=0, a=255 gives 0xFFFF0000.
        return ((a & 0xFF) << 24) |
                ((r & 0xFF) << 16) |
                ((g & 0xFF) << 8)  |
                ((b & 0xFF) << 0);
    }


}
