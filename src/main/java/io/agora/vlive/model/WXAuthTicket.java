/*
 * Serializable holder for an OAuth-style access ticket with public, unchecked fields. expires()
 * hands expires_in to callers through UserAuthTicketInterface.
 */
package io.agora.vlive.model;

import java.io.Serializable;

public class WXAuthTicket implements UserAuthTicketInterface, Serializable {
    public String access_token;
    /**
     * Raw lifetime value as stored; expires() returns it with no unit conversion or clock offset.
     */
    public int expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public String unionid;

    @Override
    public String toString() {
        return "WXAuthTicket{" +
                "access_token='" + access_token + '\'' +
                ", expires_in=" + expires_in +
                ", refresh_token='" + refresh_token + '\'' +
                ", openid='" + openid + '\'' +
                ", scope='" + scope + '\'' +
                ", unionid='" + unionid + '\'' +
                '}';
    }

    @Override
    public int expires() {
        return expires_in;
    }
}
