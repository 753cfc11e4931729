/*
 * createHolder calls these; onItemClick fires only after a confirmed single tap.
 */
package io.agora.vlive.ui;

import android.view.View;

/**
 * Receives taps on a video item; the item is the bound VideoStatusData.
 */
public interface VideoViewEventListener {
    void onItemDoubleClick(View v, Object item);

    void onItemClick(View v, Object item);
}
