/*
 * Lists casts for the owning StatisticDetailActivity and reads that activity's type and
 * selectedIndex afresh in every getView call. Type picks which count and colours a row shows, and
 * selectedIndex picks the highlighted row. setCasts swaps the list and redraws, while rows drawn
 * before type or selectedIndex change keep their old look until the list is redrawn.
 */
package com.zenmelix.shou.route.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.model.Cast;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of StatisticDetailActivity: one per cast, in list order, with its title and its value for
 * the activity's type (0 views, 1 likes, 2 income). The row at the activity's selectedIndex is
 * marked in the type's colour.
 */
public class StatisticAdapter extends BaseAdapter {
    private final StatisticDetailActivity activity;
    private List<Cast> casts = new ArrayList<>();

    public StatisticAdapter(StatisticDetailActivity activity) {
        this.activity = activity;
    }

    public void setCasts(List<Cast> casts) {
        // A null list becomes an empty one, so getCount never dereferences null.
        this.casts = casts != null ? casts : new ArrayList<Cast>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return casts.size();
    }

    @Override
    public Object getItem(int position) {
        return casts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not follow a cast across setCasts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may still carry another row's selection and background, which is why both
        // are reset below for every position.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_statistic_cast, parent, false);
        }
        Cast cast = casts.get(position);
        int value;
        int color;
        int selectedColor;
        if (activity.type == 0) {
            value = cast.num_views;
            color = R.color.statistic_views;
            selectedColor = R.color.statistic_views_tra;
        } else if (activity.type == 1) {
            value = cast.num_likers;
            color = R.color.statistic_likes;
            selectedColor = R.color.statistic_likes_tra;
        } else {
            value = cast.num_cash;
            color = R.color.statistic_cashes;
            selectedColor = R.color.statistic_cashes_tra;
        }
        ((TextView) convertView.findViewById(R.id.statistic_cast_title)).setText(cast.title);
        TextView valueView = (TextView) convertView.findViewById(R.id.statistic_cast_value);
        valueView.setText(String.valueOf(value));
        // getColor takes the resource id chosen above and returns the colour value.
        valueView.setTextColor(activity.getResources().getColor(color));
        // Example: with selectedIndex 2, only the third row gets selectedColor, and every other
        // row is set transparent.
        boolean selected = position == activity.selectedIndex;
        convertView.setSelected(selected);
        convertView.setBackgroundResource(selected ? selectedColor : android.R.color.transparent);
        return convertView;
    }
}
