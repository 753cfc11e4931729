/*
 * A DialogFragment that lists strings and reports the tapped one to a DialogHandler set through
 * setDialogHandler, which may stay null. show stores the items and the outside-touch flag, and
 * onStart rebuilds the adapter and click listener each time it runs. A tap dismisses the dialog
 * and sends the tag, position and text, while a cancel sends onNegativeClicked.
 */
package io.agora.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.agora.vlive.R;

public class SimpleMenuDialog extends DialogFragment {

    protected boolean mTouchOutside;
    protected String[] items;

    private DialogHandler mHandler;

    public void show(FragmentManager manager, String tag, String[] content) {
        // This overload always allows cancelling by touching outside.
        mTouchOutside = true;
        items = content;

        super.show(manager, tag);
    }

    public void show(FragmentManager manager, String tag, String[] content, boolean touchOutside) {
        mTouchOutside = touchOutside;
        items = content;

        super.show(manager, tag);
    }

    public void setDialogHandler(DialogHandler handler) {
        mHandler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.simple_menu_dialog, null);
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        ListView listView = dialog.findViewById(R.id.simple_menu_list_view);

        // The adapter is rebuilt from items on every start, with one simple_menu_item row per
        // string.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_menu_item, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A negative position is ignored, leaving the dialog open.
                if (position < 0) {
                    return;
                }

                dismissAllowingStateLoss();

                if (mHandler != null) {
                    // The value comes from the adapter at that position, so for items {"A","B"} a
                    // tap on the second row reports position 1 and "B".
                    mHandler.onMenuItemClicked(getTag(), position, (String) parent.getAdapter().getItem(position));
                }
            }
        });

        dialog.setCanceledOnTouchOutside(mTouchOutside);
    }

    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch is reported as a negative choice, after the dialog is
        // dismissed.
        dismissAllowingStateLoss();

        if (mHandler != null) {
            mHandler.onNegativeClicked(getTag());
        }
    }

    public interface DialogHandler {
        void onMenuItemClicked(String tag, int position, String value);

        void onNegativeClicked(String tag);
    }
}
