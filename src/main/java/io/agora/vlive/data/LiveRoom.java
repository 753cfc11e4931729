/*
 * Plain serializable record for one live room, each field tied by Gson to a JSON key of the same
 * name, so a room can be read from JSON and passed around as one object.
 */
package io.agora.vlive.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LiveRoom implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("creator")
    public long creator;
    @SerializedName("creatorNick")
    public String creatorNick;
    @SerializedName("createTime")
    public long createTime;
    @SerializedName("hasPwd")
    public boolean hasPwd;
    @SerializedName("count")
    public int count;
}
