package io.agora.vlive.model;

import java.io.Serializable;

/**
 * WeChat user info, filled from the user info reply. Serializable because UserInfoData persists
 * it; renaming fields can break loading of saved data.
 */
public class WXUserInfo implements UserInfoInterface, Serializable {
    public String nickname;
    public String headimgurl;
}
