// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served by any registry here): only the members this app calls.
package me.yokeyword.indexablerv;

import android.icu.text.AlphabeticIndex;
import android.icu.text.Collator;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Sorts its items by getFieldIndexBy in pinyin order and groups them under their index letter,
 * A to Z, then "#" for the rest. Each group is a title row followed by its content rows.
 */
public abstract class IndexableAdapter<T extends IndexableEntity> {
    /** A title row's letter (String) or a content row's item (T), in display order. */
    final List<Object> rows = new ArrayList<>();
    Runnable onChanged;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setDatas(List<T> datas) {
        AlphabeticIndex.ImmutableIndex<?> index = new AlphabeticIndex<>(Locale.CHINESE).buildImmutableIndex();
        Collator collator = Collator.getInstance(Locale.CHINESE);
        List<T> sorted = new ArrayList<>(datas == null ? Collections.<T>emptyList() : datas);
        Collections.sort(sorted, (a, b) -> {
            String la = letter(index, a), lb = letter(index, b);
            if (la.equals(lb)) return collator.compare(text(a), text(b));
            return la.equals("#") ? 1 : lb.equals("#") ? -1 : la.compareTo(lb);
        });
        rows.clear();
        String last = null;
        for (T item : sorted) {
            String letter = letter(index, item);
            if (!letter.equals(last)) rows.add(last = letter);
            rows.add(item);
        }
        if (onChanged != null) onChanged.run();
    }

    private static String text(IndexableEntity item) {
        return item.getFieldIndexBy() == null ? "" : item.getFieldIndexBy();
    }

    /** "A".."Z" by the text's first letter or pinyin initial, else "#". */
    private static String letter(AlphabeticIndex.ImmutableIndex<?> index, IndexableEntity item) {
        String label = index.getBucket(index.getBucketIndex(text(item))).getLabel();
        return label.length() == 1 && label.charAt(0) >= 'A' && label.charAt(0) <= 'Z' ? label : "#";
    }
}
