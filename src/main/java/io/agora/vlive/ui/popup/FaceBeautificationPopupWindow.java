/*
 * Builds the beauty popup once in the constructor. It seeds the switch and three of the sliders
 * from Constant's current beauty settings and wires every control to mHandler. show supplies that
 * handler and drops the window below the anchor. Each slider reports through LevelListener, which
 * turns progress into a fraction of the slider's maximum. mHandler must be set by show before the
 * user touches a control, because the listeners call it without a null check.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import io.agora.common.Constant;
import io.agora.vlive.R;

/**
 * Popup with the beauty effect switch and sliders for lightness, smoothness, redness and
 * contrast. Changes go to the UserEventHandler given to show(); slider levels are 0 to 1.
 */
public final class FaceBeautificationPopupWindow extends BasePopupWindow {

    public interface UserEventHandler {
        void onFBSwitch(boolean on);

        void onContrastLevelSet(float level);

        void onLightnessSet(float level);

        void onSmoothnessSet(float level);

        void onRednessSet(float level);
    }

    /**
     * Set only in show and read by the listeners when they fire, so a later show sends every
     * control's events to the new handler.
     */
    private UserEventHandler mHandler;

    public FaceBeautificationPopupWindow(Context context) {
        mCtx = context;
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View view = inflater.inflate(R.layout.face_beautification_popup, null);
        newPopupWindow(view, mCtx.getResources().getDimensionPixelOffset(R.dimen.my_popup_window_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Switch fbSwitch = (Switch) view.findViewById(R.id.fb_switch);
        // Checked before the listener is attached, so the initial state is never reported to
        // mHandler, which is still null at this point.
        fbSwitch.setChecked(Constant.BEAUTY_EFFECT_ENABLED);
        fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mHandler.onFBSwitch(isChecked);
            }
        });

        SeekBar lightness = (SeekBar) view.findViewById(R.id.fb_lightness);
        // A level of 0 to 1 becomes progress by multiplying by 100, so 0.7 gives 70. This
        // round-trips through LevelListener only when the slider's max is 100.
        lightness.setProgress((int) (Constant.BEAUTY_OPTIONS.lighteningLevel * 100));
        lightness.setOnSeekBarChangeListener(new LevelListener() {
            @Override
            void onLevel(float level) {
                mHandler.onLightnessSet(level);
            }
        });

        SeekBar smoothness = (SeekBar) view.findViewById(R.id.fb_smoothness);
        smoothness.setProgress((int) (Constant.BEAUTY_OPTIONS.smoothnessLevel * 100));
        smoothness.setOnSeekBarChangeListener(new LevelListener() {
            @Override
            void onLevel(float level) {
                mHandler.onSmoothnessSet(level);
            }
        });

        SeekBar redness = (SeekBar) view.findViewById(R.id.fb_redness);
        redness.setProgress((int) (Constant.BEAUTY_OPTIONS.rednessLevel * 100));
        redness.setOnSeekBarChangeListener(new LevelListener() {
            @Override
            void onLevel(float level) {
                mHandler.onRednessSet(level);
            }
        });

        // Unlike the other sliders, contrast is not seeded from Constant, so it starts at the
        // layout's own progress.
        SeekBar contrast = (SeekBar) view.findViewById(R.id.fb_contrast);
        contrast.setOnSeekBarChangeListener(new LevelListener() {
            @Override
            void onLevel(float level) {
                mHandler.onContrastLevelSet(level);
            }
        });
    }

    public void show(View parent, UserEventHandler handler) {
        synchronized (mUiLock) {
            mHandler = handler;
            mPopupWindow.getContentView().setBackgroundResource(R.drawable.rounded_corner_bg);
            // Shown below the anchor, shifted 16 pixels down.
            mPopupWindow.showAsDropDown(parent, 0, 16);
        }
    }

    @Override
    protected void closeWindow() {
        mPopupWindow.dismiss();
    }

    /**
     * Reports the user's slider moves as a level from 0 to 1.
     */
    private abstract static class LevelListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Subclasses pass the fraction on to one handler method.
         */
        abstract void onLevel(float level);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the user's drags are reported, so the setProgress seeding in the constructor
            // never reaches the handler.
            if (fromUser) {
                // Divides by the slider's own max: progress 35 of 100 gives 0.35.
                onLevel(progress / (float) seekBar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
