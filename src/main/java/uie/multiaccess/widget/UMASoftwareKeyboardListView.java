/*
 * Shows a strip of text items with one item selected. The items run horizontally, or are stacked
 * vertically when the device is in landscape at construction time. addItem, addItems, removeItem
 * and clear edit the string list. The next onLayout then inflates one TextView per string, wraps
 * each in a ListItem and resets the selection to the first item. selectNext and selectPrevious
 * shift every item's stored position by one item size plus padding and animate the move. When each
 * animation ends, the item is laid out at its new position and its background is restyled as
 * selected or not.
 */
package uie.multiaccess.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import uie.multiaccess.R;

public class UMASoftwareKeyboardListView extends FrameLayout {

	/**
	 * Source strings; items is rebuilt from these in the same order on the next relayout.
	 */
	private ArrayList<String> texts;
	/**
	 * One entry per string as of the last rebuild; selectedIndex indexes this list, not texts.
	 */
	private ArrayList<ListItem> items;
	private int selectedIndex;
	/**
	 * Vertical shift that centres the first item in the view's height; it is added to every item's
	 * y in vertical mode.
	 */
	private int offsetY;
	/**
	 * Horizontal start that centres the first item in the view's width; it becomes the first
	 * item's x.
	 */
	private int offsetX;
	/**
	 * Set on the main thread by scheduleRelayout, so that onLayout rebuilds the items even when
	 * the bounds are unchanged.
	 */
	private boolean needsRelayout;
	private Context context;
	private boolean vertical;
	/**
	 * Gap in pixels between neighbouring items; it falls back to -1 when list_padding is absent.
	 */
	private double padding;
	private String tag;
	
	public UMASoftwareKeyboardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		vertical = false;
		
