/*
 * Feeds a RecyclerView with the users of an audio-only view from a caller-owned list, using one
 * AudioUserStatusHolder per row. Binding shows the account without its "::" suffix, resets the
 * avatar, then loads the thumbnail file through LargeImageLoader or, when there is none, decodes
 * it directly. It also colours the avatar border by whether the volume is above zero. Row clicks
 * go back to the ItemEventListener with the position and data.
 */
package io.agora.vlive.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.agora.common.LargeImageLoader;
import io.agora.vlive.R;
import io.agora.vlive.model.BasicStatusData;
import io.agora.vlive.model.UserStatusWithExtraData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private final static Logger log = LoggerFactory.getLogger(AudioUserListAdapter.class);

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final ItemEventListener mListener;
    protected final ArrayList<UserStatusWithExtraData> mAudioUserList;

    private LargeImageLoader mImageLoader;

    public AudioUserListAdapter(Context context,
                                ArrayList<UserStatusWithExtraData> audioUserList,
                                LargeImageLoader loader,
                                ItemEventListener listener) {
        this.mContext = context;
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        this.mInflater = ((Activity) context).getLayoutInflater();
        this.mImageLoader = loader;
        this.mListener = listener;
        this.mAudioUserList = audioUserList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.audio_only_user_item, parent, false);
        return new AudioUserStatusHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AudioUserStatusHolder realHolder = (AudioUserStatusHolder) holder;
        final UserStatusWithExtraData data = mAudioUserList.get(position);

        // Logs every bind at debug level, including the data's toString.
        log.debug("onBindViewHolder " + position + " " + data + " " + realHolder + " " + realHolder.itemView);

        View itemLayout = realHolder.itemView;

        // Shows only the part of the account before "::", or the whole account when it has none.
        realHolder.mUserName.setText(ConstantApp.stripeColon(data.mAccount));

        // A reused row first drops the picture of the speaker it showed before.
        realHolder.mUserThumbnail.setImageResource(R.drawable.icon_default_avatar);
        if (!TextUtils.isEmpty(data.mThumbnail)) {
            // The thumbnail is a local path, turned into a file URI for both loading routes.
            String uriStr = Uri.fromFile(new File(data.mThumbnail)).toString();

            if (mImageLoader != null) {
                mImageLoader.bindImage(realHolder.mUserThumbnail, uriStr, 100);

            } else {
                Bitmap bitmap = null;
                try {
                    // With no loader the file is decoded on the calling thread during binding. An
                    // IOException or a null result keeps the default avatar.
                    bitmap = LargeImageLoader.decodeSampledBitmap(mContext, Uri.parse(uriStr), 100);
                } catch (IOException e) {

                }
                if (bitmap != null) {
                    realHolder.mUserThumbnail.setImageBitmap(bitmap);
                }
            }
        }

        // Any volume above zero gives the blue border, and zero or less the grey one. Because it
        // is set on every bind, a reused row never keeps the previous user's colour.
        int borderColor = (data.mVolume > 0) ? R.color.agora_blue : R.color.half_transparent_grey;
        realHolder.mUserThumbnail.setOutsideBorderColor(borderColor);

        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Reports the position and data captured at this bind, and does nothing
                    // without a listener.
                    mListener.onItemClick(position, data);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAudioUserList.size();
    }

    @Override
    public long getItemId(int position) {
        BasicStatusData status = mAudioUserList.get(position);

        // Mixes the uid with the identity hash of the account String object, not its text, so
        // equal accounts in separate String instances get different ids. For example, uid 7 with
        // identity hash 123 hashes "7123".
        return (String.valueOf(status.mUid) + System.identityHashCode(status.mAccount)).hashCode();
    }
}
