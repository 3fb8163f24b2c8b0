/*
 * Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth), which no registry here serves:
 * how the Tencent stand-in reports that a share could not be handed to QQ.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onError(String message);
}
