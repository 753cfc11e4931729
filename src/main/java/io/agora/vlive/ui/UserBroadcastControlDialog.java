/*
 * Dialog showing one user's avatar and name, with optional buttons to kick the user or to invite
 * or stop interaction. The caller sets the mode with setUIMode and then calls show, which stores
 * the handler, image path, uid, name and touch-outside flag before showing. onStart reads those
 * fields to fill the views. Each button dismisses the dialog and reports the dialog's tag, uid,
 * name and an action code to the DialogHandler; cancelling reports onNegativeClicked with the tag.
 */
package io.agora.vlive.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.agora.vlive.R;

public class UserBroadcastControlDialog extends DialogFragment {
    public static final int NO_CONTROL_UI = 0;
    public static final int SHOW_INVITE_INTERACTION = 1;
    public static final int SHOW_STOP_INTERACTION = 2;
    public static final int SHOW_KICK_FROM_ROOM = 3;

    private boolean mTouchOutside;
    private DialogHandler mHandler;

    private String mUrl;
    private int mUid;
    private String mName;
    /**
     * Defaults to NO_CONTROL_UI; setUIMode must be called before onStart for the buttons to
     * appear.
     */
    private int mMode;

    public void show(FragmentManager manager, String tag, DialogHandler handler,
                     String url, int uid, String name) {
        show(manager, tag, handler, url, uid, name, false);
    }

    /**
     * These values live only in fields, not in the arguments, so a fragment the system recreates
     * has them at their defaults and a null handler.
     */
    public void show(FragmentManager manager, String tag, DialogHandler handler,
                     String url, int uid, String name, boolean touchOutside) {
        mTouchOutside = touchOutside;
        mHandler = handler;
        mUrl = url;
        mUid = uid;
        mName = name;
        super.show(manager, tag);
    }

    public void setUIMode(int mode) {
        mMode = mode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater()
                .inflate(R.layout.user_broadcast_control_dialog, null));

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();
        RoundedImageView thumbnail = (RoundedImageView) dialog.findViewById(R.id.audience_thumbnail);

        // mUrl is read as a local file path. A null or empty path, or a file that fails to decode,
        // falls back to the default avatar.
        Bitmap bmp = TextUtils.isEmpty(mUrl) ? null : BitmapFactory.decodeFile(mUrl);
        if (bmp != null) {
            thumbnail.setImageBitmap(bmp);
        } else {
            thumbnail.setImageResource(R.drawable.icon_default_avatar);
        }

        TextView name = (TextView) dialog.findViewById(R.id.audience_name);
        name.setText(ConstantApp.stripeColon(mName));

        // With NO_CONTROL_UI the control container is never made visible here, so only the avatar
        // and name are shown.
        if (mMode != NO_CONTROL_UI) {
            LinearLayout container = (LinearLayout) dialog.findViewById(R.id.audience_control_container);

            Button kick = (Button) dialog.findViewById(R.id.kick_from_room);
            kick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    // The kick button always reports SHOW_KICK_FROM_ROOM, whatever the mode.
                    if (mHandler != null)
                        mHandler.onControlAction(getTag(), mUid, mName, SHOW_KICK_FROM_ROOM);
                }
            });

            Button control = (Button) dialog.findViewById(R.id.invite_interaction);
            // Only SHOW_INVITE_INTERACTION gets the invite label; any other non-zero mode, 2 or 3,
            // gets the stop label. The click passes mMode through unchanged, so in mode 3 this
            // button also reports 3.
            if (mMode == SHOW_INVITE_INTERACTION) {
                control.setText(R.string.label_invite_interaction);
            } else {
                control.setText(R.string.label_stop_interaction);
            }
            control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (mHandler != null)
                        mHandler.onControlAction(getTag(), mUid, mName, mMode);
                }
            });

            container.setVisibility(View.VISIBLE);
        }

        dialog.setCanceledOnTouchOutside(mTouchOutside);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel comes from Back or, when mTouchOutside is set, a tap outside; the tag lets one
        // handler tell several dialogs apart.
        dismissAllowingStateLoss();

        if (mHandler != null)
            mHandler.onNegativeClicked(getTag());
    }

    public interface DialogHandler {
        void onControlAction(String tag, int uid, String user, int mode);
        void onNegativeClicked(String tag);
    }
}
