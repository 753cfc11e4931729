/*
 * A SimpleMenuDialog whose layout adds a title above the list, while the list, clicks and cancel
 * behave exactly as in the parent. mTitle is set after super.show, which commits the fragment
 * transaction without running it at once, so onStart still sees the title.
 */
package io.agora.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.agora.vlive.R;

public class SimpleMenuDialogWithTitle extends SimpleMenuDialog {
    private String mTitle;

    public void show(FragmentManager manager, String tag, String title, String[] content) {
        super.show(manager, tag, content);
        mTitle = title;
    }

    public void show(FragmentManager manager, String tag, String title, String[] content, boolean touchOutside) {
        super.show(manager, tag, content, touchOutside);
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.simple_menu_dialog_with_title, null);
        builder.setView(v);

        return builder.create();
    }

    public void onStart() {
        // The parent's onStart shows the dialog and binds the list, so this layout must also
        // contain simple_menu_list_view. The title can only be looked up after that call.
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        TextView title = dialog.findViewById(R.id.simple_menu_title);
        title.setText(mTitle);
    }
}
