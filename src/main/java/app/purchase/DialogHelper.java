/*
 * Builds and shows the app's custom dialogs: confirmation and option-picker sheets made of option
 * rows, a sticker preview, and one shared loading dialog. The loadingDialog field holds the last
 * loading dialog created. showLoadingDialog reuses it while it is showing, and updateLoadingText
 * and dismissLoading act on it from anywhere. Option rows come from createOptionItem, and the
 * dialog builders scan them for the "cancel" tag to give such rows a dismissing listener. The
 * option picker slides its rows in when shown and out again before dismissing through
 * DismissListener. Each dialog is shown before its window is made transparent and resized.
 */
package app.purchase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.spacemushrooms.stickery.R;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.StickeryApp;
import io.dorrolor.stickery.Views.ImageViewButton;

public class DialogHelper {
  /**
   * Last dialog created by showLoadingDialog. It stays set after dismissal, so the code checks
   * isShowing rather than only null.
   */
  private static Dialog loadingDialog;

  /**
   * Inflates a row with no parent and picks one of four text colours by type; types 2 and 4 share
   * one, and any other type keeps the layout's colour. Type 2 also sets the "cancel" tag that the
   * dialog builders test on the option views they receive. The listener goes on the text view, not
   * on the returned root.
   */
  public static View createOptionItem(String title, int type, View.OnClickListener onClickListener) {
    final LayoutInflater inflater = LayoutInflater.from(StickeryApp.getAppContext());
    final View option = inflater.inflate(R.layout.option_item, null);

    final TextView textView = option.findViewById(R.id.optionItemValue);
    textView.setText(title);

    if (type == 0) textView.setTextColor(Color.parseColor("#181818"));
    else if (type == 1) textView.setTextColor(Color.parseColor("#FF3B3B"));
    else if (type == 2) {
      textView.setTextColor(Color.parseColor("#A5A5A5"));
      textView.setTag("cancel");
    } else if (type == 3) textView.setTextColor(Color.parseColor("#1A83DB"));
    else if (type == 4) textView.setTextColor(Color.parseColor("#A5A5A5"));

    textView.setOnClickListener(onClickListener);
    return option;
  }

  /**
   * Safe to call repeatedly or before any loading dialog exists.
   */
  public static void dismissLoading() {
    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
  }

  private static void dismissOnCancel(Dialog dialog, View view) {
    dialog.dismiss();
  }

  /**
   * Slides the container down by 38 dp per option plus 60 dp; for example, 3 options move 174 dp,
   * the same offset showOptionPicker starts from. DismissListener then dismisses the dialog when
   * the 200 ms animation ends or is cancelled.
   */
  private static void slideOutOptions(
      LinearLayout container, View[] options, Dialog dialog, View view) {
    container
        .animate()
        .translationY(ViewUtils.dpToPx(options.length * 38) + ViewUtils.dpToPx(60))
        .setDuration(200)
        .setListener(new DismissListener(dialog))
        .start();
  }

  private static void dismissOnClose(Dialog dialog, View view) {
    dialog.dismiss();
  }

  /**
   * The context must be an AppCompatActivity for the cast. The loading dialog is dismissed only
   * while it is showing and that activity is not finishing. Then a confirm dialog shows the
   * message as its title with a single close row of type 2, and any exception from building it is
   * swallowed.
   */
  public static void showAlert(Context context, String message) {
    if (loadingDialog != null) {
      if (loadingDialog.isShowing() && !((AppCompatActivity) context).isFinishing()) {
        loadingDialog.dismiss();
      }
    }

    try {
      showConfirmDialog(
          context,
          message,
          null,
          createOptionItem(context.getResources().getString(R.string.close), 2, null));
    } catch (Exception ignored) {
    }
  }

  public static Dialog showConfirmDialog(Context context, String title, String name, View... options) {
    Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.confirm_dialog);

    TextView titleTextView = (TextView) dialog.findViewById(R.id.titleDialog);
    titleTextView.setText(title);

    TextView nameTextView = (TextView) dialog.findViewById(R.id.nameDialog);

    // With a name, the name view shows it and the title shrinks to 16 sp at 70% opacity. Without
    // one, the name view is removed from the layout.
    if (name != null) {
      nameTextView.setText(name);
      titleTextView.setTextSize(16);
      titleTextView.setAlpha(.7f);
    } else {
      nameTextView.setVisibility(View.GONE);
    }

    LinearLayout optionsContainer = (LinearLayout) dialog.findViewById(R.id.optionsContainer);

    // Rows are added in the order given. A row tagged "cancel" has its click listener replaced by
    // one that dismisses this dialog, while other rows keep the listener given to
    // createOptionItem.
    for (View option : options) {
      optionsContainer.addView(option);
      if (option.getTag() != null && option.getTag().equals("cancel"))
        option.setOnClickListener(view -> dismissOnCancel(dialog, view));
    }

    dialog.show();

