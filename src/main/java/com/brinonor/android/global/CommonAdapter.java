package com.brinonor.android.global;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A list adapter over one item layout; subclasses bind the rows.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<SimpleViewHolder> {
    private final int layoutId;
    private ArrayList<T> data;
    private Function1<T, Unit> onItemClickCallback;

    public CommonAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public ArrayList<T> getData() {
        return data;
    }

    /** Replaces the rows and redraws the list. */
    public void setData(ArrayList<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public Function1<T, Unit> getOnItemClickCallback() {
        return onItemClickCallback;
    }

    public void setOnItemClickCallback(Function1<T, Unit> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return SimpleViewHolder.Companion.createViewHolder(parent, layoutId);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
