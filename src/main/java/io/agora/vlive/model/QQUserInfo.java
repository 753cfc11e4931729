/*
 * Serializable profile record that UserInfoData can hold as mUserInfo through the marker
 * interface. Its fields are plain public values, and toString prints each string field in quotes
 * except gender.
 */
package io.agora.vlive.model;

import java.io.Serializable;

public class QQUserInfo implements UserInfoInterface, Serializable {
    public int ret;
    public String nickname;
    public String gender;
    public String province;
    public String city;
    public String figureurl_qq_1;
    public String figureurl_qq_2;

    @Override
    public String toString() {
        return "QQUserInfo{" +
                "ret=" + ret +
                ", nickname='" + nickname + '\'' +
                ", gender=" + gender +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", figureurl_qq_1='" + figureurl_qq_1 + '\'' +
                ", figureurl_qq_2='" + figureurl_qq_2 + '\'' +
                '}';
    }
}
