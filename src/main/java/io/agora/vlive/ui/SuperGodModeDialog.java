/*
 * Dialog with two check boxes that edit the hardware encoder and decoder flags read from the host
 * BaseActivity's config(). Callers build it with newInstance, which keeps the touch-outside choice
 * and the DialogHandler in fields. The layout is inflated in onCreateDialog, and its views are
 * bound in onStart once the dialog exists. The Set button reports both box states to
 * onHardwareAcceleration, and cancelling reports onNegativeClicked; in both cases the dialog is
 * dismissed first.
 */
package io.agora.vlive.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import io.agora.vlive.R;

public class SuperGodModeDialog extends DialogFragment {
    private boolean mTouchOutside;
    private DialogHandler mHandler;

    /**
     * The arguments bundle stays empty, so a fragment the system recreates gets mTouchOutside
     * false and mHandler null; the null checks on mHandler then skip the callbacks.
     */
    public static final SuperGodModeDialog newInstance(boolean touchOutside, DialogHandler handler) {
        Bundle args = new Bundle();
        SuperGodModeDialog fragment = new SuperGodModeDialog();

        fragment.setArguments(args);
        fragment.mTouchOutside = touchOutside;
        fragment.mHandler = handler;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater()
                .inflate(R.layout.super_god_mode_dialog, null));

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog dialog = (AlertDialog) getDialog();
        final CheckBox useHardwareEncoder = (CheckBox) dialog.findViewById(
                R.id.use_hardware_acceleration_encoder);
        // The host must be a BaseActivity or this cast throws; the boxes are reset from its
        // current config each time the dialog starts.
        BaseActivity activity = (BaseActivity) getActivity();
        useHardwareEncoder.setChecked(activity.config().useHardwareAccelerationEncoder);

        final CheckBox useHardwareDecoder = (CheckBox) dialog.findViewById(
                R.id.use_hardware_acceleration_decoder);
        useHardwareDecoder.setChecked(activity.config().useHardwareAccelerationDecoder);

        Button set = (Button) dialog.findViewById(R.id.set_hardware_acceleration);
        set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAllowingStateLoss();

                if (mHandler != null)
                    mHandler.onHardwareAcceleration(useHardwareEncoder.isChecked(),
                            useHardwareDecoder.isChecked());
            }
        });

        dialog.setCanceledOnTouchOutside(mTouchOutside);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel covers Back and, when mTouchOutside is true, a tap outside.
        // dismissAllowingStateLoss avoids the exception a plain dismiss raises after the
        // activity's state is saved.
        dismissAllowingStateLoss();

        if (mHandler != null)
            mHandler.onNegativeClicked();
    }

    public interface DialogHandler {
        void onHardwareAcceleration(boolean encoderEnabled, boolean decoderEnabled);
        void onNegativeClicked();
    }
}
