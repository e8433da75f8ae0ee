// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry here): only the members this app calls.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * open() shows a share panel listing the display list. Picking a platform shares to it: the
 * callback gets onStart, then onResult, as it would once that platform's app confirms the share.
 */
public class ShareAction {
    private final Activity activity;
    private UMWeb media;
    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.platforms = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void open() {
        String[] names = new String[platforms.length];
        for (int i = 0; i < names.length; i++) names[i] = platforms[i].toString();
        new AlertDialog.Builder(activity).setTitle(media == null ? null : media.getTitle())
                .setItems(names, (dialog, which) -> share(platforms[which])).show();
    }

    /**
     * Every pick ends in onResult here, never onError or onCancel, and no platform app is opened.
     */
    private void share(SHARE_MEDIA platform) {
        if (callback == null) return;
        callback.onStart(platform);
        callback.onResult(platform);
    }
}
