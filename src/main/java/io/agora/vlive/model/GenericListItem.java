/*
 * Immutable list row made of an id, an icon resource, an optional name and a description. The
 * shorter constructors chain to the full one, leaving the name null, and then the description too.
 */
package io.agora.vlive.model;

public class GenericListItem {
    public final int mId;
    public final int mIconRes;
    public final String mName;
    public final String mDesc;

    public GenericListItem(final int id, final int iconRes, final String name, final String desc) {
        mId = id;
        mIconRes = iconRes;
        mName = name;
        mDesc = desc;
    }

    public GenericListItem(final int id, final int iconRes, final String desc) {
        this(id, iconRes, null, desc);
    }

    public GenericListItem(final int id, final int iconRes) {
        this(id, iconRes, null);
    }
}
