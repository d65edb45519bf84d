package com.zenmelix.shou;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

class ShouCashFragment$ViewHolder
{

    public ShouCashFragment$ViewHolder(View view)
    {
        ButterKnife.bind(this, view);
    }

    @Bind(R.id.shoucash_item_count)
    TextView shouCashCount;
    @Bind(R.id.shoucash_item_img)
    ImageView shouCashImageView;
    @Bind(R.id.shoucash_item_money)
    TextView shouCashMoney;
}
