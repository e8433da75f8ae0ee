// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry here): only the members this app calls.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Sign-in through a platform app. No platform app is installed here, so getPlatformInfo fails
 * as the real SDK does without WeChat, unless a test gave the account with setTestAccount.
 */
public class UMShareAPI {
    public static final int ACTION_GET_PROFILE = 2;
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static Map<String, String> testAccount;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Test-only: the account data (uid, name, gender, iconurl...) the platform app returns; null to fail again. */
    public static void setTestAccount(Map<String, String> account) {
        testAccount = account;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        // Callbacks run before this returns here; the real SDK answers later, after the platform
        // app.
        listener.onStart(platform);
        if (testAccount != null) {
            listener.onComplete(platform, ACTION_GET_PROFILE, testAccount);
        } else {
            listener.onError(platform, ACTION_GET_PROFILE, new Throwable("没有安装" + platform));
        }
    }
}
