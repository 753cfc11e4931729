/*
 * Builds a dialog the host cannot cancel, for answering one broadcast request. newInstance stores
 * the asker's account, uid and quality label. onCreateDialog then chooses the message, the accept
 * label and both answer codes from whether that label equals audio_only. Either button sends one
 * of four control codes back to the asker through the activity's worker. The hosting activity must
 * be a BaseActivity, because answer casts to it.
 */
package io.agora.vlive.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import io.agora.vlive.R;
import io.agora.vlive.model.Message;

/**
 * Asks the host to accept or deny an audience member's request to broadcast, showing the asker's
 * network quality, or that the request is for audio only. The answer goes to the asker as a
 * broadcast control message.
 */
public class RequestBroadcastDialogFragment extends DialogFragment {

    /**
     * This value of the quality label switches the message, the accept label and both answer codes
     * to their audio-only variants.
     */
    private static final String AUDIO_ONLY = "audio_only";

    private String mAccount;
    private int mUid;
    private String mQuality;

    /**
     * @param quality a network quality label, or "audio_only" for an audio-only request
     */
    public static RequestBroadcastDialogFragment newInstance(String account, int uid, String quality) {
        RequestBroadcastDialogFragment dialog = new RequestBroadcastDialogFragment();

        dialog.mAccount = account;
        dialog.mUid = uid;
        dialog.mQuality = quality;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // TextUtils.equals accepts null, so a null quality counts as a normal request rather than
        // an audio-only one.
        final boolean audioOnly = TextUtils.equals(mQuality, AUDIO_ONLY);
        // Only the displayed name goes through ConstantApp.stripeColon; answer still addresses the
        // unstripped mAccount.
        String asker = ConstantApp.stripeColon(mAccount);

        // The audio-only text takes only the asker. The normal text also takes the quality label
        // as its second argument.
        String message = audioOnly ? getString(R.string.msg_request_broadcast_audio_only, asker)
                : getString(R.string.msg_request_broadcast, asker, mQuality);

        // The asker waits for an answer, so only the two buttons close the dialog.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(audioOnly ? R.string.label_accept_audio_only : R.string.label_accept,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The authorize code matches the request kind, so an audio-only
                                // request is never answered with the plain authorize code.
                                answer(audioOnly ? Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_AUTHORIZE_AUDIO_ONLY
                                        : Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_AUTHORIZE);
                            }
                        })
                .setNegativeButton(R.string.label_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(audioOnly ? Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_DENY_AUDIO_ONLY
                                : Message.APP_BROADCAST_CONTROL_MESSAGE.MSG_CODE_DENY);
                    }
                })
                .create();
    }

    /**
     * Sends the code as its decimal string in a broadcast-control message addressed to both the
     * asker's account and uid. getActivity must still return a BaseActivity when a button is
     * clicked.
     */
    private void answer(int code) {
        ((BaseActivity) getActivity()).worker().sendMessage(mAccount, mUid,
                Message.MSG_TYPE_BROADCAST_CONTROL, String.valueOf(code));
    }
}
