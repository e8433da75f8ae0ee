// Stand-in for the Agora MediaPlayer Kit (native-only, can't run on the JVM): only the members this app calls.
package io.agora.utils;

import android.util.Log;

public class LogUtil {
    public static void i(String msg) {
        Log.i("LogUtil", msg);
    }
}
