package io.agora.vlive.ui;

import android.view.View;

/**
 * Receives item interactions; item arrives as Object, so implementers must cast it.
 */
public interface ItemEventListener {
    void onItemDoubleClick(View view, Object item);

    // view click inside the item
    void onInternalViewClick(int viewId, View view, Object item);

    // whole item view main click
    void onItemClick(int position, Object item);
}
