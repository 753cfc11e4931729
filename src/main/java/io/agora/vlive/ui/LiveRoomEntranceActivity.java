/*
 * Room creation screen. onCreate starts the worker, initUIandEvent reads the client role from the
 * intent, and the create button sends the name and passphrase through AppUtil.createLiveRoom. The
 * OkHttp callback parses the reply on a background thread. On success it switches to the UI thread
 * to open LiveRoomActivity with the room's details, and closes this screen.
 */
package io.agora.vlive.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import io.agora.common.JsonUtil;
import io.agora.rtc.Constants;
import io.agora.vlive.MyApplication;
import io.agora.vlive.R;
import io.agora.vlive.data.LiveRoom;
import io.agora.vlive.util.AppUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a room with a name and an optional passphrase, then opens it as host. The server's
 * answer has the shape of the join answer: "success", and "room" or "reason".
 */
public class LiveRoomEntranceActivity extends BaseActivity {
    private final static Logger log = LoggerFactory.getLogger(LiveRoomEntranceActivity.class);

    private int mClientRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room_entrance);

        MyApplication application = (MyApplication) getApplication();
        // Must run here, before onPostCreate, because the button handler uses config() and http()
        // from the worker.
        application.initWorkerThread();
    }

    @Override
    protected void initUIandEvent() {
        // The role comes from the intent and defaults to broadcaster. It is passed on unchanged to
        // the room screen.
        mClientRole = getIntent().getIntExtra("C_Role", Constants.CLIENT_ROLE_BROADCASTER);
    }

    @Override
    protected void deInitUIandEvent() {
    }

    public void onCreateRoomClicked(View view) {
        // The name is trimmed, so a name of only spaces is caught as empty. The passphrase is sent
        // exactly as typed.
        final String name = ((EditText) findViewById(R.id.room_name)).getText().toString().trim();
        final String passphrase = ((EditText) findViewById(R.id.room_passphrase)).getText().toString();

        if (TextUtils.isEmpty(name)) {
            showShortToast(getString(R.string.msg_room_name_empty));
            return;
        }

        // The uid and account come from the engine config, and the reply arrives on one of
        // OkHttp's threads, not the UI thread.
        AppUtil.createLiveRoom(config().mUid, config().mAccount, name, passphrase, http(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String errorString = Log.getStackTraceString(e);
                log.error("onFailure " + call + " " + errorString);

                // showLongToast posts to the UI thread itself, so it is fine to call from this
                // callback thread.
                showLongToast(getString(R.string.msg_error_happened) + " " + errorString);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once. Its text is kept in result so that later errors
                // can still show it.
                String result = response.body().string();
                response.close();

                log.debug("onResponse createLiveRoom " + response + " " + result);

                try {
                    JSONObject object = new JSONObject(result);
                    // A missing "success", "room" or "reason" key makes getBoolean, getJSONObject
                    // or getString throw JSONException. The catch below then shows the raw reply.
                    if (object.getBoolean("success")) {
                        final LiveRoom room = JsonUtil.parse(object.getJSONObject("room").toString(), LiveRoom.class);

                        // Starting an activity and finishing this one must happen on the UI
                        // thread, so they are posted there from the network thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(LiveRoomEntranceActivity.this, LiveRoomActivity.class);
                                i.putExtra("C_Role", mClientRole);
                                i.putExtra("ecHANEL", room.name);
                                // These extra keys are the names LiveRoomActivity reads, so they
                                // must match it exactly.
                                i.putExtra("rth_create_uid_", (int) room.creator);
                                i.putExtra("rth_create_account", room.creatorNick);
                                i.putExtra("rpRpassphrase7eh", passphrase);
                                startActivity(i);
                                // Closes this screen so Back from the room does not return to the
                                // create form.
                                finish();
                            }
                        });
                    } else {
                        showLongToast(getString(R.string.msg_live_room_create_failed, object.getString("reason")));
                    }
                } catch (JSONException e) {
                    log.error(Log.getStackTraceString(e));
                    showLongToast(getString(R.string.msg_error_happened) + " " + result);
                }
            }
        });
    }
}
