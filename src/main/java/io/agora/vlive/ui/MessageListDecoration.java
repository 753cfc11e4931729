/*
 * Sets each chat row's top and bottom offsets from its adapter position alone, so the gap between
 * rows never depends on the rows' contents.
 */
package io.agora.vlive.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical spacing for the chat list: neighbouring messages share the divider, the list ends get
 * the header gap.
 */
public class MessageListDecoration extends RecyclerView.ItemDecoration {
    int divider = 8;
    int header = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int totalCount = parent.getAdapter().getItemCount();
        int pos = parent.getChildAdapterPosition(view);

        // Two neighbours each give divider / 2 = 4, so adjacent rows sit 8 apart. A lone row is
        // both position 0 and the last, so it gets header on both sides.
        outRect.top = pos == 0 ? header : divider / 2;
        outRect.bottom = pos == totalCount - 1 ? header : divider / 2;
    }
}
