/*
 * Checks the hidden dialog on the room list. Four calls to onSuperGodModeClicked show nothing and
 * a fifth shows the tagged dialog. Applying the dialog writes the decoder choice into the worker's
 * EngineConfig and keeps the encoder choice. Cancelling it leaves the config alone. The tap count
 * starts again after each opening.
 */
package io.agora.vlive;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.ui.LiveRoomListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The hidden taps on the room list that open the hardware-acceleration dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineeringModeTest {
    /**
     * The fragment tag the activity shows the dialog under, so the test can find it.
     */
    private static final String TAG = "SHOW_SUPER_GOD_UI_TAG";

    private static DialogFragment tap(LiveRoomListActivity list, int times) {
        for (int i = 0; i < times; i++) {
            // The view argument is null because the handler is called directly instead of through
            // a click.
            list.onSuperGodModeClicked(null);
        }
        TestSupport.idleFor(0);
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(TAG);
        // Returns the fragment only while its dialog is showing, so a dismissed fragment still in
        // the manager counts as no dialog.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    @Test
    public void fiveTapsOpenTheHardwareDialog() throws Exception {
        TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LiveRoomListActivity list = TestSupport.open(LiveRoomListActivity.class, null);
        EngineConfig config = ((MyApplication) RuntimeEnvironment.getApplication()).getWorkerThread().getEngineConfig();

        // Recorded first, to prove that applying the dialog leaves the encoder choice unchanged.
        boolean encoder = config.useHardwareAccelerationEncoder;
        // Four taps are one short of opening the dialog.
        assertNull(tap(list, 4));
        DialogFragment dialog = tap(list, 1);
        assertNotNull(dialog);
        ((CheckBox) dialog.getDialog().findViewById(R.id.use_hardware_acceleration_decoder)).setChecked(true);
        dialog.getDialog().findViewById(R.id.set_hardware_acceleration).performClick();
        TestSupport.idleFor(0);
        assertTrue(config.useHardwareAccelerationDecoder);
        assertEquals(encoder, config.useHardwareAccelerationEncoder);

        // After the dialog has opened, four more taps again show nothing, so the count restarts
        // instead of carrying over.
        assertNull(tap(list, 4));
        dialog = tap(list, 1);
        assertNotNull(dialog);
        ((CheckBox) dialog.getDialog().findViewById(R.id.use_hardware_acceleration_decoder)).setChecked(false);
        dialog.getDialog().cancel();
        TestSupport.idleFor(0);
        // Unchecking and then cancelling keeps the earlier true, so only the apply button writes
        // the config.
        assertTrue(config.useHardwareAccelerationDecoder);

        // This third round shows that a cancelled dialog also resets the count.
        assertNull(tap(list, 4));
        assertNotNull(tap(list, 1));
    }
}
