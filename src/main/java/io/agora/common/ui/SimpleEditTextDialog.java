/*
 * A DialogFragment with a title and a single-line text field, whose own positive and negative
 * buttons report to a DialogHandler. show stores its arguments in fields before DialogFragment
 * takes over, and onCreateDialog builds the AlertDialog around the inflated layout. onStart, which
 * runs once the views exist, fills them and wires them up. A positive click returns the typed text
 * and the extra data, while a negative click or a cancel ends in onNegativeClicked.
 */
package io.agora.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.agora.vlive.R;

public class SimpleEditTextDialog extends DialogFragment {

    private boolean mTouchOutside;
    private String mTitle;
    private String mTextValue;
    private boolean mContentSet;

    private Object mExtraData;

    private DialogHandler mHandler;

    public void show(FragmentManager manager, String tag, DialogHandler handler,
                     String title, String defaultText) {
        show(manager, tag, handler, title, defaultText, false);
    }

    /**
     * touchOutside controls cancel on outside touch; the shorter overload passes false. Values are
     * kept in fields so onStart can read them.
     */
    public void show(FragmentManager manager, String tag, DialogHandler handler,
                     String title, String defaultText, boolean touchOutside) {
        mTouchOutside = touchOutside;
        mHandler = handler;

        mTitle = title;
        mTextValue = defaultText;

        super.show(manager, tag);
    }

    public void setExtraData(Object data) {
        mExtraData = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This flag is reset for each newly built Dialog so its first onStart fills in the default
        // text, the watcher and the outside-touch setting.
        mContentSet = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.simple_edit_text_dialog, null);
        builder.setView(v);

        return builder.create();
    }

    public void onStart() {
        // super.onStart shows the dialog and so creates its views, and the findViewById lookups
        // below depend on running after it.
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();

        TextView title = dialog.findViewById(R.id.single_line_title);
        title.setText(mTitle);

        final EditText editText = dialog.findViewById(R.id.single_line_content);

        /* disable positive button when edit text is empty */
        final Button positive = dialog.findViewById(R.id.positive_button);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the dialog close even after the host activity has
                // saved its state, where a plain dismiss would throw.
                dismissAllowingStateLoss();

                if (mHandler != null) {
                    // mExtraData is passed as a single Object, so extras always has length one and
                    // handlers find it at extras[0], even when it is null.
                    mHandler.onPositiveClicked(getTag(), editText.getText().toString(),
                            mExtraData);
                }
            }
        });

        Button negative = dialog.findViewById(R.id.negative_button);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();

                if (mHandler != null) {
                    mHandler.onNegativeClicked(getTag());
                }
            }
        });

        // The rest is set on the first start of each dialog only: a later start, as when the user
        // comes back to the app, keeps what was typed, its watcher and the outside-touch setting.
        if (mContentSet) {
            return;
        }
        mContentSet = true;

        // For example, a default of "abc" is shown with the cursor after the third character and
        // the button enabled, while a null or empty default leaves the field and the button as the
        // layout defines them.
        if(!TextUtils.isEmpty(mTextValue)) {
            editText.setText(mTextValue);
            editText.setSelection(mTextValue.length());
            positive.setEnabled(true);
        }

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean textEmpty = TextUtils.isEmpty(s);
                // This is checked again on each edit, so deleting the last character disables the
                // positive button and typing one enables it again.
                positive.setEnabled(!textEmpty);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });

        dialog.setCanceledOnTouchOutside(mTouchOutside);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back, or an outside touch when allowed, lands here and is reported the same way as the
        // negative button.
        dismissAllowingStateLoss();

        if (mHandler != null) {
            mHandler.onNegativeClicked(getTag());
        }
    }

    public interface DialogHandler {
        void onPositiveClicked(String tag, String text, Object... extras);

        void onNegativeClicked(String tag);
    }
}
