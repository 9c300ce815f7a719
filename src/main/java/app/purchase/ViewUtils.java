/*
 * Shared helpers for colours, views, preferences and account state. All preference getters and
 * setters use the private "StickeryAndroid" file and read false or 0 for missing keys. Setters
 * write with apply, which updates memory at once and disk in the background. isFree and isPremium
 * call BillingManager's refreshPurchased on every use.
 */
package app.purchase;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.dorrolor.stickery.StickeryApp;

import java.util.Locale;
import java.util.Random;

public class ViewUtils {
  /**
   * Puts the alpha byte after the '#'. Opacity 0.5 rounds 127.5 to 128, which is "80", so
   * "#FF0000" becomes "#80FF0000"; 0.02 gives 5, padded to "05". Opacity must lie between 0 and 1
   * for a two-digit prefix.
   */
  public static String withAlpha(String hexCode, double opacity) {
    long opacityHex = Math.round(opacity * 255);
    String opacityValue = Long.toHexString(opacityHex);

    if (opacityValue.length() == 1) opacityValue = "0" + opacityValue;

    return hexCode.replace("#", "#" + opacityValue);
  }

  /**
   * Interpolates through ARGB over 200 ms, setting the text colour on each frame.
   */
  public static void animateTextColor(int colorFrom, int colorTo, TextView textView) {
    ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
    colorAnimator.setDuration(200);
    colorAnimator.addUpdateListener(animator -> updateTextColor(textView, animator));
    colorAnimator.start();
  }

  /**
   * Returns red, green and blue in that order, dropping alpha. Color.parseColor throws
   * IllegalArgumentException for an unknown colour string.
   */
  public static int[] parseColorComponents(String color) {
    int colorParsed = Color.parseColor(color);
    return new int[] {Color.red(colorParsed), Color.green(colorParsed), Color.blue(colorParsed)};
  }

  public static void disableView(View view) {
    view.setEnabled(false);
    view.setAlpha(0.1f);
  }

  /**
   * Uses the system density, so at 480 dpi the factor is 3 and 38 dp gives 114 px; the cast
   * truncates any fraction.
   */
  public static int dpToPx(float dp) {
    return (int) (dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
  }

  public static void enableView(View view) {
    view.setEnabled(true);
    view.setAlpha(0.8f);
  }

  public static Boolean getBooleanPref(String pref) {
    SharedPreferences prefs =
        StickeryApp.getInstance().appContext.getSharedPreferences(
            "StickeryAndroid", Context.MODE_PRIVATE);

    return prefs.getBoolean(pref, false);
  }

  public static int getIntPref(String pref) {
    SharedPreferences prefs =
        StickeryApp.getInstance().appContext.getSharedPreferences(
            "StickeryAndroid", Context.MODE_PRIVATE);

    return prefs.getInt(pref, 0);
  }

  /**
   * Returns 0 when no window service is available.
   */
  public static int getScreenWidth(Context context) {
    int result;
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (wm != null) {
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      result = size.x;
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * Current milliseconds followed by a random 0 to 9998 with no padding, so ids vary in length.
   */
  public static String generateId() {
    return String.format(
        Locale.getDefault(),
        "%s%d",
        Long.toString(System.currentTimeMillis()),
        new Random().nextInt(9999));
  }

  public static boolean isFree() {
    return !isPremium();
  }

  public static boolean isPremium() {
    BillingManager billingManager = BillingManager.Companion.getInstance();
    return billingManager.refreshPurchased();
  }

  private static void updateTextColor(TextView textView, ValueAnimator colorAnimator) {
    textView.setTextColor((int) colorAnimator.getAnimatedValue());
  }

  public static void setBooleanPref(String pref, Boolean value) {
    SharedPreferences prefs =
        StickeryApp.getInstance().appContext.getSharedPreferences(
            "StickeryAndroid", Context.MODE_PRIVATE);

    prefs.edit().putBoolean(pref, value).apply();
  }

  public static void setIntPref(String pref, int value) {
    SharedPreferences prefs =
        StickeryApp.getInstance().appContext.getSharedPreferences(
            "StickeryAndroid", Context.MODE_PRIVATE);

    prefs.edit().putInt(pref, value).apply();
  }
}
