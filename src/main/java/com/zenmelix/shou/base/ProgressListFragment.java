/*
 * Fragment that manages a ListView with a progress state. ensureList looks up the list, the empty
 * view and the progress and content containers from the view. If no adapter has been set yet, it
 * starts with the progress container showing and then posts updateRunnable, which fades the
 * content in on the next pass of the main message loop. setListAdapter reveals hidden content the
 * first time an adapter arrives. onDestroyView removes the pending runnable and clears every view
 * reference, so the next view is looked up afresh.
 */
package com.zenmelix.shou.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.R;

public class ProgressListFragment extends BaseFragment {
  ListView listView;

  /**
   * Created on the thread that constructs the fragment; used only to post and remove
   * updateRunnable.
   */
  private final Handler handler = new Handler();
  /**
   * Posted from ensureList, so the content fades in soon after setup even if no adapter is ever
   * given.
   */
  private final Runnable updateRunnable = new Runnable() {
    @Override
    public void run() {
      setContentShown(true, true);
    }
  };
  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      onListItemClick((ListView) parent, view, position, id);
    }
  };
  private ListAdapter adapter;
  private boolean contentShown;
  private CharSequence emptyText;
  private TextView emptyTextView;
  private View progressContainer;
  private View contentContainer;
  private View emptyView;

  /**
   * Swaps the progress and content containers; animate chooses a fade over an instant switch.
   */
  private void setContentShown(boolean shown, boolean animate) {
    ensureList();

    if (progressContainer == null) {
      throw new IllegalStateException("Can't be used with a custom content view");
    }
    // Calls for the state already shown return early, so fades are not restarted.
    if (contentShown == shown) {
      return;
    }
    contentShown = shown;
    if (shown) {
      if (animate) {
        progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
            android.R.anim.fade_out));
        contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
            android.R.anim.fade_in));
      } else {
        progressContainer.clearAnimation();
        contentContainer.clearAnimation();
      }
      progressContainer.setVisibility(View.GONE);
      contentContainer.setVisibility(View.VISIBLE);
    } else {
      if (animate) {
        progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
            android.R.anim.fade_in));
        contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
            android.R.anim.fade_out));
      } else {
        progressContainer.clearAnimation();
        contentContainer.clearAnimation();
      }
      progressContainer.setVisibility(View.VISIBLE);
      contentContainer.setVisibility(View.GONE);
    }
  }

  /**
   * A non-null listView means the lookup is done, so the views are read from getView() once per
   * created view.
   */
  private void ensureList() {
    if (listView != null) {
      return;
    }
    View root = getView();
    if (root == null) {
      throw new IllegalStateException("Content view not yet created");
    }
    // A root that is itself a ListView has no containers, so progressContainer stays null and
    // setContentShown throws.
    if (root instanceof ListView) {
      listView = (ListView) root;
    } else {
      View emptyView = root.findViewById(android.R.id.empty);
      if (emptyView != null) {
        if (emptyView instanceof TextView) {
          emptyTextView = (TextView) emptyView;
        } else {
          this.emptyView = emptyView;
        }
      } else if (emptyTextView != null) {
        emptyTextView.setVisibility(View.GONE);
      }
      progressContainer = root.findViewById(R.id.progress_container);
      contentContainer = root.findViewById(R.id.content_container);
      View rawListView = root.findViewById(android.R.id.list);
      // A missing list fails this check too, since instanceof is false for null.
      if (!(rawListView instanceof ListView)) {
        throw new RuntimeException(
            "Content has view with id attribute 'android.R.id.list' "
                + "that is not a ListView class");
      }
      listView = (ListView) rawListView;
      if (listView == null) {
        throw new RuntimeException(
            "Your content must have a ListView whose id attribute is " + "'android.R.id.list'");
      }
      // A non-text empty view takes precedence; otherwise empty text set before the view existed
      // is applied now.
      if (this.emptyView != null) {
        listView.setEmptyView(this.emptyView);
      } else if (emptyText != null) {
        this.emptyTextView.setText(emptyText);
        listView.setEmptyView(this.emptyTextView);
      }
    }
    // Marked as shown so that setContentShown(false, false) below actually switches to the
    // progress container.
    contentShown = true;
    listView.setOnItemClickListener(itemClickListener);
    if (adapter != null) {
      // Re-applies an adapter set before the view existed; the field is cleared first so
      // setListAdapter sees it as a new adapter.
      ListAdapter adapter = this.adapter;
      this.adapter = null;
      setListAdapter(adapter);
    } else {
      // We are starting without an adapter, so assume we won't
      // have our data right away and start with the progress indicator.
      if (progressContainer != null) {
        setContentShown(false, false);
      }
    }
    // Posted whether or not an adapter exists, so the progress state ends on the next message-loop
    // pass even with no data.
    handler.post(updateRunnable);
  }

  public ListView getListView() {
    ensureList();
    return listView;
  }

  public void setListAdapter(ListAdapter adapter) {
    // Only a first adapter on hidden content reveals it, with a fade only when the view is
    // attached to a window (non-null token).
    boolean hadAdapter = this.adapter != null;
    this.adapter = adapter;
    if (listView != null) {
      listView.setAdapter(adapter);
      if (!contentShown && !hadAdapter) {
        // The list was hidden, and previously didn't have an
        // adapter. It is now time to show it.
        setContentShown(true, getView().getWindowToken() != null);
      }
    }
  }

  public void onListItemClick(ListView list, View v, int position, long id) {
  }

  public void setEmptyText(CharSequence text) {
    ensureList();
    if (emptyTextView == null) {
      throw new IllegalStateException("Can't be used with a custom content view");
    }
    emptyTextView.setText(text);
    // The text view becomes the list's empty view the first time text is set.
    if (emptyText == null) {
      listView.setEmptyView(emptyTextView);
    }
    emptyText = text;
  }

  public void setEmptyText(int resId) {
    setEmptyText(getString(resId));
  }

  public void setEmptyImage(int icon) {
    // Does not call ensureList, so it throws until the views have been looked up.
    if (emptyTextView == null) {
      throw new IllegalStateException("Can't be used with a custom content view");
    }
    emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_base_list, container, false);
  }

  @Override
  public void onDestroyView() {
    // Removes the pending reveal before the view references are released.
    handler.removeCallbacks(updateRunnable);
    listView = null;
    contentShown = false;
    progressContainer = null;
    contentContainer = null;
    emptyView = null;
    emptyTextView = null;
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ensureList();
  }
}
