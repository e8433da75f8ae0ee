package io.agora.sdk.mediator;

import android.view.SurfaceView;
import android.view.ViewGroup;

import io.agora.rtc.video.VideoCanvas;
import io.agora.sdk.manager.RtcManager;

/**
 * Shows a user's video in a container, in the SurfaceView already there or in a new one.
 */
public class VideoMediator {

    public static void setupLocalVideo(ViewGroup container, Integer uid) {
        if (container == null) return;
        RtcManager.instance().getSdk().setupLocalVideo(new VideoCanvas(surfaceIn(container), VideoCanvas.RENDER_MODE_HIDDEN, uid == null ? 0 : uid));
        RtcManager.instance().getSdk().startPreview();
    }

    /** renderMode is VideoCanvas.RENDER_MODE_HIDDEN (1) or RENDER_MODE_FIT (2). */
    public static void setupRemoteVideo(ViewGroup container, int uid, int renderMode) {
        if (container == null) return;
        RtcManager.instance().getSdk().setupRemoteVideo(new VideoCanvas(surfaceIn(container), renderMode, uid));
    }

    private static SurfaceView surfaceIn(ViewGroup container) {
        if (container.getChildAt(0) instanceof SurfaceView) return (SurfaceView) container.getChildAt(0);
        SurfaceView view = RtcManager.instance().createRendererView(container.getContext());
        container.addView(view, -1, -1);
        return view;
    }
}