		setWillNotDraw(false);
		this.context = context;
		// Orientation is read only here, so the layout direction is fixed for the life of this
		// view.
		int orientation = this.context.getResources().getConfiguration().orientation;
		// in landscape the items are stacked vertically
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			vertical = true;
		}
		tag = (String) getTag();
		
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.diallistview);
		padding = a.getDimensionPixelSize(R.styleable.diallistview_list_padding, -1);

		items = new ArrayList<ListItem>();
		texts = new ArrayList<String>();
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The item views are rebuilt only on a bounds change or after a list edit; otherwise the
		// existing views are only repositioned.
		if (changed || needsRelayout) {
			needsRelayout = false;
			removeAllViews();
			items.clear();
			// Any rebuild, including one caused by adding a single string, moves the selection
			// back to the first item.
			selectedIndex = 0;
			for (String text : texts) {
				// Inflating with this view as parent but attachToRoot false applies this view's
				// layout params; the view is then added explicitly.
				TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.skb_list_item, this, false);
				view.setText(text);
				addView(view);
				ListItem item = new ListItem();
				item.view = view;
				items.add(item);
			}
		}
		if (items.size() > 0) {
			// Centring uses the first item's size: a 400-wide view with 100-wide items gives
			// offsetX = 200 - 50 = 150.
			offsetY = (bottom - top)/2 - items.get(0).view.getHeight()/2;
			offsetX = (right - left)/2 - items.get(0).view.getWidth()/2;
			layoutItems();
		}
	}
	
	/**
	 * Assigns cumulative positions: with 100-wide items, padding 10 and offsetX 150, the x values
	 * are 150, 260, 370, while y starts at 0 and steps by height plus padding.
	 */
	private void layoutItems() {
		int _y = 0;
		int _x = offsetX;
		for (ListItem item : items) {
			item.y = _y;
			item.x = _x;
			setLayout(item);
			_y += item.view.getHeight() + padding;
			_x += item.view.getWidth() + padding;
		}
	}
	
	/**
	 * Returns early for items not in the list; because lookup is by view, a temporary ListItem
	 * wrapping a listed view still gets placed.
	 */
	private void setLayout(ListItem item) {
		if (indexOf(item) < 0)
			return;
		// Vertical mode uses y plus offsetY with left 0; horizontal mode uses x with top 0, both
		// sized by the measured dimensions.
		if (vertical)
			item.view.layout(0, item.y + offsetY, item.view.getMeasuredWidth(), item.y + offsetY + item.view.getMeasuredHeight());
		else
			item.view.layout(item.x, 0, item.x + item.view.getMeasuredWidth(), item.view.getMeasuredHeight());
		int resid;
		// The background is chosen from the current selectedIndex, so calling this after the index
		// changes restyles the item.
		if (selectedIndex == indexOf(item)) {
			resid = R.drawable.skb_list_selected;
		} else  {
			resid = R.drawable.skb_list;
		}
		items.get(indexOf(item)).view.setBackgroundResource(resid);
	}
	
	/**
	 * Linear search that compares views rather than ListItem objects, so a copy holding the same
	 * view resolves to the original's index; returns -1 if the view is not found.
	 */
	private int indexOf(ListItem item) {
		int index = 0;
		Iterator<ListItem> i = items.iterator();
		while (i.hasNext()) {
			ListItem current = i.next();
			if (current.view.equals(item.view)) {
				return index;
			}
			index++;
		}
		return -1;	
	}
	
	public String getSelectedText() {
		// With no items, items.get(0) throws IndexOutOfBoundsException.
		return (String) ((TextView)items.get(selectedIndex).view).getText();
	}
	
	public boolean selectNext() {
		// Returns false on the last item; with no items, 0 >= -1 also returns false.
		if (selectedIndex >= items.size() - 1)
			return false;
		Iterator<ListItem> i = items.iterator();
		while (i.hasNext()) {
			final ListItem item = i.next();
			// Stores where the item stood before this step, so an interrupted step can be finished
			// by snapping to that point.
			item.prevY = item.y;
			item.prevX = item.x;
			// Both coordinates move whatever the orientation; setLayout only reads the one the
			// current orientation uses.
			item.y -= item.view.getHeight() + padding;
			item.x -= item.view.getWidth() + padding;
			
			TranslateAnimation a;
			if (vertical == false) {
				a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, (float) (-1.0 * (item.view.getWidth()+padding)), 
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0);
			} else {
				a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, (float) (-1.0 * (item.view.getHeight()+padding)));
			}
			a.setDuration(300);
			a.setInterpolator(new DecelerateInterpolator());
			// fillAfter keeps the view drawn at the moved spot until onAnimationEnd lays it out
			// there for real.
			a.setFillAfter(true);
			a.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				// Clears the animation, then lays the view out at its updated x/y so the real
				// bounds match the translated drawing, restyling it with the already-updated
				// selectedIndex.
				public void onAnimationEnd(Animation animation) {
					item.view.setAnimation(null);
					setLayout(item);
				}
				public void onAnimationRepeat(Animation animation) {}
			});
			
			// an animation still running: snap the item to its previous position first
			if (item.view.getAnimation() != null) {
				// Detaching the old listener stops the interrupted step from laying out again
				// later; prevX/prevY hold that step's target, so the new animation starts where
				// the old one was heading.
				item.view.getAnimation().setAnimationListener(null);
				item.view.clearAnimation();
				item.view.setAnimation(null);
				ListItem _item = new ListItem();
				_item.y = item.prevY;
				_item.x = item.prevX;
				_item.view = item.view;
				setLayout(_item);
			}
			
			item.view.startAnimation(a);
		}

		// The index changes after all animations are started; their end callbacks run later and
		// see the new value.
		selectedIndex++;
		return true;
	}
	
	public boolean selectPrevious() {
		// Mirror of selectNext: returns false at the first item and moves every item forward by
		// one step.
		if (selectedIndex <= 0)
			return false;
		Iterator<ListItem> i = items.iterator();
		while (i.hasNext()) {
			final ListItem item = i.next();
			item.prevY = item.y;
			item.prevX = item.x;
			item.y += item.view.getHeight() + padding;
			item.x += item.view.getWidth() + padding;
			
			TranslateAnimation a;
			if (vertical == false) {
				a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, (float) (item.view.getWidth()+padding),
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0);
			} else {
				a = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, (float) (item.view.getHeight()+padding));
			}
			a.setDuration(300);
			a.setInterpolator(new DecelerateInterpolator());
			a.setFillAfter(true);
			a.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					item.view.setAnimation(null);
					setLayout(item);
				}
				public void onAnimationRepeat(Animation animation) {}
			});
			
			// an animation still running: snap the item to its previous position first
			if (item.view.getAnimation() != null) {
				item.view.getAnimation().setAnimationListener(null);
				item.view.clearAnimation();
				item.view.setAnimation(null);
				ListItem _item = new ListItem();
				_item.y = item.prevY;
				_item.x = item.prevX;
				_item.view = item.view;
				setLayout(_item);
			}
			
			item.view.startAnimation(a);
		}
		// The decrement comes after the loop for the same reason as in selectNext.
		selectedIndex--;
		return true;
	}
	
	/**
	 * The texts list changes at once, but items and the selection only change after the posted
	 * relayout reaches onLayout.
	 */
	public void addItems(ArrayList<String> list) {
		texts.addAll(list);
		scheduleRelayout();
	}
	
	public void addItem(String text) {
		texts.add(text);
		scheduleRelayout();
	}
	
	/**
	 * The lists empty immediately on the calling thread, while view removal is posted to the main
	 * looper; until then getSelectedText throws.
	 */
	public void clear() {
		selectedIndex = 0;
		items.clear();
		texts.clear();
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				removeAllViews();
			}
		});
	}
	
	/**
	 * The index refers to texts; an invalid index makes ArrayList.remove throw
	 * IndexOutOfBoundsException before any relayout is posted.
	 */
	public void removeItem(int index) {
		texts.remove(index);
		scheduleRelayout();
	}
	
	/**
	 * Sets the flag and requests layout inside one runnable on the main looper, so callers on any
	 * thread cause a rebuild on the next layout pass.
	 */
	private void scheduleRelayout() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				needsRelayout = true;
				requestLayout();			
				invalidate();
			}
		});		
	}
	
	/**
	 * Position state for one view: x is the absolute left, y is taken before offsetY is added, and
	 * prevX/prevY hold the values before the latest select step.
	 */
	private class ListItem {
		public int y;
		public int prevY;
		public int x;
		public int prevX;
		public View view;
	}
}
