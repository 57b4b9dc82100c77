/*
 * Base page holder that keeps the activity, presenter and root layout and shows or hides the root.
 * A flag guards initView, and setMapPresenter clears it so the next initView runs again. Its
 * reset, click and back handlers take no action.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;

import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

public class BaseView
  implements View.OnClickListener
{
  private MapActivity mapActivity;
  private MapPresenter mapPresenter;
  private boolean isInited = false;
  private LinearLayout mainView;

  public BaseView(MapActivity mapActivity, MapPresenter mMapPresenter, LinearLayout mainView)
  {
    this.mapActivity = mapActivity;
    this.mapPresenter = mMapPresenter;
    this.mainView = mainView;
    setInited(false);
  }

  public void setInited(boolean isInited)
  {
    this.isInited = isInited;
  }

  public void setMapPresenter(MapPresenter preseter) {
    this.mapPresenter = preseter;
    setInited(false);
  }
  public void initView()
  {
    // A null root skips init and leaves the flag false, so a later call can still run it.
    if ((this.mainView == null) || (this.isInited)) {
      return;
    }
    setInited(true);

    if (this.mapPresenter != null)
    {
    }
  }

  public void showView()
  {
    // Shows only from GONE (8); an INVISIBLE root is left as is.
    if ((this.mainView == null) || ((this.mainView.getVisibility() != 8)))
      return;
    this.mainView.setVisibility(0);
  }

  public void hideView()
  {
    // Hides only from VISIBLE (0).
    if ((this.mainView == null) || ((this.mainView.getVisibility() != 0)))
      return;
    this.mainView.setVisibility(8);
  }

  public void resetView(boolean clearRoute)
  {
  }

  public void onClick(View v)
  {
    int viewId = v.getId();
    switch (viewId)
    {
    }
  }

  public void onBackPressed()
  {
  }
}
