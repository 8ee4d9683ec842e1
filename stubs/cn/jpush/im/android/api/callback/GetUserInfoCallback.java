/*
 * Stand-in for the JMessage IM SDK's GetUserInfoCallback, with only the member this project calls.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

public abstract class GetUserInfoCallback {
    public abstract void gotResult(int status, String desc, UserInfo userInfo);
}
