package io.agora.vlive.model;

// just a holder, no meanings
public interface UserInfoInterface {
}
