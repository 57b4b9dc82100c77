/*
 * Binds the return row once in initView; a tap hides the root and then requests view 38 from the
 * presenter or the activity.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

/**
 * Disclaimer page whose return row leads back through the presenter when there is one, else
 * through the activity.
 */
public class DisclaimerView
  implements View.OnClickListener
{
  private MapActivity mapActivity;
  private MapPresenter mapPresenter;
  private LinearLayout mainView;
  private LinearLayout returnLl;
  private boolean isInited = false;

  public DisclaimerView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView)
  {
    this.mapPresenter = mapPresenter;
    this.mapActivity = mapActivity;
    this.mainView = mainView;
    setInited(false);
  }

  public void setInited(boolean isInited) {
    this.isInited = isInited;
  }

  public void initView()
  {
    // A null root skips binding and keeps the flag false; within this class nothing clears the
    // flag, so a bound row is not bound again.
    if ((this.mainView == null) || (this.isInited)) {
      return;
    }
    setInited(true);

    this.returnLl = ((LinearLayout)this.mainView.findViewById(R.id.return_disclaimer_ll));
    this.returnLl.setOnClickListener(this);
  }

  /**
   * Unlike the guarded init, show and hide set visibility unconditionally and need a non-null
   * mainView.
   */
  public void showView() {
    this.mainView.setVisibility(0);
  }

  public void hideView() {
    this.mainView.setVisibility(8);
  }

  public void back() {
    if (this.mapPresenter != null)
      this.mapPresenter.viewChange(38);
    else
      this.mapActivity.viewChange(38);
  }

  public void onClick(View v)
  {
    switch (v.getId()) {
    case R.id.return_disclaimer_ll:
      // Hiding first means the page is already gone when back switches views.
      hideView();
      back();
    }
  }
}
