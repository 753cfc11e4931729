/*
 * Serializable auth ticket whose public fields hold the values of an authorization result; it can
 * be stored in UserInfoData as mUserTicket. Only expires_in is exposed through the ticket
 * interface. toString quotes the string fields and leaves the numeric fields bare.
 */
package io.agora.vlive.model;

import java.io.Serializable;

public class QQAuthTicket implements UserAuthTicketInterface, Serializable {
    public int ret;
    public String access_token;
    public String openid;
    public String pay_token;
    public int expires_in;
    public String pf;
    public String pfkey;
    public String msg;
    public String login_cost;
    public int query_authority_cost;
    public int authority_cost;

    @Override
    public String toString() {
        return "QQAuthTicket{" +
                "ret=" + ret +
                ", access_token='" + access_token + '\'' +
                ", openid='" + openid + '\'' +
                ", pay_token='" + pay_token + '\'' +
                ", expires_in=" + expires_in +
                ", pf='" + pf + '\'' +
                ", pfkey='" + pfkey + '\'' +
                ", msg='" + msg + '\'' +
                ", login_cost='" + login_cost + '\'' +
                ", query_authority_cost=" + query_authority_cost +
                ", authority_cost=" + authority_cost +
                '}';
    }

    /**
     * Returns expires_in unchanged, in whatever unit the ticket's source used.
     */
    @Override
    public int expires() {
        return expires_in;
    }
}
