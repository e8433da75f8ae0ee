// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry here): only the members this app calls.
package com.umeng.socialize;

/** The app's WeChat keys, as the real SDK would send them to WeChat. */
public class PlatformConfig {
    static String weixinAppId, weixinAppSecret;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
        weixinAppSecret = appSecret;
    }
}
