/*
 * Builds the compositing layout for an RTMP stream from the local uid and a map keyed by uid, in
 * one of two modes picked by layoutMode. In both modes up to three remote uids become small tiles
 * along the bottom of the canvas, placed left to right in the map's iteration order. The local uid
 * is then written into the slot after them at zOrder 0. Only the map's keys are read, never its
 * views. Any other mode value returns a new layout with none of its fields set here.
 */
package io.agora.vlive.util;

import android.view.SurfaceView;
import android.view.ViewGroup;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoCompositingLayout;

import java.util.HashMap;

public class RTMPLayoutUtil {
    /**
     * The two values layoutMode is compared against; any other value skips both branches.
     */
    public static final int VIDEO_COMPOSITION_MODE_FLOAT = 1;
    public static final int VIDEO_COMPOSITION_MODE_TILE = 2;

    static public VideoCompositingLayout generateRTMPVideoCompositionLayout(
            int selfId, HashMap<Integer, SurfaceView> map, int layoutMode) {
        VideoCompositingLayout layout = new VideoCompositingLayout();
        if (layoutMode == VIDEO_COMPOSITION_MODE_FLOAT) {
            layout.canvasHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.canvasWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.backgroundColor = "#23b9dc";
            // The array is sized to the whole map, so slots past the last written index stay null
            // when entries are skipped, such as uid 0 or remotes after the third.
            layout.regions = new VideoCompositingLayout.Region[map.size()];
            int index = 0;

            for (HashMap.Entry<Integer, SurfaceView> entry : map.entrySet()) {
                // Uid 0 never gets a region, and once three remote tiles exist every further entry
                // is skipped.
                if (entry.getKey() == 0 || index >= 3){
                    continue;
                }

                VideoCompositingLayout.Region region = new VideoCompositingLayout.Region();
                if (entry.getKey() != selfId) {
                    region.uid = entry.getKey();
                    region.height = 0.33F;
                    region.width = 0.3F;
                    // Tiles are 0.3 wide with 0.025 gaps, since 108/360 equals 0.3: index 0 gives
                    // x 0.025, index 1 gives 0.05 + 0.3 = 0.35, index 2 gives 0.075 + 0.6 = 0.675,
                    // so the third tile ends at 0.975.
                    region.x = 0.025F * (index + 1) + 108 * 1.0 * index / 360;
                    // With height 0.33 the tiles end at 1.0 and sit on the bottom edge.
                    region.y = 0.67F;
                    // Remote tiles take zOrder 1 to 3 so they draw over the local region at 0.
                    region.zOrder = index + 1;
                    region.renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
                    layout.regions[index] = region;
                    index++;
                }
            }

            // The local user fills the whole canvas behind the others
            VideoCompositingLayout.Region region = new VideoCompositingLayout.Region();
            region.uid = selfId;
            region.height = 1F;
            region.width = 1F;
            region.x = 0F;
            region.y = 0F;
            region.zOrder = 0;
            region.renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
            // index now counts the remote tiles, so the local region follows them; with two
            // remotes it goes into slot 2.
            layout.regions[index] = region;
        } else if (layoutMode == VIDEO_COMPOSITION_MODE_TILE) {
            layout.canvasHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.canvasWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.backgroundColor = "#23cccc";
            layout.regions = new VideoCompositingLayout.Region[map.size()];
            int index = 0;

            for (HashMap.Entry<Integer, SurfaceView> entry : map.entrySet()) {
                if (entry.getKey() == 0 || index >= 3){
                    continue;
                }

                VideoCompositingLayout.Region region = new VideoCompositingLayout.Region();
                if (entry.getKey() != selfId) {
                    region.uid = entry.getKey();
                    // These tiles are shorter than in float mode, and 0.83125 + 0.16875 again puts
                    // their bottom at 1.0.
                    region.height = 0.16875;
                    region.width = 0.3;
                    region.x = 0.025F * (index + 1) + 108 * 1.0 * index / 360;
                    region.y = 0.83125;
                    region.zOrder = index + 1;
                    region.renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
                    layout.regions[index] = region;
                    index++;
                }
            }

            // The local user's height shrinks by one tile row per other user
            VideoCompositingLayout.Region region = new VideoCompositingLayout.Region();
            region.uid = selfId;
            // With two remotes the height is 1 - 0.3375 = 0.6625; with none it stays 1.
            region.height = 1 - (0.16875 * index);
            region.width = 1F;
            region.x = 0F;
            region.y = 0F;
            region.zOrder = 0;
            region.renderMode = VideoCanvas.RENDER_MODE_HIDDEN;
            layout.regions[index] = region;
        }
        // For an unknown mode this is the freshly built layout with nothing set.
        return layout;
    }
}
