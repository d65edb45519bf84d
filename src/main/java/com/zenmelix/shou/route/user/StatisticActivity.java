/*
 * Shows a user's totals for views, likes and cash, each with a small line chart of per-cast
 * values, and opens the detail screen for one statistic when its chart is tapped. onCreate sets
 * the layout, binds the views, configures the charts and listeners, reads the user id from the
 * intent and starts loadData. loadData fetches the user through UserAPI and switches between the
 * progress, content and error views. Its success handler fills in the three numbers and draws each
 * chart from getChartValues through drawChart. The request's Subscription is kept in a field and
 * cancelled in onDestroy.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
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

public class StatisticActivity extends BaseActivity {

    private static final String TAG = StatisticActivity.class.getSimpleName();

    @Bind(R.id.progress)
    View mLoading;
    @Bind(R.id.error_container)
    View mErrorContainer;
    @Bind(R.id.retry_btn)
    TextView mRetryView;
    @Bind(R.id.content)
    View mContent;
    @Bind(R.id.num_views)
    TextView mViews;
    @Bind(R.id.num_likes)
    TextView mLikes;
    @Bind(R.id.num_show_cash)
    TextView mShowcash;
    @Bind(R.id.chart_views)
    LineChart viewsChart;

    @Bind(R.id.chart_likes)
    LineChart likesChart;

    @Bind(R.id.chart_cash)
    LineChart cashChart;

    /**
     * Id of the user whose statistics are shown. It is read from the "userId" extra that start
     * puts in, and passed on to the detail screen.
     */
    String userId;

    /**
     * Starts as an empty subscription so onDestroy can unsubscribe even if no request was made.
     * loadData replaces it with the live request.
     */
    private Subscription subscription = Subscriptions.empty();
    private UserAPI userAPI;
    private AppAPI appAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        userAPI = new UserAPI(this);
        appAPI = new AppAPI(this);
        setContentView(R.layout.activity_statistic);

        // Binding must follow setContentView so the views exist, and must come before initViews,
        // which uses the chart and retry fields.
        ButterKnife.bind(this);

        initViews();

        // userId has to be set before loadData, since the request is built from it.
        userId = getIntent().getStringExtra("userId");
        loadData();
    }

    private void initViews() {

        setupChart(viewsChart);

        setupChart(likesChart);

        setupChart(cashChart);

        // All three charts and the retry button share one listener, which tells them apart by view
        // id.
        viewsChart.setOnClickListener(clickListener);
        likesChart.setOnClickListener(clickListener);
        cashChart.setOnClickListener(clickListener);

        mRetryView.setOnClickListener(clickListener);
    }

    /**
     * Strips a chart down to its line: no grid background, no zooming, an empty description, and
     * no axes or legend.
     */
    private void setupChart(LineChart mChart) {
        mChart.setDrawGridBackground(false);
        mChart.setScaleEnabled(false);
        mChart.setDescription("");

        mChart.getXAxis().setEnabled(false);

        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);

        mChart.getLegend().setEnabled(false);

    }

    /**
     * Hides the error panel and shows progress, then subscribes to the user request. The success
     * handler shows the content and the error handler shows the error panel; both hide the
     * progress view.
     */
    final void loadData() {
        mErrorContainer.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);

        // bindActivity ties the request to this activity, so results are delivered on the main
        // thread while the activity is running.
        subscription = AppObservable.bindActivity(this, userAPI.show(userId))
                .subscribe(new Action1() {
                    @Override
                    public void call(Object obj) {
                        // The Action1 is raw, so the emitted object arrives as Object and is cast
                        // to User.
                        User user = (User) obj;
                        onUserLoaded(user);
                    }

                    public void onUserLoaded(User user) {
                        // Each total is written with one space of padding on either side, and its
                        // chart is then drawn from the per-cast values of the matching type.
                        mViews.setText(String.format(" %d ",user.num_views));
                        drawChart(viewsChart,getChartValues(user.casts, StatisticType.VIEWS),StatisticType.VIEWS);
                        mLikes.setText(String.format(" %d ",user.num_likes));
                        drawChart(likesChart,getChartValues(user.casts, StatisticType.LIKES),StatisticType.LIKES);
                        mShowcash.setText(String.format(" %d ",user.num_cash));
                        drawChart(cashChart,getChartValues(user.casts, StatisticType.CASHES),StatisticType.CASHES);

                        mContent.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.GONE);
                    }
                }, new Action1() {
                    @Override
                    public void call(Object obj) {
                        onError((Throwable) obj);
                    }

                    public void onError(Throwable throwable) {
                        // Error handling is handed to UserAPI.handlerError before the error panel
                        // with its retry button is shown.
                        UserAPI.handlerError(throwable, StatisticActivity.this);
                        mLoading.setVisibility(View.GONE);
                        mErrorContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    // values are taken in reverse order of the cast list
    private int[] getChartValues(List<Cast> castList, StatisticType type) {
        // A null cast list gives an empty array, so drawChart builds a chart with no points.
        int[] mValues = new int[0];
        if(castList != null && castList.size() >= 0) {
            mValues = new int[castList.size()];
            // j stays at the last index, so slot i reads cast j - i. For example, casts A, B and C
            // with 5, 7 and 9 views give 9, 7, 5.
            for(int i=castList.size()-1,j = castList.size()-1;i>=0;i--) {
                if (type == StatisticType.VIEWS) {
                    mValues[i] = castList.get(j - i).num_views;
                } else if (type == StatisticType.LIKES) {
                    mValues[i] = castList.get(j - i).num_likers;
                } else {
                    mValues[i] = castList.get(j - i).num_cash;
                }
            }
        }
        return mValues;
    }

    /**
     * Turns each value into an Entry whose x index is its position in the array. The entries form
     * one filled line data set with no circles, highlight or value labels, coloured by type, which
     * is set on the chart with a 500 ms horizontal animation.
     */
    final void drawChart(LineChart chart, int[] datas,StatisticType type) {
        ArrayList<LineDataSet> lineDataSetList = new ArrayList<>();
        ArrayList<Entry> lineEntries= new ArrayList<>();
        for (int i=0;i<datas.length;++i){
            lineEntries.add(new Entry(datas[i],i));
        }
        LineDataSet viewsDataSet = new LineDataSet(lineEntries, "dataLine1");
        viewsDataSet.setDrawCircles(false);
        viewsDataSet.setDrawFilled(true);
        viewsDataSet.setHighlightEnabled(false);
        viewsDataSet.setDrawValues(false);
        viewsDataSet.setLineWidth(2.5f);
        switch (type){
            case VIEWS:
                viewsDataSet.setColor(getResources().getColor(R.color.statistic_views));
                viewsDataSet.setFillColor(getResources().getColor(R.color.statistic_views_tra));
                break;
            case LIKES:
                viewsDataSet.setColor(getResources().getColor(R.color.statistic_likes));
                viewsDataSet.setFillColor(getResources().getColor(R.color.statistic_likes_tra));
                break;
            case CASHES:
                viewsDataSet.setColor(getResources().getColor(R.color.statistic_cashes));
                viewsDataSet.setFillColor(getResources().getColor(R.color.statistic_cashes_tra));
                break;
        }
        lineDataSetList.add(viewsDataSet);
        // LineData takes one x label per point, so buildLabels supplies exactly as many labels as
        // there are values.
        LineData data = new LineData(buildLabels(datas.length), lineDataSetList);
        chart.setData(data);
        chart.animateX(500);
    }

    /**
     * Returns count labels that are each a single space, so no text appears along the x positions.
     */
    private ArrayList<String> buildLabels(int count) {
        ArrayList<String> labels = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            labels.add(" ");
        }
        return labels;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.chart_views:
                    ShouApplication.logEvent(StatisticActivity.this, "statistic_analysis",
                            "Statistic open", "STATISTIC");
                    // The detail screen receives the same user id and the type as its ordinal.
                    StatisticDetailActivity.start(StatisticActivity.this, userId, StatisticType.VIEWS.ordinal());
                    break;
                case R.id.chart_likes:
                    ShouApplication.logEvent(StatisticActivity.this, "statistic_analysis",
                            "Statistic open", "STATISTIC");
                    StatisticDetailActivity.start(StatisticActivity.this, userId, StatisticType.LIKES.ordinal());
                    break;
                case R.id.chart_cash:
                    ShouApplication.logEvent(StatisticActivity.this, "statistic_analysis",
                            "Statistic open", "STATISTIC");
                    StatisticDetailActivity.start(StatisticActivity.this, userId, StatisticType.CASHES.ordinal());
                    break;
                case R.id.retry_btn:
                    // The retry button reruns the whole load, resetting the error and progress
                    // views.
                    loadData();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending user request so its handlers are not delivered after the activity is
        // destroyed.
        subscription.unsubscribe();
    }

    /**
     * Starts this screen for userId, stored under the same "userId" key that onCreate reads.
     */
    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, StatisticActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }
}
