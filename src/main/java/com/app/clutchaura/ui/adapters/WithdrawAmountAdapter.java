/*
 * RecyclerView adapter for withdraw amounts with a single selection. A tap records the row's data
 * object, rebinds every row so only that one shows as selected, then tells the listener.
 * clearSelection drops the mark without calling the listener.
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
import com.app.clutchaura.models.WithdrawAmountData;

import java.util.List;

/** Lists the withdraw amounts; a tap marks that row, one at a time, and hands it to the listener. */
public class WithdrawAmountAdapter extends RecyclerView.Adapter<WithdrawAmountAdapter.ViewHolder> {

    public interface OnAmountSelectedListener {
        void onAmountSelected(WithdrawAmountData amountData);
    }

    private final Context context;
    private final List<WithdrawAmountData> amountList;
    private final OnAmountSelectedListener listener;
    /**
     * Compared by identity, so once the list is filled with new objects no row matches and nothing
     * shows as selected. Null means no pick.
     */
    private WithdrawAmountData selected;

    public WithdrawAmountAdapter(Context context, List<WithdrawAmountData> amountList,
                                 OnAmountSelectedListener listener) {
        this.context = context;
        this.amountList = amountList;
        this.listener = listener;
    }

    public void clearSelection() {
        selected = null;
        // Rebinds every row, since any one of them may still be showing the old mark.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_withdraw_amount, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WithdrawAmountData data = amountList.get(position);
        holder.value.setText(data.getValue());
        // Shows the raw points string with a suffix: "500" becomes "500 points".
        holder.points.setText(data.getPoints() + " points");
        // Set on every bind because a recycled row keeps the selected state of the row it showed
        // before.
        holder.itemView.setSelected(data == selected);
        holder.itemView.setOnClickListener(v -> {
            selected = data;
            // The full rebind clears the previous mark: tapping row 2 after row 1 unmarks row 1
            // before the listener hears of row 2.
            notifyDataSetChanged();
            listener.onAmountSelected(data);
        });
    }

    @Override
    public int getItemCount() {
        return amountList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView value;
        final TextView points;

        ViewHolder(View itemView) {
            super(itemView);
            value = itemView.findViewById(R.id.amount_value);
            points = itemView.findViewById(R.id.points_subtitle);
        }
    }
}
