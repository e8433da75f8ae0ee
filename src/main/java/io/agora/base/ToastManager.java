/*
 * Shows toasts from any thread by posting them to a Handler captured in init. It uses the stored
 * Application for strings, colors and views. init must run before any show call, because both
 * static fields start out null.
 */
package io.agora.base;

import android.app.Application;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

public class ToastManager {

    private static Application context;
    private static Handler handler;

    public static void init(Application context) {
        ToastManager.context = context;
        // new Handler() binds to the calling thread's Looper. init must therefore run on a thread
        // that has one, and every toast is shown on that thread.
        handler = new Handler();
    }

    public static void showShort(int resId) {
        showShort(context.getString(resId));
    }

    public static void showShort(String msg) {
        handler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public static void showErrorShort(int resId, int colorId) {
        showErrorShort(context.getResources().getString(resId), colorId);
    }

    /**
     * Replaces the toast's own view with an 18sp TextView colored from the colorId resource.
     */
    public static void showErrorShort(String msg, int colorId) {
        handler.post(() -> {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            TextView view = new TextView(context);
            view.setTextColor(context.getResources().getColor(colorId));
            view.setTextSize(18f);
            view.setText(msg);
            toast.setView(view);
            toast.show();
        });
    }
}
