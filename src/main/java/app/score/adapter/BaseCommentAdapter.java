/*
 * Subclasses supply the item layout id and convert, which fills a ViewHolder from one data
 * element. This class maps adapter positions to data indexes around the optional header and wires
 * item clicks.
 */
package app.score.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One layout per item, an optional header at adapter position 0. Each item view carries its data
 * index as tag, and a set listener receives that index.
 */
public abstract class BaseCommentAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    protected final Context context;
    private final int layoutId;
    private final List<T> data;
    private final View headerView;
    private OnItemClickListener listener;

    public BaseCommentAdapter(Context context, int layoutId, List<T> data) {
        // With no header, adapter positions and data indexes match.
        this(context, layoutId, data, null);
    }

    public BaseCommentAdapter(Context context, int layoutId, List<T> data, View headerView) {
        this.context = context;
        this.layoutId = layoutId;
        this.data = data;
        this.headerView = headerView;
    }

    public abstract void convert(ViewHolder holder, T item);

    public void setOnItemClickListener(OnItemClickListener l) {
        this.listener = l;
    }

    /**
     * Empty hooks that subclasses may override; this class never calls them.
     */
    public void refreshItem(T bean) {
    }

    public void refreshAudio(boolean b) {
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header holder wraps the given view itself rather than a new inflation.
            return new ViewHolder(headerView);
        }
        // Inflated against the parent with attachToRoot false, so the layout's parameters apply
        // and RecyclerView does the attaching.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The header gets no tag, no listener and no convert call.
        if (position < headerCount()) {
            return;
        }
        // For example, with a header, position 3 maps to data element 2.
        final int index = position - headerCount();
        holder.itemView.setTag(index);
        // The listener is read at bind time, so one set later reaches a view only after that view
        // is rebound.
        final OnItemClickListener l = listener;
        if (l != null) {
            holder.itemView.setOnClickListener(v -> l.onItemClick(v, index));
        }
        convert(holder, data.get(index));
    }

    @Override
    public int getItemCount() {
        // The header adds one row, e.g. 5 elements plus a header give 6.
        return data.size() + headerCount();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
