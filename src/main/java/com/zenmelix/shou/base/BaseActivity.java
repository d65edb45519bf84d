/*
 * Base activity for screens with a support action bar. onCreate turns the home icon into an up
 * control with no bar shadow, and onOptionsItemSelected answers that up press by finishing the
 * activity. onStart and onStop open and close a Google Analytics and a Flurry session around each
 * period in which the activity is visible.
 */
package com.zenmelix.shou.base;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenmelix.shou.R;

public class BaseActivity extends ActionBarActivity {

  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setElevation(0f);

      // From KitKat on, the app's own back drawable replaces the default up arrow, marked
      // auto-mirrored so it flips in right-to-left layouts.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Custom back button
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_action_back);
        DrawableCompat.setAutoMirrored(upArrow, true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up button just closes this activity; it does not navigate to a declared parent.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with reportActivityStop in onStop, so analytics sees one start and one stop per
    // visible period.
    GoogleAnalytics.getInstance(this).reportActivityStart(this);

    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  public void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);

    // Ends the Flurry session opened in onStart, so sessions stay balanced across stop and start
    // cycles.
    FlurryAgent.onEndSession(this);
  }
}
