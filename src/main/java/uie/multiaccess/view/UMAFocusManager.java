/*
 * Draws a software focus cursor and a translucent highlight over a chosen root view group, and
 * moves focus among that root's focusable descendants on request. setFocusRoot must be called
 * first: it reattaches the cursor and highlight to the root's top view and snapshots the
 * focusables that moveFocus walks. For ListView and GridView roots, moveFocus instead works in
 * adapter positions, scrolling to keep the focused item near the middle and moving click handling
 * to that item. Every focus change goes through onGlobalFocusChanged, which animates the cursor,
 * records currentFocus and places the highlight; pushState and popState save and restore root and
 * focus as a stack.
 */
package uie.multiaccess.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import uie.multiaccess.R;
import uie.multiaccess.service.UMAWindowManager;
import uie.multiaccess.util.AppLog;

public class UMAFocusManager implements ViewTreeObserver.OnGlobalFocusChangeListener {

  /**
   * Initial cursor offset shared by every instance; setPadding replaces it per instance.
   */
  private static int cursorOriginX = 0;
  private static int cursorOriginY = 0;
  private ViewGroup focusRoot;
  private View currentFocus;
  /**
   * Snapshot taken by setFocusRoot and not refreshed until the next call, so views added later are
   * invisible to moveFocus.
   */
  private ArrayList<View> focusables = new ArrayList<View>();
  /**
   * Adapter position of the focused item when the root is a list or grid; setFocusRoot resets it
   * to 0, so callers must assign it after any setFocusRoot call.
   */
  private int lastPosition;
  /**
   * Each entry is a two-element list: the root at index 0, the focused view at index 1.
   */
  private Stack<List<Object>> savedStates = new Stack<List<Object>>();
  private CursorView cursor;
  private View highlight;
  private android.view.FocusFinder focusFinder = FocusFinder.getInstance();
  private FrameLayout background;

