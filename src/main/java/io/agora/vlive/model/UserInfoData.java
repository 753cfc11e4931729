/*
 * Stores the signed-in user's uid, account, thumbnails, auth ticket, profile and last auth time in
 * one private app file using Java serialization. The constructor loads the file into this object.
 * Callers then change public fields and call save, which writes the whole object back, while clear
 * wipes the fields and deletes the file. load, save, copy and clear are synchronized on the
 * instance.
 */
package io.agora.vlive.model;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoData implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(UserInfoData.class);

    private static final String DATA_FILE_NAME = "(0013GX7x2lx";

    public int mUid;

    public String mAccount;

    public String mThumbnail;

    public String mRemoteThumbnail;

    /**
     * The ticket and mUserInfo must be Serializable for save to work; if either is not,
     * writeObject throws an IOException that save logs, and no file is written.
     */
    public UserAuthTicketInterface mUserTicket;

    public UserInfoInterface mUserInfo;

    public long mLastAuthTs;

    /**
     * Transient, so the Context is not written; a deserialized copy has a null context, which is
     * why load copies fields into this instance instead of using the copy.
     */
    private transient Context mContext;

    public UserInfoData(Context context) {
        mContext = context;

        load();
    }

    /**
     * A user counts as authorized whenever a ticket is present; expiry is not checked here.
     */
    public synchronized boolean hasAuth() {
        return mUserTicket != null;
    }

    /**
     * A missing or unreadable file only logs and leaves the fields at their defaults, for example
     * mUid 0 on a first run.
     */
    private synchronized void load() {
        try {
            FileInputStream inStream = mContext.openFileInput(DATA_FILE_NAME);
            byte[] bytes = new byte[inStream.available()];
            inStream.read(bytes);
            inStream.close();

            // deserialize
            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream oi = new ObjectInputStream(bi);

            // The file holds a single UserInfoData object, whose fields are copied onto this one.
            UserInfoData data = (UserInfoData) oi.readObject();
            copy(data);

            oi.close();
            bi.close();
        } catch (IOException e) {
            log.warn("User data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            log.debug("UserInfoData class error when loading " + e);
        }
    }

    public synchronized void save() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(this);

            // Serializes to memory first, so the file is opened only after serialization has
            // succeeded.
            byte[] bytes = bo.toByteArray();
            oo.close();
            bo.close();

            // MODE_PRIVATE replaces any earlier contents, and the sync call pushes the bytes to
            // storage before the file is closed.
            FileOutputStream outStream = mContext.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
            outStream.write(bytes);
            outStream.getFD().sync();
            outStream.close();
        } catch (IOException e) {
            log.debug("UserInfoData not found when saving " + e);
        }
    }

    private synchronized void copy(UserInfoData data) {
        this.mUid = data.mUid;
        this.mAccount = data.mAccount;

        this.mThumbnail = data.mThumbnail;
        this.mRemoteThumbnail = data.mRemoteThumbnail;

        this.mUserTicket = data.mUserTicket;
        this.mUserInfo = data.mUserInfo;

        this.mLastAuthTs = data.mLastAuthTs;
    }

    public synchronized void clear() {
        this.mUid = 0;
        this.mAccount = null;

        this.mThumbnail = null;
        this.mRemoteThumbnail = null;

        this.mUserTicket = null;
        this.mUserInfo = null;

        this.mLastAuthTs = 0;

        // Deletes the file as well, so a later constructor finds nothing to load and keeps these
        // cleared values.
        mContext.getFileStreamPath(DATA_FILE_NAME).delete();
    }
}
