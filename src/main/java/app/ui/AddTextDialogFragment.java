/*
 * Shows a full-screen dialog with a transparent background where the user types text, starting
 * from an initial value, and passes any non-empty result to a TextListener. Callers open it with
 * show or showWithText, which put the initial text in the fragment arguments, and then call
 * setListener on the returned instance. onCreateView inflates the layout and onViewCreated wires
 * up the edit field and the Done button. Both the Done button and the keyboard's Done action lead
 * to onDoneClick, which hides the keyboard, dismisses the dialog and reports the text.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.spacemushrooms.stickery.R;

public class AddTextDialogFragment extends DialogFragment {
    /**
     * Used as the fragment manager tag when the dialog is shown.
     */
    public static final String TAG = AddTextDialogFragment.class.getSimpleName();
    private EditText editText;
    private InputMethodManager inputMethodManager;
    private TextView doneButton;
    /**
     * Stays null until setListener is called; while it is null, the entered text is dropped.
     */
    private TextListener listener;

    //shows the dialog fragment with an empty text
    public static AddTextDialogFragment show(AppCompatActivity appCompatActivity) {
        // An empty string means the edit field opens blank.
        return showWithText(appCompatActivity, "");
    }

    //shows the dialog fragment with the given text and returns it
    public static AddTextDialogFragment showWithText(AppCompatActivity appCompatActivity,
                                                     String text) {
        // The initial text is stored in the arguments bundle under extra_input_text, which
        // onViewCreated reads back; fragment arguments survive recreation of the fragment, unlike
        // plain fields.
        Bundle arguments = new Bundle();
        arguments.putString("extra_input_text", text);
        AddTextDialogFragment fragment = new AddTextDialogFragment();
        fragment.setArguments(arguments);
        // show commits the transaction asynchronously, so the returned fragment has no views yet;
        // setListener only stores a field, so calling it right after this is fine.
        fragment.show(appCompatActivity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window over the whole screen and clears the default window
            // background, so only the inflated layout is visible.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editText = view.findViewById(R.id.add_text_edit_text);
        // Makes the keyboard's action key report IME_ACTION_DONE, which onEditorAction turns into
        // a Done click.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        doneButton = view.findViewById(R.id.add_text_done_tv);

        //make sure keyboard is visible
        editText.requestFocus();
        editText.setOnEditorActionListener(this::onEditorAction);
        editText.setText(getArguments().getString("extra_input_text"));
        // The selection is set after setText so the cursor sits after the initial text; for
        // example, "Hello" puts it at position 5.
        editText.setSelection(editText.getText().length());
        // Forces the soft keyboard open together with the focus request above.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        doneButton.setOnClickListener(this::onDoneClick);
    }

    //sets the listener that receives the entered text
    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    //the interface that sends the inserted text
    public interface TextListener {

        /**
         * Receives only non-empty text, and only after the dialog has been dismissed.
         */
        void onTextEntered(String text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.studio_text_fragment, container, false);
    }

    private void onDoneClick(View view) {
        // When called from onEditorAction, the view is the edit field itself, so its window token
        // is the same dialog window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        dismiss();
        // The text is read after dismiss, from the EditText reference the field still holds; empty
        // text still closes the dialog but skips the listener.
        String text = editText.getText().toString();
        if ((!TextUtils.isEmpty(text)) && listener != null) {
            listener.onTextEntered(text);
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Any other action returns false, so the editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //Clicking Enter Key will behave as if user clicked on Done Button
            onDoneClick(textView);
            return true;
        }
        return false;
    }
}
