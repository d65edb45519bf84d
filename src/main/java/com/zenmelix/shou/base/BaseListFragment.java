/*
 * Fragment that is its own ListAdapter. It keeps the rows in mObjects, tells the observers
 * registered by the list through a DataSetObservable, and in onViewCreated finds the list plus its
 * progress, empty and error views. fetchList subscribes to an Rx Observable bound to the fragment,
 * replaces the rows with each emitted list and attaches itself as the list's adapter on the first
 * result. onFetchFinished then chooses between the list, empty and error views. The class is
 * abstract and does not implement getView, so subclasses supply the row views; fetchList does
 * nothing until onViewCreated has set mListView.
 */
package com.zenmelix.shou.base;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.R;

import io.vec.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public abstract class BaseListFragment<T> extends BaseEventFragment implements ListAdapter {
  /**
   * Holds the observers the list view registers once this fragment becomes its adapter;
   * notifyDataSetChanged goes through it.
   */
  private final DataSetObservable mDataSetObservable = new DataSetObservable();
  /**
   * Guards changes to mObjects made by the add, clear, remove and replace helpers.
   */
  private final Object mLock = new Object();

  private OnLoadListener mLoadListener;

  protected List<T> mObjects;
  protected AbsListView mListView;
  private View mContentContainer;
  private TextView mEmptyView;
  private TextView mErrorView;
  private TextView mRetryView;
  private View mErrorContainer;
  private View mProgressContainer;

  /**
   * True when the current fetch started before any adapter was attached; only then does
   * onFetchPrepared show the progress container.
   */
  private boolean mFirstLoad;
  private boolean mRegisterObserver;
  /**
   * Set while a fetch is running; fetchList ignores new calls until the result or error handler
   * clears it.
   */
  boolean mLoading;

  private Subscription mSubscription;

  public static <T extends View> T findAdapterViewById(View container, int id) {
    return ViewUtils.findById(container, id);
  }

  {
    mObjects = new ArrayList<>();
  }

  protected void addAll(Collection<? extends T> collection) {
    synchronized (mLock) {
      mObjects.addAll(collection);
    }
  }

  /**
   * Unlike the collection overload, this one notifies observers itself.
   */
  protected void addAll(T... items) {
    synchronized (mLock) {
      List<T> objects = mObjects;

      for (T t : items) {
        objects.add(t);
      }

      mObjects = objects;

      notifyDataSetChanged();
    }
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  /**
   * Does not notify observers; fetchList calls notifyDataSetChanged after refilling.
   */
  protected void clear() {
    synchronized (mLock) {
      mObjects.clear();
    }
  }

  public void fetchList(Observable<List<T>> fetcher) {
    if (!mLoading && mListView != null) {
      mLoading = true;
      // A first load is a fetch made while the list has no adapter yet, which holds until the
      // first result has arrived.
      mFirstLoad = mListView != null && mListView.getAdapter() == null;

      onFetchPrepared();

      // The subscription is kept so that onDestroy can unsubscribe a fetch that is still running.
      mSubscription = AppObservable.bindFragment(this, fetcher)
              .subscribe(new Action1<List<T>>() {
                @Override
                public void call(List<T> items) {
                  // Each result replaces the rows instead of appending, so a refresh does not
                  // duplicate them.
                  clear();
                  addAll(items);

                  notifyDataSetChanged();
                  // The adapter is attached only when data first arrives, which is what makes
                  // later fetches count as refreshes rather than first loads.
                  if (mListView.getAdapter() == null) {
                    mListView.setAdapter(BaseListFragment.this);
                  }

                  onFetchFinished(null);

                  mLoading = false;
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // On error the previous rows stay in place; onFetchFinished shows the error view
                  // only if there are no rows.
                  onFetchFinished(throwable);

                  mLoading = false;
                }
              });
    }
  }

  @Override
  public int getCount() {
    return mObjects != null ? mObjects.size() : 0;
  }

  public BaseListFragment<T> getAdapter() {
    return this;
  }

  public TextView getErrorView() {
    return mErrorView;
  }

  @Override
  public T getItem(int position) {
    // Negative or out-of-range positions return null instead of throwing.
    if (mObjects != null && position >= 0 && position < mObjects.size()) {
      return mObjects.get(position);
    }

    return null;
  }

  /**
   * Goes through the list view, so positions count any header rows: with one header row, position
   * 1 is the first element of mObjects.
   */
  public T getItemAtPosition(int position) {
    return (T) mListView.getItemAtPosition(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0 and hasStableIds is false, so the list cannot track rows by id.
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  /**
   * The cast requires the layout's android.R.id.list to be a ListView; another AbsListView would
   * throw ClassCastException here.
   */
  public ListView getListView() {
    return (ListView) mListView;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  public void notifyDataSetChanged() {
    mDataSetObservable.notifyChanged();
  }

  public void notifyDataSetInvalidated() {
    mDataSetObservable.notifyInvalidated();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_base_list, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mSubscription != null) {
      mSubscription.unsubscribe();
    }
  }

  protected void onFetchFinished(Throwable throwable) {
    if (mLoadListener != null) {
      mLoadListener.onLoad();
    }

    if (mProgressContainer != null) {
      mProgressContainer.setVisibility(View.GONE);
    }

    // With no rows the empty text is shown inside the content container, unless a throwable came
    // with the result, in which case the error container replaces the content.
    if (getCount() == 0) {
      mContentContainer.setVisibility(View.VISIBLE);

      if (mEmptyView != null) {
        mEmptyView.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
      }

      if (throwable != null) {
        if (mErrorContainer != null) {
          mErrorContainer.setVisibility(View.VISIBLE);
          mContentContainer.setVisibility(View.GONE);
          mProgressContainer.setVisibility(View.GONE);
        }
      }
    } else {
      // When rows exist, the list is shown and any empty or error view left from an earlier fetch
      // is hidden, even if this refresh failed.
      mListView.setVisibility(View.VISIBLE);
      mContentContainer.setVisibility(View.VISIBLE);
      mEmptyView.setVisibility(View.GONE);
      mErrorContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Progress is shown only on a first load; a refresh of a filled list keeps the rows visible.
   */
  protected void onFetchPrepared() {
    if (mFirstLoad && mListView != null && mProgressContainer != null) {
      mProgressContainer.setVisibility(View.VISIBLE);
    }

    if (mEmptyView != null) {
      mEmptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mListView = (AbsListView) view.findViewById(android.R.id.list);
    mProgressContainer = view.findViewById(R.id.progress_container);
    mContentContainer = view.findViewById(R.id.content_container);
    mEmptyView = (TextView) view.findViewById(android.R.id.empty);
    mErrorContainer = view.findViewById(R.id.error_container);
    mErrorView = (TextView) view.findViewById(R.id.error);
    mRetryView = (TextView) view.findViewById(R.id.retry);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    mDataSetObservable.registerObserver(observer);

    // A single flag, not one per observer: unregisterDataSetObserver removes an observer only
    // after some registration and then resets the flag.
    mRegisterObserver = true;
  }

  public void remove(int position) {
    synchronized (mLock) {
      // Positions at or past the end are ignored, and observers are not notified.
      if (position < mObjects.size()) {
        mObjects.remove(position);
      }
    }
  }

  protected void remove(T item) {
    synchronized (mLock) {
      if (item != null) {
        mObjects.remove(item);
      }
    }
  }

  public void replace(T item) {
    synchronized (mLock) {
      // Finds the first element equal to item by equals and stores the given instance there;
      // nothing changes when none matches, and observers are not notified.
      int index = mObjects.indexOf(item);
      if (index >= 0) {
        mObjects.set(index, item);
      }
    }
  }

  public void setEmptyImage(int icon) {
    if (mEmptyView != null) {
      mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }
  }

  protected void setEmptyMargin(int margin) {
    if (mEmptyView != null) {
      // Expects the empty view's parent to be a FrameLayout; its existing params are edited so
      // that its other margins stay.
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mEmptyView.getLayoutParams();
      layoutParams.topMargin = margin;

      mEmptyView.setLayoutParams(layoutParams);
    }
  }

  public void setEmptyText(int resId) {
    if (mEmptyView != null) {
      mEmptyView.setText(resId);
    }
  }

  public void setEmptyText(CharSequence emptyText) {
    if (mEmptyView != null) {
      mEmptyView.setText(emptyText);
    }
  }

  public void setEmptyViewShow() {
    mContentContainer.setVisibility(View.VISIBLE);
    mListView.setVisibility(View.GONE);
    mEmptyView.setVisibility(View.VISIBLE);
    mProgressContainer.setVisibility(View.GONE);

    if (mErrorContainer != null) {
      mErrorContainer.setVisibility(View.GONE);
    }
  }

  public void setErrorText(int resId) {
    if (mErrorView != null) {
      mErrorView.setText(resId);
    }
  }

  public void setErrorViewHide() {
    if (mErrorContainer != null) {
      mErrorContainer.setVisibility(View.GONE);
    }
  }

  public void setErrorViewShow() {
    if (mErrorContainer != null) {
      mErrorContainer.setVisibility(View.VISIBLE);
    }

    mListView.setVisibility(View.GONE);
    mContentContainer.setVisibility(View.GONE);
    mEmptyView.setVisibility(View.GONE);
    mProgressContainer.setVisibility(View.GONE);
  }

  public void setLoadListener(OnLoadListener listener) {
    mLoadListener = listener;
  }

  protected void setProgressContainerMargin(int margin) {
    // New match-parent params replace whatever the layout gave the progress container, keeping
    // only the new top margin.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.topMargin = margin;

    mProgressContainer.setLayoutParams(layoutParams);
  }

  protected void setProgressContainerVisibility(int visibility) {
    mProgressContainer.setVisibility(visibility);
  }

  public void setRetryClickListener(View.OnClickListener l) {
    if (mRetryView != null) {
      mRetryView.setOnClickListener(l);
    }
  }

  public void setRetryText(int resId) {
    if (mRetryView != null) {
      mRetryView.setText(resId);
    }
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    if (mRegisterObserver) {
      mRegisterObserver = false;

      mDataSetObservable.unregisterObserver(observer);
    }
  }

  /**
   * Listener for load event.
   */
  public interface OnLoadListener {
    /**
     * Called when loading is done.
     */
    void onLoad();
  }
}
