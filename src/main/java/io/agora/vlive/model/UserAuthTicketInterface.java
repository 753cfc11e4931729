/*
 * Lets UserInfoData hold any ticket type while reading only its expiry.
 */
package io.agora.vlive.model;

public interface UserAuthTicketInterface {
    int expires();
}
