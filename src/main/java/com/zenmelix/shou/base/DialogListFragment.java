/*
 * Dialog version of the adapter-backed list. A DialogFragment that is its own ListAdapter over
 * objects fills it through fetchList from an Rx Observable bound to the dialog, and
 * onFetchFinished switches between the progress, list, empty and error views. The layout also has
 * a footer and an action area with retry and dismiss buttons, and onClick closes the dialog when
 * the dismiss button is pressed. The class leaves getView to subclasses, and fetchList does
 * nothing until onViewCreated has looked up the views.
 */
package com.zenmelix.shou.base;

import android.app.DialogFragment;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.R;

import io.vec.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public abstract class DialogListFragment<T> extends DialogFragment implements
    View.OnClickListener, ListAdapter {
  private final DataSetObservable dataSetObservable = new DataSetObservable();
  /**
   * Guards objects; it is taken by addItem and by fetchList's result handler.
   */
  private final Object lock = new Object();

  protected List<T> objects;
  protected AbsListView listView;
  private View progressContainer;
  private View contentContainer;
  private View footerContainer;
  private View actionContainer;
  private Button retryButton;
  private Button dismissButton;
  private TextView emptyView;
  private View errorContainer;
  private TextView errorView;
  private TextView retryView;

  private boolean registered;
  private boolean firstLoad;
  /**
   * When false, onFetchPrepared keeps the progress view hidden even on a first load.
   */
  private boolean progressEnabled = true;

  /**
   * Set while a fetch is running, so overlapping fetchList calls are ignored until the result or
   * error handler clears it.
   */
  boolean loading;

  public static <T extends View> T findAdapterViewById(View container, int id) {
    return ViewUtils.findById(container, id);
  }

  private Subscription subscription;

  {
    objects = new ArrayList<>();
  }

  /**
   * Switches the bottom area to the action container and hides both the retry button and the
   * footer.
   */
  public void showActions() {
    actionContainer.setVisibility(View.VISIBLE);
    retryButton.setVisibility(View.GONE);
    footerContainer.setVisibility(View.GONE);
  }

  /**
   * Inserts without notifying observers; position must be between 0 and the row count, as List.add
   * requires.
   */
  protected void addItem(int position, T item) {
    synchronized (lock) {
      objects.add(position, item);
    }
  }

  public void setRetryClickListener(View.OnClickListener l) {
    if (retryView != null) {
      retryView.setOnClickListener(l);
    }
  }

  protected void onFetchFinished(Throwable throwable) {
    if (progressContainer != null) {
      progressContainer.setVisibility(View.GONE);
    }

    // With no rows the empty text shows; if the fetch failed, the error container replaces the
    // whole content.
    if (getCount() == 0) {
      if (emptyView != null) {
        emptyView.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
      }

      if (throwable != null) {
        if (errorContainer != null) {
          errorContainer.setVisibility(View.VISIBLE);
          contentContainer.setVisibility(View.GONE);
          progressContainer.setVisibility(View.GONE);
        }
      }
    } else {
      // When rows exist, the list is shown and any empty or error view left from before is hidden.
      listView.setVisibility(View.VISIBLE);
      contentContainer.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      errorContainer.setVisibility(View.GONE);
    }
  }

  public void fetchList(Observable<List<T>> fetcher) {
    if (!loading && listView != null) {
      loading = true;
      // A first load means no adapter is attached yet, which holds until the first result arrives.
      firstLoad = listView != null && listView.getAdapter() == null;

      onFetchPrepared();

      subscription = AppObservable.bindFragment(this, fetcher)
          .subscribe(new Action1<List<T>>() {
                   @Override
                   public void call(List<T> items) {
                     // The items replace the current contents, so a refetch does not duplicate rows.
                     synchronized (lock) {
                       objects.clear();
                       objects.addAll(items);
                     }

                     notifyDataSetChanged();
                     // The dialog becomes the list's adapter on the first result; later fetches
                     // only notify the observers.
                     if (listView.getAdapter() == null) {
                       listView.setAdapter(DialogListFragment.this);
                     }

                     onFetchFinished(null);

                     loading = false;
                   }
                 }, new Action1<Throwable>() {
                   @Override
                   public void call(Throwable throwable) {
                     // A failed fetch keeps the previous rows and clears loading, so fetchList can
                     // be called again.
                     onFetchFinished(throwable);

                     loading = false;
                   }
                 }
          );
    }
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public void setErrorViewHide() {
    if (errorContainer != null) {
      errorContainer.setVisibility(View.GONE);
    }
  }

  public ListView getListView() {
    return (ListView) listView;
  }

  protected void onFetchPrepared() {
    // Progress appears only on a first load with progress enabled; a refresh keeps the current
    // rows on screen.
    if (firstLoad && progressEnabled && listView != null && progressContainer != null) {
      progressContainer.setVisibility(View.VISIBLE);
    }

    if (emptyView != null) {
      emptyView.setVisibility(View.GONE);
    }
  }

  public boolean isContentVisible() {
    // True only when both the container and the list are visible, so the empty or error state
    // gives false.
    return contentContainer.getVisibility() == View.VISIBLE
        && listView.getVisibility() == View.VISIBLE;
  }

  public void notifyDataSetChanged() {
    dataSetObservable.notifyChanged();
  }

  @Override
  public int getCount() {
    return objects != null ? objects.size() : 0;
  }

  @Override
  public T getItem(int position) {
    if (objects != null && position >= 0 && position < objects.size()) {
      return objects.get(position);
    }

    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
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

  @Override
  public void onClick(View v) {
    // Only the dismiss button is handled; other views using this listener get no action.
    switch (v.getId()) {
      case R.id.dismiss:
        dismiss();

        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_base_dialog_list, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stops a fetch that is still running when the dialog is destroyed.
    if (subscription != null) {
      subscription.unsubscribe();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    listView = (AbsListView) view.findViewById(android.R.id.list);
    progressContainer = view.findViewById(R.id.progress_container);
    contentContainer = view.findViewById(R.id.content_container);
    emptyView = (TextView) view.findViewById(android.R.id.empty);
    errorContainer = view.findViewById(R.id.error_container);
    errorView = (TextView) view.findViewById(R.id.error);
    retryView = (TextView) view.findViewById(R.id.retry);
    actionContainer = view.findViewById(R.id.action_container);
    retryButton = (Button) view.findViewById(R.id.positive);
    dismissButton = (Button) view.findViewById(R.id.dismiss);
    footerContainer = view.findViewById(R.id.footer_container);
    // A layout without a dismiss button is accepted here, while showActions uses actionContainer,
    // retryButton and footerContainer without null checks.
    if (dismissButton != null) {
      dismissButton.setOnClickListener(this);
    }
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    dataSetObservable.registerObserver(observer);

    registered = true;
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    // One flag covers all observers, so only the first unregister after a registration removes
    // anything.
    if (registered) {
      registered = false;

      dataSetObservable.unregisterObserver(observer);
    }
  }
}
