// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served by any registry here): only the members this app calls.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView showing an IndexableAdapter's title and content rows, with the index letters
 * down the right side: tapping one scrolls to its group and shows the letter in the overlay.
 */
public class IndexableLayout extends FrameLayout {
    private final RecyclerView list;
    private final LinearLayout indexBar;
    private final TextView overlay;
    private final Runnable hideOverlay;
    private IndexableAdapter<?> adapter;

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indexBar = new LinearLayout(context);
        indexBar.setOrientation(LinearLayout.VERTICAL);
        addView(indexBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        overlay = new TextView(context);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextSize(36);
        overlay.setTextColor(Color.WHITE);
        overlay.setBackgroundColor(Color.GRAY);
        overlay.setVisibility(GONE);
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        addView(overlay, new LayoutParams(size, size, Gravity.CENTER));
        hideOverlay = () -> overlay.setVisibility(GONE);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        list.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(final IndexableAdapter<T> adapter) {
        this.adapter = adapter;
        final RecyclerView.Adapter<RecyclerView.ViewHolder> rows = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return adapter.rows.get(position) instanceof String ? 0 : 1;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return viewType == 0 ? adapter.onCreateTitleViewHolder(parent) : adapter.onCreateContentViewHolder(parent);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Object row = adapter.rows.get(position);
                if (row instanceof String) adapter.onBindTitleViewHolder(holder, (String) row);
                else adapter.onBindContentViewHolder(holder, (T) row);
            }

            @Override
            public int getItemCount() {
                return adapter.rows.size();
            }
        };
        adapter.onChanged = () -> {
            rows.notifyDataSetChanged();
            showIndexBar();
        };
        list.setAdapter(rows);
        showIndexBar();
    }

    /** The colour of the overlay that shows the tapped index letter. */
    public void setOverlayStyle_MaterialDesign(int color) {
        // This only recolours the same centred overlay. In the library, this call switches to its
        // Material Design overlay style, as opposed to setOverlayStyle_Center.
        overlay.setBackgroundColor(color);
    }

    private void showIndexBar() {
        indexBar.removeAllViews();
        for (int i = 0; i < adapter.rows.size(); i++) {
            if (!(adapter.rows.get(i) instanceof String)) continue;
            final String letter = (String) adapter.rows.get(i);
            final int position = i;
            TextView view = new TextView(getContext());
            view.setText(letter);
            view.setPadding(16, 2, 16, 2);
            // The letters here react only to taps. The library's index bar also follows a finger
            // dragged along it.
            view.setOnClickListener(v -> jumpTo(letter, position));
            indexBar.addView(view);
        }
    }

    private void jumpTo(String letter, int position) {
        RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            list.scrollToPosition(position);
        }
        overlay.setText(letter);
        overlay.setVisibility(VISIBLE);
        removeCallbacks(hideOverlay);
        postDelayed(hideOverlay, 500);
    }
}
