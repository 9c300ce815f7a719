/*
 * Animator listener that dismisses its dialog when the animation ends or is cancelled, letting a
 * slide-out finish before the dialog closes; start and repeat are ignored.
 */
package app.purchase;

import android.animation.Animator;
import android.app.Dialog;

class DismissListener implements Animator.AnimatorListener {
  final Dialog dialog;

  DismissListener(Dialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onAnimationCancel(Animator animator) {
    dialog.dismiss();
  }

  @Override
  public void onAnimationEnd(Animator animator) {
    dialog.dismiss();
  }

  @Override
  public void onAnimationRepeat(Animator animator) {}

  @Override
  public void onAnimationStart(Animator animator) {}
}
