/*
 * Minimal RecyclerView holder that only wraps the item view it is given.
 */
package io.agora.vlive.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VideoUserStatusHolder extends RecyclerView.ViewHolder {

    public VideoUserStatusHolder(View view) {
        super(view);
    }
}
