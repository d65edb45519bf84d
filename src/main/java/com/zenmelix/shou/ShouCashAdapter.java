/*
 * Fills ShouCashFragment's grid with one cell per cash product. Recycled cells are reused through
 * the fragment's ViewHolder, which is kept as the view's tag. The fragment hands over the list
 * with setItems and provides both the icon table and the formatted count string.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmelix.shou.api.model.ShouCash;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the cash products in ShouCashFragment: one cell per product with its money icon, its
 * price and the amount of cash it buys (the number in its product id "shoucashN").
 */
public class ShouCashAdapter extends BaseAdapter {
    private final ShouCashFragment fragment;
    private final LayoutInflater inflater;
    private List<ShouCash> items = new ArrayList<>();

    public ShouCashAdapter(ShouCashFragment fragment, Context context) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ShouCash> items) {
        // A null list becomes an empty one, so getCount returns 0. A non-null list is kept as
        // given, not copied.
        this.items = items != null ? items : new ArrayList<ShouCash>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setItems replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShouCashFragment.ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_shoucash, parent, false);
            holder = new ShouCashFragment.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ShouCashFragment.ViewHolder) convertView.getTag();
        }
        ShouCash shouCash = items.get(position);
        int[] icons = ShouCashFragment.moneyIconResIds;
        // Positions past the end of the icon table reuse its last icon: with four icons, position
        // 6 shows icons[3].
        holder.shouCashImageView.setImageResource(icons[Math.min(position, icons.length - 1)]);
        holder.shouCashMoney.setText(shouCash.price);
        holder.shouCashCount.setText(fragment.getString(R.string.shoucash_item_count, amountOf(shouCash.productId)));
        return convertView;
    }

    /**
     * Parses what follows the first "cash": "shoucash500" gives 500. A tail that is not a whole
     * number throws NumberFormatException.
     */
    private static int amountOf(String productId) {
        return Integer.parseInt(productId.substring(productId.indexOf("cash") + "cash".length()));
    }
}
