/*
 * Immutable pair of a uid and a display name, used as a message sender.
 */
package io.agora.vlive.model;

public class User {

    public final int uid;
    public final String name;

    public User(int uid, String name) {
        this.uid = uid;
        this.name = name;
    }

}
