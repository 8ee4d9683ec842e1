/*
 * Stand-in for the JMessage IM SDK's UserInfo, with only the members this project calls.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public class UserInfo {
    private final String userName;
    private final String appKey;

    public UserInfo(String userName, String appKey) {
        this.userName = userName;
        this.appKey = appKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * This stand-in stores no avatars.
     */
    public File getAvatarFile() {
        return null;
    }
}