    // Window settings are applied after show(): a transparent background, full width and content
    // height.
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    return dialog;
  }

  public static void showLoading(Context context, String message) {
    DialogHelper.showLoadingDialog(context, message, false);
  }

  /**
   * If the shared dialog is showing, only its text changes and useDarkStyle is ignored. Otherwise
   * a new ProgressDialog replaces the field, is shown, and then gets the dark or light layout.
   * Every exception is swallowed, so a failure surfaces no error.
   */
  public static void showLoadingDialog(Context context, String message, boolean useDarkStyle) {
    boolean alreadyShowing = false;

    try {
      if (loadingDialog != null) {
        if (loadingDialog.isShowing()) {
          alreadyShowing = true;
        }
      }

      if (alreadyShowing) {
        DialogHelper.updateLoadingText(message);
      } else {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        loadingDialog = progressDialog;

        loadingDialog.show();

        if (useDarkStyle) {
          loadingDialog.setContentView(R.layout.loading_dialog_dark);
        } else {
          loadingDialog.setContentView(R.layout.loading_dialog);
        }

        TextView progressText = (TextView) loadingDialog.findViewById(R.id.progressBarText);
        progressText.setText(message);

        // An empty message hides the text line.
        if (!message.equalsIgnoreCase("")) {
          progressText.setVisibility(View.VISIBLE);
        } else {
          progressText.setVisibility(View.GONE);
        }

        loadingDialog
            .getWindow()
            .setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setTitle("");
        // The back key and outside taps do not close it; dismissLoading and showAlert do.
        loadingDialog.setCancelable(false);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Tapping the background or any "cancel" row runs the slide-out and then dismisses. Other rows
   * keep their own listeners and do not close the picker themselves.
   */
  public static Dialog showOptionPicker(Context context, View... options) {
    final Dialog optionsDialog = new Dialog(context);
    optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    optionsDialog.setContentView(R.layout.option_picker);

    RelativeLayout dialogContainer = (RelativeLayout) optionsDialog.findViewById(R.id.parentDialog);
    LinearLayout optionsContainer = (LinearLayout) optionsDialog.findViewById(R.id.optionsContainer);

    View.OnClickListener actionOnClick = view -> slideOutOptions(optionsContainer, options, optionsDialog, view);

    for (View option : options) {
      optionsContainer.addView(option);
      if (option.getTag() != null && option.getTag().equals("cancel")) {
        option.setOnClickListener(actionOnClick);
      }
    }

    // First jumps the container off screen with no duration. After a 200 ms delay it then slides
    // over 200 ms to 15 dp above its resting place.
    optionsContainer.animate()
            .translationY(ViewUtils.dpToPx(options.length * 38) + ViewUtils.dpToPx(60))
            .setDuration(0)
            .start();

    optionsContainer.animate()
            .translationY(ViewUtils.dpToPx(-15))
            .setDuration(200)
            .setStartDelay(200)
            .start();

    dialogContainer.setOnClickListener(actionOnClick);

    optionsDialog.show();

    // The window fills the screen, so taps outside the rows reach dialogContainer's listener. The
    // layout-stable flag is set, and on Lollipop and later the window draws the system bar
    // backgrounds.
    Window window = optionsDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      }
    }

    return optionsDialog;
  }

  /**
   * The options button is made invisible but keeps its space when useAlternateButton is true. The
   * tray marker shows only when sticker.is_tray_icon is set. A null stickerImage leaves the
   * layout's own image.
   */
  public static Dialog showStickerDialog(
          Context context, Sticker sticker, Bitmap stickerImage, boolean useAlternateButton, View.OnClickListener onOptionsClick) {
    final Dialog dialog = new Dialog(context);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.sticker_dialog);

    Button optionsButton = (Button) dialog.findViewById(R.id.optionsButton);
    ImageViewButton closeButton = (ImageViewButton) dialog.findViewById(R.id.closeButton);
    ImageView stickerImageView = (ImageView) dialog.findViewById(R.id.stickerImage);

    optionsButton.setVisibility(useAlternateButton ? View.INVISIBLE : View.VISIBLE);
    dialog.findViewById(R.id.tray_icon).setVisibility(sticker.is_tray_icon ? View.VISIBLE : View.INVISIBLE);
    if (stickerImage != null) stickerImageView.setImageBitmap(stickerImage);

    closeButton.setOnClickListener(view -> dismissOnClose(dialog, view));
    optionsButton.setOnClickListener(onOptionsClick);

    dialog.show();

    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    return dialog;
  }

  /**
   * Does nothing unless the shared loading dialog exists and is showing. An empty message hides
   * the text line; any other message is shown.
   */
  public static void updateLoadingText(String message) {
    if (loadingDialog != null) {
      if (!loadingDialog.isShowing()) return;

      TextView progressText = (TextView) loadingDialog.findViewById(R.id.progressBarText);
      
      if (!message.equalsIgnoreCase("")) {
        progressText.setVisibility(View.VISIBLE);
      } else {
        progressText.setVisibility(View.GONE);
      }

      progressText.setText(message);
    }
  }
}
