package io.agora.vlive.data;

import com.google.gson.annotations.SerializedName;

/**
 * A signaling message as sent on the wire: {"t": type, "c": content}.
 */
public class InAppMsg {
    @SerializedName("t")
    public int t;
    @SerializedName("c")
    public String c;
}
