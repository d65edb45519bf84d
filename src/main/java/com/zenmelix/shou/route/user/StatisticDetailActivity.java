/*
 * Shows one statistic of a user, chosen by the type extra (0, 1 or 2, shown as views, likes and
 * cash), as a total, a draggable line chart of per-cast values and a list of the user's casts.
 * onCreate reads the type, sets the title, binds and configures the views, then loads the user
 * through UserAPI. The success handler fills in the total and its label, hands the casts to the
 * adapter and draws the chart. Selecting a chart point sets selectedIndex to the matching list row
 * and refreshes the list; clearing the selection resets it to -1.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.zenmelix.shou.R;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class StatisticDetailActivity extends BaseActivity implements OnChartValueSelectedListener {

    private static final String TAG = StatisticDetailActivity.class.getSimpleName();
    @Bind(R.id.progress)
    View mLoading;
    @Bind(R.id.error_container)
    View mErrorContainer;
    @Bind(R.id.retry_btn)
    TextView mRetryView;
    @Bind(R.id.content)
    View mContent;

    @Bind(R.id.statistic_num)
    TextView mNum;
    @Bind(R.id.statistic_name)
    TextView mName;
    @Bind(R.id.chat1)
    LineChart mLineChart;
    @Bind(R.id.listView)
    ListView mListView;

    /**
     * List adapter fed with the loaded casts. It is created in initViews, before the first load.
     */
    StatisticAdapter adapter;

    private Subscription subscription = Subscriptions.empty();

    private UserAPI userAPI;
    private AppAPI appAPI;
    private String userId;
    /**
     * Row matching the selected chart point, or -1 when nothing is selected.
     */
    int selectedIndex = -1;
    /**
     * Which statistic is shown: 0 for views, 1 for likes, 2 for cash. It is set once from the
     * intent in onCreate and read by the load, chart-value and drawing code.
     */
    int type = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        userAPI = new UserAPI(this);
        appAPI = new AppAPI(this);

        // type is read before the layout and title so every later step sees its final value. A
        // missing extra gives 0.
        type = getIntent().getIntExtra("type", 0);

        setContentView(R.layout.activity_statistic_detail);
        // Any other value leaves the default title.
        switch (type) {
            case 0:
                setTitle(getResources().getString(R.string.activity_statistics_title_views));
                break;
            case 1:
                setTitle(getResources().getString(R.string.activity_statistics_title_like));
                break;
            case 2:
                setTitle(getResources().getString(R.string.activity_statistics_title_income));
                break;
        }

        // Binding must follow setContentView and come before initViews, which uses the chart, list
        // and retry fields.
        ButterKnife.bind(this);

        initViews();

        userId = getIntent().getStringExtra("userId");
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        subscription.unsubscribe();
    }

    private void initViews() {
        setupChart(mLineChart);
        // The activity itself handles point selection through onValueSelected and
        // onNothingSelected.
        mLineChart.setOnChartValueSelectedListener(this);

        adapter = new StatisticAdapter(this);
        mListView.setAdapter(adapter);

        mRetryView.setOnClickListener(clickListener);
    }

    /**
     * This chart can be dragged and zoomed along x only. Grid, description, axes and legend stay
     * hidden.
     */
    private void setupChart(LineChart mChart) {
        mChart.setDrawGridBackground(false);
        // enable dragging
        mChart.setDragEnabled(true);
        mChart.setScaleXEnabled(true);
        mChart.setScaleYEnabled(false);


        // no description text
        mChart.setDescription("");

        mChart.getXAxis().setEnabled(false);

        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);

        mChart.getLegend().setEnabled(false);

    }

    /**
     * Hides the error panel and shows progress, then requests the user. bindActivity ties delivery
     * to this activity's lifecycle on the main thread.
     */
    final void loadData() {
        mErrorContainer.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);

        subscription = AppObservable.bindActivity(this, userAPI.show(userId))
                .subscribe(new Action1() {
                    @Override
                    public void call(Object obj) {
                        // The raw Action1 delivers an Object, which is cast here to User.
                        User user = (User) obj;
                        onUserLoaded(user);
                    }

                    public void onUserLoaded(User user) {
                        // Each branch shows the total for the current type with one space of
                        // padding on each side. For a type outside 0 to 2 no branch runs, yet the
                        // content still becomes visible.
                        switch (type) {
                            case 0:
                                mNum.setText(String.format(" %d ", user.num_views));

                                // The adapter gets the same cast list the chart is built from,
                                // which keeps chart points and list rows in step.
                                adapter.setCasts(user.casts);
                                mName.setText(getResources().getString(R.string.activity_statistics_views));
                                drawChart(mLineChart, getChartValues(user.casts));
                                break;
                            case 1:
                                mNum.setText(String.format(" %d ", user.num_likes));
                                adapter.setCasts(user.casts);
                                mName.setText(getResources().getString(R.string.activity_statistics_likes));
                                drawChart(mLineChart, getChartValues(user.casts));
                                break;
                            case 2:
                                mNum.setText(String.format(" %d ", user.num_cash));
                                adapter.setCasts(user.casts);
                                mName.setText(getResources().getString(R.string.activity_statistics_income));
                                drawChart(mLineChart, getChartValues(user.casts));
                                break;
                        }

                        mContent.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.GONE);
                    }
                }, new Action1() {
                    @Override
                    public void call(Object obj) {
                        onError((Throwable) obj);
                    }

                    public void onError(Throwable throwable) {
                        // After UserAPI.handlerError deals with the failure, progress is hidden
                        // and the error panel with its retry button appears.
                        UserAPI.handlerError(throwable, StatisticDetailActivity.this);
                        mLoading.setVisibility(View.GONE);
                        mErrorContainer.setVisibility(View.VISIBLE);
                    }
                });
    }


    // values are taken in reverse order of the cast list
    private int[] getChartValues(List<Cast> castList) {
        // A null list yields an empty array, and so a chart with no points.
        int[] mValues = new int[0];
        if (castList != null && castList.size() >= 0) {
            mValues = new int[castList.size()];
            // Slot i takes cast j - i, where j is the last index. For example, three casts with 4,
            // 6 and 8 likers and type 1 give the array 8, 6, 4.
            for (int i = castList.size() - 1, j = castList.size() - 1; i >= 0; i--) {
                if (type == 0) {
                    mValues[i] = castList.get(j - i).num_views;
                } else if (type == 1) {
                    mValues[i] = castList.get(j - i).num_likers;
                } else {
                    mValues[i] = castList.get(j - i).num_cash;
                }
            }
        }
        return mValues;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // chart points run in reverse order of the list rows
        selectedIndex = adapter.getCount() - 1 - e.getXIndex();
        // Refreshing the list lets the rows redraw for the new selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected() {
        // -1 marks that no row is selected.
        selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one filled line with circles and no horizontal highlight line, each Entry taking its
     * array position as x index. Colours come from the type, and the chart animates along x for
     * 750 ms.
     */
    final void drawChart(LineChart chart, int[] datas) {
        ArrayList<LineDataSet> lineDataSetList = new ArrayList<>();
        ArrayList<Entry> lineEntries = new ArrayList<>();
        for (int i = 0; i < datas.length; ++i) {
            lineEntries.add(new Entry(datas[i], i));
        }
        LineDataSet viewsDataSet = new LineDataSet(lineEntries, "dataLine1");
        viewsDataSet.setDrawHorizontalHighlightIndicator(false);
        viewsDataSet.setDrawFilled(true);
        viewsDataSet.setHighlightEnabled(true);
        viewsDataSet.setDrawValues(false);
        viewsDataSet.setLineWidth(2.5f);
        viewsDataSet.setCircleSize(4.5f);
        viewsDataSet.setHighlightLineWidth(2f);
        switch (type) {
            case 0:

                viewsDataSet.setCircleColor(getResources().getColor(R.color.statistic_views));
                viewsDataSet.setColor(getResources().getColor(R.color.statistic_views));
                viewsDataSet.setFillColor(getResources().getColor(R.color.statistic_views_tra));
                viewsDataSet.setHighLightColor(getResources().getColor(R.color.statistic_views));

                break;
            case 1:
                viewsDataSet.setCircleColor(getResources().getColor(R.color.statistic_likes));
                viewsDataSet.setColor(getResources().getColor(R.color.statistic_likes));
                viewsDataSet.setFillColor(getResources().getColor(R.color.statistic_likes_tra));
                viewsDataSet.setHighLightColor(getResources().getColor(R.color.statistic_likes));
                break;
            case 2:
                viewsDataSet.setCircleColor(getResources().getColor(R.color.statistic_cashes));
                viewsDataSet.setColor(getResources().getColor(R.color.statistic_cashes));
                viewsDataSet.setFillColor(getResources().getColor(R.color.statistic_cashes_tra));
                viewsDataSet.setHighLightColor(getResources().getColor(R.color.statistic_cashes));
                break;
        }
        viewsDataSet.setHighlightLineWidth(1.5f);
        lineDataSetList.add(viewsDataSet);
        // LineData needs one label per point to cover every x index.
        LineData data = new LineData(buildLabels(datas.length), lineDataSetList);
        chart.setData(data);
        chart.animateX(750);
    }

    /**
     * The labels are single spaces, so nothing is written under the points.
     */
    private ArrayList<String> buildLabels(int count) {
        ArrayList<String> labels = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            labels.add(" ");
        }
        return labels;
    }

    /**
     * Only the retry button uses this listener, so any click reloads.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadData();
        }
    };

    /**
     * Opens the detail screen for userId with type as its statistic. StatisticActivity passes a
     * StatisticType ordinal here.
     */
    public static void start(Context context, String userId, int type) {
        Intent intent = new Intent(context, StatisticDetailActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
