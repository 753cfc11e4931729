/*
 * Gives every item the same inset on all four sides, so neighbours sit two insets apart.
 */
package io.agora.vlive.ui.popup;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around every item of a popup grid, so neighbouring items keep a touch gap.
 */
public class ClickListDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public ClickListDecoration(Context context) {
        // 4 dp in pixels, for example 12 at density 3. The cast drops any fraction.
        mSpace = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
