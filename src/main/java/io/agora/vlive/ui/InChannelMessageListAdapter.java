/*
 * Adapter that shows a list of Message objects as rows in a RecyclerView. onCreateViewHolder
 * inflates the in_channel_message layout and wraps it in a MessageHolder that stores its sender,
 * content and divider views. onBindViewHolder fills those views from the message at the given
 * position. The list is kept by reference, so changes the caller makes to it appear after the
 * adapter is notified.
 */
package io.agora.vlive.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.agora.vlive.R;
import io.agora.vlive.model.Message;

import java.util.ArrayList;

public class InChannelMessageListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final Context mContext;
    protected final LayoutInflater mInflater;
    private ArrayList<Message> mMsglist;

    public InChannelMessageListAdapter(Context context, ArrayList<Message> msglist) {

        mContext = context;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        mInflater = ((Activity) mContext).getLayoutInflater();
        mMsglist = msglist;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.in_channel_message, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        Message message = mMsglist.get(position);
        MessageHolder messageHolder = (MessageHolder) holder;

        // A null or empty stripped name hides the sender label and uses the blue background. Both
        // branches set visibility and background because holders are reused, so a skipped branch
        // would keep the previous row's state.
        String userName = ConstantApp.stripeColon(message.getSender().name);
        if(TextUtils.isEmpty(userName)){
            messageHolder.msgSender.setVisibility(View.GONE);
            messageHolder.itemView.setBackgroundResource(R.drawable.rounded_bg_blue);
        }
        else{
            messageHolder.msgSender.setText(userName);
            messageHolder.msgSender.setVisibility(View.VISIBLE);
            messageHolder.itemView.setBackgroundResource(R.drawable.rounded_bg);
        }
        messageHolder.msgContent.setText(message.getContent());
        // internal messages are shown without the divider line
        if(message.getType() == Message.MSG_TYPE_APP_INTERNAL_MESSAGE)
            messageHolder.msgDivider.setVisibility(View.GONE);
        else
            messageHolder.msgDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mMsglist.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the message's hashCode, so it follows how Message defines hashCode.
        return mMsglist.get(position).hashCode();
    }

    /**
     * Looks up its child views once per inflated row, so binding does no findViewById calls.
     */
    public class MessageHolder extends RecyclerView.ViewHolder {
        public TextView msgSender;
        public TextView msgContent;
        public ImageView msgDivider;

        public MessageHolder(View itemView){
            super(itemView);
            msgSender = (TextView) itemView.findViewById(R.id.msg_sender);
            msgContent = (TextView) itemView.findViewById(R.id.msg_content);
            msgDivider = (ImageView) itemView.findViewById(R.id.msg_divider);
        }
    }
}
