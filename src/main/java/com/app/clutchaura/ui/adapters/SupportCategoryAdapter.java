/*
 * RecyclerView adapter that shows each category's title and message in an inflated row and reports
 * taps through a listener the caller supplies. The caller decides what a tap opens.
 */
package com.app.clutchaura.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.clutchaura.R;
import com.app.clutchaura.models.SupportCategoryData;

import java.util.List;

/** Lists the support categories; a tap hands that category to the listener. */
public class SupportCategoryAdapter extends RecyclerView.Adapter<SupportCategoryAdapter.ViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(SupportCategoryData data);
    }

    private final Context context;
    /**
     * The list is held by reference, not copied, so a caller that changes it must notify the
     * adapter itself.
     */
    private final List<SupportCategoryData> categoryList;
    private final OnCategoryClickListener listener;

    public SupportCategoryAdapter(Context context, List<SupportCategoryData> categoryList,
                                  OnCategoryClickListener listener) {
        this.context = context;
        this.categoryList = categoryList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself. Passing
        // the parent still lets the row's layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_support_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SupportCategoryData data = categoryList.get(position);
        holder.title.setText(data.getTitle());
        holder.message.setText(data.getMessage());
        // The listener is reset on every bind, so a recycled row reports the category it now
        // shows, not the one it showed before.
        holder.itemView.setOnClickListener(v -> listener.onCategoryClick(data));
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    /**
     * Looks up the two text views once per row, so binding avoids repeated findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.category_title);
            message = itemView.findViewById(R.id.category_message);
        }
    }
}
