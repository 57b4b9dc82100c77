/*
 * Shows and hides a message layout handed in by the presenter. show and hideView only toggle
 * visibility. dismiss also restores the current page's layout when the presenter reports isLexus
 * and functionView is not shown. The constructor reads toastView right away, so it must not be
 * null.
 */
package com.qualatra.uie.map.view.preseter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapPresenter;

public class ToastDialog {

	private static final String TAG = "ToastDialog";
	public static final int TOAST = 4;
	private RelativeLayout toastView;
	private TextView toastTv;
	private MapPresenter mapPresenter;
	
	public ToastDialog(RelativeLayout toastView,MapPresenter mapPresenter){
		this.toastView = toastView;
		toastTv = (TextView) this.toastView.findViewById(R.id.toast_view_tv);
		this.mapPresenter = mapPresenter;
	}
	
	public void setMsg(final String msg){
		// toastTv is null only if the layout has no child with that id; the message is then
		// dropped.
		if(toastTv != null){
			toastTv.setText(msg);
		}
	}
	
	public void show(){
		toastView.setVisibility(View.VISIBLE);
	}
	
	public void resetLayoutToHU(){
		if(mapPresenter != null){
			mapPresenter.updateLayout(toastView, true);
		}
	}
	
	public boolean isShow(){
		return toastView.getVisibility() == View.VISIBLE;
	}
	
	
	public void hideView(){
		toastView.setVisibility(View.GONE);
	}
	
	public void dismiss() {
		toastView.setVisibility(View.GONE);
		if (mapPresenter != null && mapPresenter.isLexus()&& !mapPresenter.functionView.isShow()) {
			updatePageStatusLayout();
		}
		
	}

	/**
	 * Page status 6, 2 and 23 each reset their own view when it exists; any other status leaves
	 * the layout as dismiss left it.
	 */
	private void updatePageStatusLayout() {
		if(mapPresenter.pageStauts==6){
			if(mapPresenter.aroundSelectView!=null)
				mapPresenter.aroundSelectView.resetLayoutToHU(true);
		}else if(mapPresenter.pageStauts==2){
			if (mapPresenter.searchResultListView != null) {
				mapPresenter.searchResultListView.resetLayoutToHU(true);
			}
		} else if (mapPresenter.pageStauts == 23) {
			if (mapPresenter.naviRouteView != null)
				mapPresenter.naviRouteView.resetLayoutToHU();
		}
	}
	
}
