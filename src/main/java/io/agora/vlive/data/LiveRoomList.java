/*
 * Gson-mapped wrapper holding the room array read from a JSON "rooms" key.
 */
package io.agora.vlive.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LiveRoomList implements Serializable {
    @SerializedName("rooms")
    public LiveRoom[] rooms;
}
