/*
 * Dialog that asks whether to join a live room again or cancel. newInstance keeps the room and
 * handler in plain fields. Each button reports to the DialogHandler with the fragment's tag, the
 * positive one also passing the room, and then dismisses. show swallows IllegalStateException, and
 * dismiss does nothing once the activity is gone or finishing, otherwise dismissing with state
 * loss allowed.
 */
package io.agora.vlive.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import io.agora.vlive.R;
import io.agora.vlive.data.LiveRoom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUnleavedChannelDialogFragment extends DialogFragment {
    private final static Logger log = LoggerFactory.getLogger(CheckUnleavedChannelDialogFragment.class);

    private LiveRoom mLiveRoom;
    private DialogHandler mHandler;

    public interface DialogHandler {
        void onPositiveClicked(String tag, Object... data);

        void onNegativeClicked(String tag);
    }

    /**
     * Room and handler are set as fields, not as fragment arguments; onCreateDialog reads
     * mLiveRoom.name, so the room must be non-null.
     */
    public static final CheckUnleavedChannelDialogFragment newInstance(LiveRoom room, DialogHandler handler) {
        CheckUnleavedChannelDialogFragment dialog = new CheckUnleavedChannelDialogFragment();

        dialog.mHandler = handler;
        dialog.mLiveRoom = room;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must be a BaseActivity or this cast fails.
        BaseActivity activity = (BaseActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String message = getString(R.string.msg_leave_or_join_again, mLiveRoom.name);

        builder.setMessage(message)
        .setPositiveButton(R.string.label_join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mHandler != null) {
                    // Passes the room as the single data element so the handler can rejoin it.
                    mHandler.onPositiveClicked(getTag(), mLiveRoom);
                }

                dismiss();
            }
        })
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mHandler != null) {
                    mHandler.onNegativeClicked(getTag());
                }

                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);

        } catch (IllegalStateException e) {

        }

    }

    @Override
    public void dismiss() {
        // Skips dismissing when there is no live activity, and otherwise allows state loss so
        // dismissing after onSaveInstanceState does not throw.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        super.dismissAllowingStateLoss();
    }
}
