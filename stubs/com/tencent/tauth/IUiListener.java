/*
 * Stand-in for the QQ sign-in and share SDK: the answer to a sign-in, profile or share call.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
