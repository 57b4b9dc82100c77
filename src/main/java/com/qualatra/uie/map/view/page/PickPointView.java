/*
 * Lets the user pick a location by moving the map under a fixed marker and then confirm it. On
 * confirm, the map's world center goes to reverse geocoding, tagged with the purpose (home,
 * company or route) given by pickPointFrom. As in the detail view, a MapPresenter selects the
 * "_pre" layout, and without one the plain layout with a separate title bar is used.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

public class PickPointView implements View.OnClickListener {

	private MapPresenter mapPresenter;
	private RelativeLayout mainView;
	private LinearLayout pickPointLl;
	private LinearLayout pickPointBottomLl;
	private LinearLayout returnPickPointLl;
	private RelativeLayout pickPointTitleLl;
	private RelativeLayout pickPointRl;
	private TextView pickPointBottomTv;
	private MapActivity mapActivity;
	/**
	 * Set on the first successful initView so that the lookups and listener wiring run only once.
	 */
	private boolean isInited = false;

	public PickPointView(MapActivity mapActivity, MapPresenter mapPresenter, RelativeLayout mainView){
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	public void initView(){
		if(mainView != null){

			if(!isInited){

				setInited(true);

				// Activity mode keeps the body and the title as two separate views, while
				// presenter mode shows and hides the single pickPointRl container.
				if(mapPresenter == null){
					pickPointLl = (LinearLayout) mainView.findViewById(R.id.pick_point_rl);
					pickPointTitleLl = (RelativeLayout) mainView.findViewById(R.id.pick_point_title_ll);
					pickPointBottomLl = (LinearLayout) mainView.findViewById(R.id.pick_point_ll);
					returnPickPointLl = (LinearLayout) mainView.findViewById(R.id.return_pick_point_ll);
					pickPointBottomTv = (TextView) mainView.findViewById(R.id.pick_point_bottom_tv);
				}else{
					pickPointRl = (RelativeLayout) mainView.findViewById(R.id.pick_point_rl_pre);
					pickPointBottomLl = (LinearLayout) mainView.findViewById(R.id.pick_point_ll_pre);
					returnPickPointLl = (LinearLayout) mainView.findViewById(R.id.return_pick_point_ll_pre);
					pickPointBottomTv = (TextView) mainView.findViewById(R.id.pick_point_bottom_tv_pre);
				}

				pickPointBottomLl.setOnClickListener(this);
				returnPickPointLl.setOnClickListener(this);					
	    	}
		}
	}

	/**
	 * Registers the return and confirm controls with the presenter, both with false, and adds the
	 * container and the bottom bar as update layouts. Nothing happens in activity mode.
	 */
	public void resetLayoutToHU(){
		if(mapPresenter != null){
			//添加UMA控件	
			mapPresenter.addUMAView(false, returnPickPointLl);
			mapPresenter.addUMAView(false, pickPointBottomLl);
			//添加更新控件
			mapPresenter.addUpdateLayout(pickPointRl);
			mapPresenter.addUpdateLayout(pickPointBottomLl);
		}
	}

	/**
	 * Puts the hint text back on every show and hides the search bar so that it does not cover the
	 * picker.
	 */
	public void showView(){		
		if(pickPointBottomTv != null){
			pickPointBottomTv.setText(mapActivity.getString(R.string.pick_point_hint));
		}
		if(mapPresenter == null){
			if(pickPointLl != null && pickPointTitleLl != null){
				pickPointLl.setVisibility(View.VISIBLE);
				pickPointTitleLl.setVisibility(View.VISIBLE);
				mapActivity.setSearchBarVisible(View.GONE);
			}
		}else{			
			if(pickPointRl != null){
				pickPointRl.setVisibility(View.VISIBLE);
				mapPresenter.setSearchBarVisible(View.GONE);
			}
		}
	}

	public void hideView(){
		if(mapPresenter == null){
			if(pickPointLl != null && pickPointTitleLl != null){
				pickPointLl.setVisibility(View.GONE);
				pickPointTitleLl.setVisibility(View.GONE);
			}
		}else{
			if(pickPointRl != null){
				pickPointRl.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_pick_point_ll_pre:
		case R.id.return_pick_point_ll:
			onBackPressed();
			break;
		case R.id.pick_point_ll_pre:
		case R.id.pick_point_ll:
			String pickPointFrom;
			if(mapPresenter != null){
				pickPointFrom = mapPresenter.pickPointFrom;
			}else{
				pickPointFrom = mapActivity.pickPointFrom;
			}
			// The three cases differ only in the geocodeTpye tag they set before geocoding the map
			// center; any other value of pickPointFrom makes the confirm click do nothing.
			switch (pickPointFrom) {
			case "home":
				mapActivity.geocodeTpye = "home";
				mapActivity.reverseGeoController.doReverseGeocoder(getMapView().getMapRenderer().getWorldCenter());
				break;
			case "company":
				mapActivity.geocodeTpye = "company";
				mapActivity.reverseGeoController.doReverseGeocoder(getMapView().getMapRenderer().getWorldCenter());
				break;
			case "route":
				mapActivity.geocodeTpye = "route";
				mapActivity.reverseGeoController.doReverseGeocoder(getMapView().getMapRenderer().getWorldCenter());
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Chooses the presenter's map whenever a presenter is set, whether or not that map has loaded.
	 */
	private NIMapView getMapView(){
		return mapPresenter != null ? mapPresenter.mMapView : mapActivity.mMapView;
	}

	/**
	 * Leaving the picker switches to view 25 through whichever controller owns the current mode.
	 */
	public void onBackPressed() {
		if(mapPresenter != null){
			mapPresenter.viewChange(25);
		}else{
			mapActivity.viewChange(25);
		}
    }

}
