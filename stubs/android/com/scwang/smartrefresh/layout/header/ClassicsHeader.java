// Stand-in for SmartRefreshLayout 1.x (not served by any registry here): only the members this app calls.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** The text row shown at the top of a SmartRefreshLayout while it refreshes. */
public class ClassicsHeader extends TextView {
    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // The text never changes here; ClassicsHeader changes it with each pull state.
        setText("正在刷新...");
    }
}