  /**
   * Both overlays start with 0x0 size and only get a real size once a focus change positions them;
   * the highlight stays hidden until setHighlight(true).
   */
  public UMAFocusManager(Context context) {
    this.cursor = new CursorView(context, new Point(cursorOriginX, cursorOriginY));
    this.highlight = new FrameLayout(context);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
    this.cursor.setLayoutParams(params);
    this.highlight.setLayoutParams(params);
    this.highlight.setBackgroundColor(0x33FFFFFF);
    this.highlight.setVisibility(View.GONE);

    this.background = new FrameLayout(context);
    this.background.setBackgroundColor(0x00000000);
    this.background.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * The offset is added to the focused view's width and height when the cursor is next sized, so a
   * change shows on the next move.
   */
  public void setPadding(Point padding) {
    cursor.setOffset(padding);
  }

  public View getCurrentFocus() {
    return currentFocus;
  }

  public View getFocusRoot() {
    return focusRoot;
  }

  /**
   * Returns false and changes nothing for a null root. The running cursor animation is cleared
   * first because it rewrites the cursor's layout params on every frame; both overlays are removed
   * from any old parent before being added, as a view can have only one parent.
   */
  public boolean setFocusRoot(ViewGroup root) {
    if (root == null) {
      AppLog.warn("A root view must not be null");
      return false;
    }
    cursor.clearAnimation();
    if (cursor.getParent() != null) {
      ((ViewGroup) cursor.getParent()).removeView(cursor);
    }
    if (highlight.getParent() != null) {
      ((ViewGroup) highlight.getParent()).removeView(highlight);
    }

    if (root.getRootView() != null) {
      WindowManager.LayoutParams p = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      ((ViewGroup) root.getRootView()).addView(cursor);
      ((ViewGroup) root.getRootView()).addView(highlight);
    }

    // Focus and position restart from nothing; the new root's focusables are collected in
    // FOCUS_FORWARD order.
    currentFocus = null;
    lastPosition = 0;
    focusables.clear();
    focusRoot = root;
    focusRoot.addFocusables(focusables, View.FOCUS_FORWARD, View.FOCUSABLES_ALL);
    return true;
  }

  /**
   * Stopping the animation on hide keeps it from moving a cursor that is no longer shown; moveTo
   * then snaps instead of animating until it is visible again.
   */
  public void setVisibility(int visibility) {
    if (visibility == View.INVISIBLE || visibility == View.GONE) {
      this.cursor.clearAnimation();
    }
    this.cursor.setVisibility(visibility);
  }

  public void setHighlight(boolean visible) {
    if (visible) {
      this.highlight.setVisibility(View.VISIBLE);
    } else {
      this.highlight.setVisibility(View.GONE);
    }
  }

  /**
   * Returns true only when the view is in the focusables snapshot; any other non-null focusable
   * view is still focused but the call reports false. A null view passes the focusability check.
   */
  public boolean requestFocusForView(View view) {
    if (view != null && !view.isFocusable()) {
      return false;
    }

    // List and grid roots accept only a non-null view whose top is below 0, so a child flush with
    // the top edge is rejected. The old focus loses its click listener and the new one performs
    // the item click for its adapter position, which also becomes lastPosition.
    if (focusRoot instanceof ListView || focusRoot instanceof GridView) {
      if (view != null && view.getTop() > 0) {
        final AbsListView listView = (AbsListView) focusRoot;
        int position = listView.getPositionForView(view);
        if (null != currentFocus) {
          currentFocus.setOnClickListener(null);
        }
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            try {
              listView.performItemClick(v, position, v.getId());
            } catch (NullPointerException e) {
              AppLog.warn("Parent of view is null");
            }
          }
        });
        lastPosition = position;
      } else {
        AppLog.warn("Request view is null");
        return false;
      }
    }

    if (focusables != null && focusables.indexOf(view) != -1) {
      view.requestFocus();
      // Calls the focus handler directly so the cursor moves even when this instance is not
      // registered with the view tree.
      onGlobalFocusChanged(currentFocus, view);
      return true;
    }

    if (view != null) {
      view.requestFocus();
      onGlobalFocusChanged(currentFocus, view);
    }
    return false;
  }

  /**
   * Returns false off the main thread, before setFocusRoot, with no focusables, or for an unknown
   * direction; otherwise true, even if focus did not move. List and grid roots are handed off
   * before the generic walk.
   */
  public boolean moveFocus(int count, int direction) {
    View view = null;
    if (Looper.myLooper() != Looper.getMainLooper()) {
      AppLog.warn("moveFocus must be called on main thread");
      return false;
    } else if (focusRoot == null) {
      AppLog.warn("setFocusRoot must be called first");
      return false;
    } else if (focusables.size() == 0) {
      AppLog.warn("no focusable views");
      return false;
    }
    AppLog.debug("%d (%s)", count, directionName(direction));

    if (focusRoot instanceof ListView) {
      return this.moveListFocus(count, direction);
    } else if (focusRoot instanceof GridView) {
      return this.moveGridFocus(count, direction);
    }

    view = currentFocus;
    // index is -1 with no current focus, so a forward walk starts at the first focusable.
    int index = focusables.indexOf(currentFocus);
    // Only VISIBLE views use up count, so with none the walks below step nowhere.
    boolean anyVisible = false;
    for (View focusable : focusables) {
      anyVisible |= focusable.getVisibility() == View.VISIBLE;
    }
    switch (direction) {
      case View.FOCUS_FORWARD: {
        // Only visible views consume count, so the walk ends on a visible view unless it wraps
        // back to the current one. Example: 5 focusables all visible, index 3, count 2: i=4 takes
        // item 4, i=5 wraps to item 0 and stops there.
        for (int i = index + 1; count > 0 && anyVisible; i++) {
          view = focusables.get(i % focusables.size());
          if (view == currentFocus) {
            break;
          }
          if (view.getVisibility() == View.VISIBLE) {
            count--;
          }
        }
        break;
      }
      case View.FOCUS_BACKWARD: {
        // i is normalised before use, so -1 becomes the last index. Example: 5 focusables, index
        // 1, count 2: item 0, then i=-1 becomes 4 and item 4 is chosen. With no focus, index -1
        // makes the walk start at the second-to-last item.
        for (int i = index - 1; count > 0 && anyVisible; i--) {
          i = (focusables.size() + i) % focusables.size();
          view = focusables.get(i);
          if (view == currentFocus) {
            break;
          }
          if (view.getVisibility() == View.VISIBLE) {
            count--;
          }
        }
        break;
      }
      case View.FOCUS_LEFT:
      case View.FOCUS_RIGHT:
      case View.FOCUS_UP:
      case View.FOCUS_DOWN: {
        // FocusFinder searches the whole root geometrically from the current focus; null means no
        // candidate and leaves focus unchanged.
        view = focusFinder.findNextFocus(focusRoot, currentFocus, direction);
        break;
      }
      default: {
        AppLog.warn("unknown direction");
        return false;
      }
    }
    if (view != null && view != currentFocus) {
      onGlobalFocusChanged(currentFocus, view);
      // currentFocus already holds the new view here, because onGlobalFocusChanged assigned it.
      currentFocus.requestFocus();
    }
    return true;
  }

  public void pushState() {
    List<Object> state = new ArrayList<Object>();
    state.add(focusRoot);
    state.add(currentFocus);
    savedStates.push(state);
  }

  /**
   * No-op on an empty stack. Restoring goes through setFocusRoot, so the focusables snapshot is
   * rebuilt, and through requestFocusForView, so list rules such as the top > 0 check apply again.
   */
  public void popState() {
    if (savedStates.size() > 0) {
      List<Object> state = savedStates.pop();
      setFocusRoot((ViewGroup) state.get(0));
      requestFocusForView((View) state.get(1));
    }
  }

  /**
   * A later setFocusRoot detaches both overlays from this parent again.
   */
  public void attach(UMAWindowManager wm) {
    wm.addView(cursor);
    wm.addView(highlight);
  }

  /**
   * Positioned purely through FrameLayout margins and size; offset makes it larger than the
   * focused view so the cursor drawable can frame it.
   */
  private static class CursorView extends View {

    private Point offset;

    /**
     * Animates by rewriting the target's margins and size each frame rather than applying a
     * transform, so the final layout is real when it ends.
     */
    private class CursorMoveAnimation extends Animation {

      private int[] startMargins = new int[2];
      private int[] startPosition = new int[2];
      private int[] startSize = new int[2];
      private int[] endSize = new int[2];
      private View target;

      /**
       * startMargins is the cursor's current place; startPosition is filled with the destination,
       * the focused view's location.
       */
      public CursorMoveAnimation(View target, View view) {
        this.target = target;
        if (CursorView.this.getLayoutParams() instanceof FrameLayout.LayoutParams) {
          FrameLayout.LayoutParams layout = ((FrameLayout.LayoutParams) CursorView.this.getLayoutParams());
          if (layout != null) {
            this.startMargins[0] = layout.leftMargin;
            this.startMargins[1] = layout.topMargin;
          }
        }
        view.getLocationOnScreen(startPosition);
        int[] winPos = new int[2];
        view.getLocationInWindow(winPos);
        // When screen and window positions differ on both axes, the window position minus root
        // padding is used, because the margins are relative to the window. Example: screen
        // (120,380), window (100,300), padding 0 gives (100,300).
        if (this.startPosition[0] != winPos[0] && this.startPosition[1] != winPos[1]) {
          View v = CursorView.this.getRootView();
          this.startPosition[0] = winPos[0] - v.getPaddingLeft();
          this.startPosition[1] = winPos[1] - v.getPaddingTop();
        }
        this.startSize[0] = this.target.getMeasuredWidth();
        this.startSize[1] = this.target.getMeasuredHeight();
        // Example: a 200x80 view with offset (10,10) ends at 210x90.
        this.endSize[0] = view.getMeasuredWidth() + CursorView.this.offset.x;
        this.endSize[1] = view.getMeasuredHeight() + CursorView.this.offset.y;

        setInterpolator(new LinearInterpolator());
        setFillAfter(true);
        // fillAfter plus a 180 ms linear run; the end listener in moveTo clears the animation once
        // the params already hold the final values.
        setDuration(180);
      }

      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend from start to end; at t=0.5 with margin 0 and destination 100, x is 50.
        // Casting truncates toward zero.
        int x = (int) (startMargins[0] + (startPosition[0] - startMargins[0]) * interpolatedTime);
        int y = (int) (startMargins[1] + (startPosition[1] - startMargins[1]) * interpolatedTime);
        int newWidth = (int) (startSize[0] + (endSize[0] - startSize[0]) * interpolatedTime);
        int newHeight = (int) (startSize[1] + (endSize[1] - startSize[1]) * interpolatedTime);
        if (target.getLayoutParams() != null) {
          target.getLayoutParams().width = newWidth;
          target.getLayoutParams().height = newHeight;
          ((FrameLayout.LayoutParams) target.getLayoutParams()).leftMargin = x;
          ((FrameLayout.LayoutParams) target.getLayoutParams()).topMargin = y;
        }
        target.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    }

    public CursorView(Context context, Point offset) {
      super(context);
      this.offset = offset;
      setBackgroundResource(R.drawable.cursor);
      setLayoutParams(new FrameLayout.LayoutParams(0, 0));
    }

    public void setOffset(Point padding) {
      this.offset = padding;
    }

    /**
     * Posted so it runs after pending layout, when measured sizes are known. A cursor that is
     * hidden or never laid out (height 0, as before its first move) snaps straight to the view's
     * screen position instead of animating.
     */
    public void moveTo(final View view) {
      view.post(new Runnable() {
        public void run() {
          boolean isVisible = CursorView.this.getMeasuredHeight() != 0 && CursorView.this.getVisibility() == View.VISIBLE;
          if (isVisible) {
            final CursorMoveAnimation animation = new CursorMoveAnimation(CursorView.this, view);
            animation.setAnimationListener(new Animation.AnimationListener() {
              public void onAnimationStart(Animation a) {
              }

              public void onAnimationEnd(Animation a) {
                CursorView.this.clearAnimation();
              }

              public void onAnimationRepeat(Animation a) {
              }
            });
            CursorView.this.startAnimation(animation);
          } else {
            int[] position = new int[2];
            view.getLocationOnScreen(position);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(view.getMeasuredWidth() + offset.x, view.getMeasuredHeight()
                    + offset.y);
            layout.leftMargin = position[0];
            layout.topMargin = position[1];
            CursorView.this.setLayoutParams(layout);
            CursorView.this.requestLayout();

          }
        }
      });
    }
  }

  /**
   * Used only for the debug log in moveFocus.
   */
  private static String directionName(int direction) {
    switch (direction) {
      case View.FOCUS_FORWARD:
        return "FORWARD";
      case View.FOCUS_BACKWARD:
        return "BACKWARD";
      case View.FOCUS_LEFT:
        return "LEFT";
      case View.FOCUS_RIGHT:
        return "RIGHT";
      case View.FOCUS_UP:
        return "UP";
      case View.FOCUS_DOWN:
        return "DOWN";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Null newFocus, i.e. focus leaving, is ignored. currentFocus must be set before
   * updateHighlight, which reads it.
   */
  @Override
  public void onGlobalFocusChanged(View oldFocus, View newFocus) {
    if (newFocus != null) {
      cursor.moveTo(newFocus);
      currentFocus = newFocus;
      updateHighlight();
      if(focusRoot != null) {
        focusRoot.invalidate();
      }
    }
  }

  /**
   * Insets the highlight by 14 px on each side. Example: a 200x80 view at (50,100) gives a 172x52
   * highlight at (64,114).
   */
  private void updateHighlight() {
    int[] pos = new int[2];
    currentFocus.getLocationOnScreen(pos);
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(currentFocus.getMeasuredWidth() - 28, currentFocus.getMeasuredHeight() - 28);
    layout.leftMargin = pos[0] + 14;
    layout.topMargin = pos[1] + 14;
    this.highlight.setLayoutParams(layout);
  }

  /**
   * wantedChild is the last visible adapter position. Example: first visible 10 with 5 children
   * covers 10 to 14; position 12 returns child 2, while position 20 gets a fresh view from the
   * adapter that is not attached to the list.
   */
  public View getViewFromListViewByPosition(int position, ListView listView) {
    int firstPosition = listView.getFirstVisiblePosition();
    int wantedChild = listView.getChildCount() + firstPosition - 1;

    if (position < firstPosition || position > wantedChild) {
      return listView.getAdapter().getView(position, null, listView);
    }
    final int childIndex = position - firstPosition;
    return listView.getChildAt(childIndex);
  }

  /**
   * Returns -1 for an empty adapter or when a full circle finds nothing focusable. An out-of-range
   * pos is wrapped once, not by modulo: with count 10, pos 13 becomes 0 and -3 becomes 9. Any
   * direction other than FOCUS_FORWARD scans backward.
   */
  private int findFocusableIndex(int pos, int direction) {
    int nextPos = -1;
    ListView listView = (ListView) focusRoot;
    int count = listView.getAdapter().getCount();
    if (count == 0) {
      return nextPos;
    }
    if (pos >= count) {
      pos = 0;
    } else if (pos < 0) {
      pos = count - 1;
    }

    int delta = direction == View.FOCUS_FORWARD ? 1 : -1;
    nextPos = pos;
    while (!getViewFromListViewByPosition(nextPos, listView).isFocusable()) {
      nextPos += delta;
      if (nextPos >= count) {
        nextPos = 0;
      } else if (nextPos < 0) {
        nextPos = count - 1;
      }
      if (nextPos == pos) {
        nextPos = -1;
        break;
      }
    }
    return nextPos;
  }

  /**
   * Only FOCUS_FORWARD and FOCUS_BACKWARD are handled. nextPos is first the target position, then
   * reused as the scroll target, where -1 means focus without scrolling.
   */
  private boolean moveListFocus(int count, int direction) {
    boolean bHandled = true;

    if (!(focusRoot instanceof ListView)) {
      return false;
    }
    ListView listView = (ListView) focusRoot;

    int pos = lastPosition;
    int nextPos = 0;
    switch (direction) {
      case View.FOCUS_FORWARD:
        nextPos = pos + count;
        break;
      case View.FOCUS_BACKWARD:
        nextPos = pos - count;
        break;
      default:
        return false;
    }

    int newPos = findFocusableIndex(nextPos, direction);
    if (newPos == -1) {
      return false;
    }

    int adapterCount = listView.getAdapter().getCount();
    int firstVisible = listView.getFirstVisiblePosition();
    int lastVisible = listView.getLastVisiblePosition();
    int visibleCount = lastVisible - firstVisible + 1;
    // wantPos is the middle visible row. Example: 7 visible rows from 20 gives 20+3; 6 rows gives
    // 20+2.
    int wantPos = ((visibleCount % 2) == 0 ? (visibleCount / 2) : (visibleCount / 2 + 1)) - 1 + firstVisible;
    if (newPos >= adapterCount) { // pos is beyond the last data in Adapter
      newPos = 0;
      nextPos = 0;
    } else if (newPos < 0) { // pos is beyond the first data in Adapter
      newPos = adapterCount - 1;
      nextPos = adapterCount - 1;
    } else if (newPos <= firstVisible) { // pos is in first visible raw
      nextPos = newPos - ((visibleCount % 2) == 0 ? (visibleCount / 2) : (visibleCount / 2 + 1)) + 1;
      if (nextPos < 0)
        nextPos = 0;
    } else if (newPos >= lastVisible) { // pos is in last visible raw
      nextPos = newPos - ((visibleCount % 2) == 0 ? (visibleCount / 2) : (visibleCount / 2 + 1)) + 1;
    } else if ((direction == View.FOCUS_FORWARD && (listView.getChildAt(newPos - firstVisible).getTop() > listView.getChildAt(wantPos
            - firstVisible).getTop()))
            || (direction == View.FOCUS_BACKWARD && (listView.getChildAt(newPos - firstVisible).getTop() < listView.getChildAt(wantPos
                    - firstVisible).getTop()))) { // pos is below or above want pos
      if (direction == View.FOCUS_FORWARD) {
        if (adapterCount - 1 > lastVisible)
          nextPos = newPos - ((visibleCount % 2) == 0 ? (visibleCount / 2) : (visibleCount / 2 + 1)) + 1;
        else
          nextPos = -1;
      } else {
        if (firstVisible > 0)
          nextPos = newPos - ((visibleCount % 2) == 0 ? (visibleCount / 2) : (visibleCount / 2 + 1)) + 1;
        else
          nextPos = -1;
      }
    } else {
      //pos is before want pos
      nextPos = -1;
    }

    // setSelection scrolls first; setSelectionFromTop then centres the row. Example: list height
    // 800, row 100, top 350. The child may be null here until layout catches up.
    if (nextPos >= 0) {
      listView.setSelection(nextPos);
      final int newPos1 = newPos;
      View vw = listView.getChildAt(newPos1 - listView.getFirstVisiblePosition());
      if (vw != null) {
        int parentHeight = listView.getHeight();
        int childHeight = vw.getHeight();
        listView.setSelectionFromTop(newPos1, (parentHeight / 2) - (childHeight / 2));
      }

      // Posted so the child lookup sees the layout after the scroll. The old listener is cleared
      // before setFocusRoot, which nulls currentFocus; lastPosition is set last because
      // setFocusRoot resets it.
      listView.post(new Runnable() {
        @Override
        public void run() {
          ListView listView = (ListView) focusRoot;
          View vw = listView.getChildAt(newPos1 - listView.getFirstVisiblePosition());
          if (vw != null) {
            if (null != currentFocus) {
              currentFocus.setOnClickListener(null);
            }
            setFocusRoot(focusRoot);
            final int pos2 = newPos1;
            vw.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                ((ListView) focusRoot).performItemClick(v, pos2, v.getId());
              }
            });
            if (null != currentFocus) {
              currentFocus.setOnClickListener(null);
            }
            onGlobalFocusChanged(currentFocus, vw);
            currentFocus.requestFocus();
            lastPosition = newPos1;
          }
        }
      });
    } else {
      // only want view be focused
      View vw = listView.getChildAt(newPos - firstVisible);
      if (vw != null) {
        int parentHeight = listView.getHeight();
        int childHeight = vw.getHeight();
        listView.setSelectionFromTop(newPos, (parentHeight / 2) - (childHeight / 2));

        final int newPos1 = newPos;
        vw.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            ((ListView) focusRoot).performItemClick(v, newPos1, v.getId());
          }
        });
        if (null != currentFocus) {
          currentFocus.setOnClickListener(null);
        }
        onGlobalFocusChanged(currentFocus, vw);
        currentFocus.requestFocus();
        lastPosition = newPos;
      }
    }

    return bHandled;
  }

  /**
   * Unlike the list path, non-focusable cells are not skipped. nextPos is the target cell; newPos
   * becomes the cell to scroll to, or -1 for no scroll.
   */
  private boolean moveGridFocus(int count, int direction) {
    boolean bHandled = true;

    if (!(focusRoot instanceof GridView)) {
      return false;
    }
    GridView gridView = (GridView) focusRoot;

    int pos = lastPosition;
    int nextPos = 0;
    switch (direction) {
      case View.FOCUS_FORWARD:
        nextPos = pos + count;
        break;
      case View.FOCUS_BACKWARD:
        nextPos = pos - count;
        break;
      default:
        return false;
    }

    int adapterCount = gridView.getAdapter().getCount();
    int firstVisible = gridView.getFirstVisiblePosition();
    int lastVisible = gridView.getLastVisiblePosition();
    int visibleCount = lastVisible - firstVisible + 1;
    int lineCount = gridView.getNumColumns();
    // Rows visible are rounded up and fillLine is the middle row, 1-based. Example: 4 columns, 10
    // cells from 8 gives 3 rows, fillLine 2, wantPos 8+8-1=15.
    int lineVisible = (visibleCount % lineCount == 0) ? (visibleCount / lineCount) : (visibleCount / lineCount + 1);
    int fillLine = (lineVisible % 2 == 0) ? (lineVisible / 2) : (lineVisible / 2 + 1);
    int wantPos = firstVisible + fillLine * lineCount - 1;
    int newPos = -1;
    // Moving past either end wraps to the first or last cell and scrolls there.
    if (nextPos >= adapterCount) { // pos is beyond the last data in Adapter
      newPos = 0;
      nextPos = 0;
    } else if (nextPos < 0) { // pos is beyond the first data in Adapter
      newPos = adapterCount - 1;
      nextPos = adapterCount - 1;
    } else if (nextPos <= firstVisible) { // pos is in first raw
      // Scrolling to the cell fillLine-1 rows above puts the target on the middle row; a negative
      // result clamps to 0.
      newPos = nextPos - (fillLine - 1) * lineCount;
      if (newPos >= 0) {
        newPos = nextPos - (fillLine - 1) * lineCount;
      } else {
        newPos = 0;
      }
    } else if (nextPos > lastVisible - lineCount) { // pos is in last raw
      newPos = nextPos - (fillLine - 1) * lineCount;
    } else if (Math.abs(wantPos - nextPos) / lineCount == 0 && Math.abs(wantPos - pos) / lineCount == 0 && nextPos <= wantPos) {
      // pos is before want pos
      newPos = -1;
    } else if (direction == View.FOCUS_FORWARD) {
      if (adapterCount - 1 > lastVisible) {
        newPos = nextPos - (fillLine - 1) * lineCount;
      } else {
        newPos = -1;
      }
    } else {
      if (firstVisible > 0) {
        newPos = nextPos - (fillLine - 1) * lineCount;
      } else {
        newPos = -1;
      }
    }

    // Scroll, then smooth-scroll to centre the target over 30 ms, then focus after 100 ms once
    // scrolling has settled.
    if (newPos >= 0) {
      gridView.setSelection(newPos);
      final int nextPos1 = nextPos;
      gridView.post(new Runnable() {
        @Override
        public void run() {
          GridView gridView = (GridView) focusRoot;
          View vw = gridView.getChildAt(nextPos1 - gridView.getFirstVisiblePosition());
          if (vw != null) {
            int parentHeight = gridView.getHeight();
            int childHeight = vw.getHeight();
            gridView.smoothScrollToPositionFromTop(nextPos1, parentHeight / 2 - childHeight / 2, 30);
          }
        }
      });
      final GridView movedGrid = gridView;
      gridView.postDelayed(new Runnable() {

        @Override
        public void run() {
          // Skips the move if the root changed during the delay, for example through setFocusRoot
          // or popState.
          if (focusRoot != movedGrid) {
            return;
          }
          GridView gridView = (GridView) focusRoot;
          View vw = gridView.getChildAt(nextPos1 - gridView.getFirstVisiblePosition());
          if (vw != null) {
            if (null != currentFocus) {
              currentFocus.setOnClickListener(null);
            }
            // Same order as the list path: clear the old listener, re-snapshot the root, then set
            // lastPosition after setFocusRoot resets it.
            setFocusRoot(focusRoot);
            final int nextPos2 = nextPos1;
            vw.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                ((GridView) focusRoot).performItemClick(v, nextPos2, v.getId());
              }
            });
            if (null != currentFocus) {
              currentFocus.setOnClickListener(null);
            }
            onGlobalFocusChanged(currentFocus, vw);
            currentFocus.requestFocus();
            lastPosition = nextPos1;
          }
        }
      }, 100);

    } else {
      // only want view be focused
      View vw = gridView.getChildAt(nextPos - firstVisible);
      // At the top of the grid with the child on screen, or when the last item is already visible,
      // the target is centred by smooth scroll and focused after the 100 ms delay.
      if ((vw != null && firstVisible == 0) || gridView.getLastVisiblePosition() == gridView.getCount() - 1) {
        int parentHeight = gridView.getHeight();
        int childHeight = vw.getHeight();
        gridView.smoothScrollToPositionFromTop(nextPos, parentHeight / 2 - childHeight / 2, 30);
        final int nextPos1 = nextPos;
        final GridView movedGrid = gridView;
        gridView.postDelayed(new Runnable() {

          @Override
          public void run() {
            if (focusRoot != movedGrid) {
              return;
            }
            GridView gridView = (GridView) focusRoot;
            View vw = gridView.getChildAt(nextPos1 - gridView.getFirstVisiblePosition());
            if (null != vw) {
              final int nextPos2 = nextPos1;
              vw.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  ((GridView) focusRoot).performItemClick(v, nextPos2, v.getId());
                }
              });
              if (null != currentFocus) {
                currentFocus.setOnClickListener(null);
              }
              onGlobalFocusChanged(currentFocus, vw);
              currentFocus.requestFocus();
              lastPosition = nextPos1;
            }
          }
        }, 100);
      } else {
        // Otherwise the on-screen child is focused at once with no scrolling; an off-screen target
        // leaves focus unchanged.
        if (vw != null) {
          final int nextPos1 = nextPos;
          vw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              ((GridView) focusRoot).performItemClick(v, nextPos1, v.getId());
            }
          });
          if (null != currentFocus) {
            currentFocus.setOnClickListener(null);
          }
          onGlobalFocusChanged(currentFocus, vw);
          currentFocus.requestFocus();
          lastPosition = nextPos;
        }
      }
    }

    // Returns true for both handled directions even when no child was found to focus.
    return bHandled;
  }

}
