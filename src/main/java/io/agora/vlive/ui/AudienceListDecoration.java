/*
 * Sets the left and right gaps around each audience item. Inner sides get divider / 2 = 3 px, so
 * neighbours sit 6 px apart, while the outer side of the first and last items gets header = 4 px.
 */
package io.agora.vlive.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AudienceListDecoration extends RecyclerView.ItemDecoration {
    int divider = 6;
    int header = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int totalCount = parent.getAdapter().getItemCount();
        int pos = parent.getChildAdapterPosition(view);

        outRect.left = outRect.right = divider;
        // With a single item, position 0 is also the last one; this branch wins and gives left 4,
        // right 3.
        if (pos == 0) {
            outRect.left = header;
            outRect.right = divider / 2;

        } else if (pos == totalCount - 1) {
            outRect.left = divider / 2;
            outRect.right = header;

        } else {
            outRect.left = outRect.right = divider / 2;
        }
    }
}
