/*
 * Finds the touchable views in an Android view tree, turns their on-screen rectangles and two
 * pattern settings into JSON, and publishes it over MQTT. Tree input moves through
 * updateLayoutWithRoot, then visitAllChildren and collectTouchablesInScrollView, then
 * updateLayoutWithViews, then updateLayoutWithFrames, and finally sendLayout. One shared instance
 * is bound weakly to a service; getInstance replaces the connection when a different service is
 * passed. sendLayout connects lazily and keeps the newest JSON so that resendLayout can publish it
 * after connecting. clearLayout stores a listener under a sequence number, and dispatchSuccess
 * later fires that listener on the main thread.
 */
package uie.multiaccess.app;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

public class UMALayoutManager {
  public enum UMARTILayoutCDRatioPattern {
    PATTERN_1,
    PATTERN_2,
    PATTERN_3
  };

  public enum UMARTILayoutCursorControlPattern {
    PATTERN_A,
    PATTERN_B,
    PATTERN_C
  }

  /**
   * These defaults set the initial fields and are what getCursorControlPattern returns before any
   * instance exists; PATTERN_2 and PATTERN_B both encode as 2.
   */
  private static final UMARTILayoutCDRatioPattern DEFAULT_CD_RATIO = UMARTILayoutCDRatioPattern.PATTERN_2;
  private static final UMARTILayoutCursorControlPattern DEFAULT_CURSOR_CONTROL = UMARTILayoutCursorControlPattern.PATTERN_B;

  private static final Logger LOG = AppLog.getLoggerFor("UMA/RTI");

  private static UMALayoutManager instance;

  /**
   * The reference is weak so the manager does not keep the service alive; a cleared reference
   * makes the update methods return early.
   */
  private static WeakReference<UMAProjectorService> serviceRef;

  private CallbackConnection connection;
  /**
   * Both flags are volatile because the MQTT callbacks write them on the connection's dispatch
   * queue while the caller's thread reads them; connecting stops a second connect from being
   * queued while one is pending.
   */
  private volatile boolean connected = false;
  private volatile boolean connecting = false;
  /**
   * Holds the newest layout, which resendLayout publishes once a connect succeeds.
   */
  private JSONObject lastLayoutJson;

  private UMARTILayoutCDRatioPattern cdRatioPattern = DEFAULT_CD_RATIO;
  private UMARTILayoutCursorControlPattern cursorControlPattern = DEFAULT_CURSOR_CONTROL;

  public interface LayoutNotificationListener {
    void onSuccess();
  }

  /**
   * Maps the sequence number returned by service.clearLayout() to the listener waiting on it;
   * dispatchSuccess removes each entry when it fires it.
   */
  private SparseArray<LayoutNotificationListener> notificationListeners = new SparseArray<>();

  /**
   * Synchronized so concurrent first calls create only one instance. When a different or newly
   * cleared service is passed, the old connection is disconnected on its own queue and the flags
   * are reset. A fresh unconnected connection is then built from the new service's MQTT, and the
   * next sendLayout connects it.
   */
  static synchronized UMALayoutManager getInstance(UMAProjectorService service) {
    if (instance == null) {
      instance = new UMALayoutManager(service.obtainMQTT());
      serviceRef = new WeakReference<>(service);
    } else if (serviceRef == null || serviceRef.get() == null || !service.equals(serviceRef.get())) {
        serviceRef = new WeakReference<>(service);

        // dismiss the old connection if any
        if (instance.connection != null) {
          // disconnect the old connection
          final CallbackConnection oldConnection = instance.connection;
          // The disconnect runs on the old queue with the captured oldConnection, because the
          // field is cleared just below before the task runs.
          instance.connection.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
              oldConnection.disconnect(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                  LOG.trace("disconnected MQTT client");
                }

                @Override
                public void onFailure(Throwable value) {
                  LOG.trace("failed to disconnect MQTT client");
                }
              });
            }
          });
        }

        instance.connection = null;
        instance.connected = false;
        instance.connecting = false;
        instance.setupConnection(service.obtainMQTT());
    }
    return instance;
  }

  static UMARTILayoutCursorControlPattern getCursorControlPattern() {
    return instance != null ? instance.cursorControlPattern : DEFAULT_CURSOR_CONTROL;
  }

  private UMALayoutManager(MQTT mqtt) {
    setupConnection(mqtt);
  }

  /**
   * Creates the connection and its listener but does not connect; sendLayout does that. A null
   * client throws IllegalArgumentException.
   */
  private void setupConnection(MQTT mqtt) {
    if (mqtt == null) {
      throw new IllegalArgumentException("MQTT client parameter is required");
    }
    connection = mqtt.callbackConnection();
    final CallbackConnection ownConnection = connection;
    connection.listener(new Listener() {
      @Override
      public void onConnected() {

      }

      @Override
      public void onDisconnected() {
        // Compares against the captured connection, so a late disconnect event from a connection
        // that getInstance already replaced does not clear the new connection's connected flag.
        if (connection == ownConnection) {
          connected = false;
        }
      }

      @Override
      public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
      }

      @Override
      public void onFailure(Throwable value) {
      }
    });
  }

  /**
   * Setters chain and affect only layouts built afterwards; nothing is resent here.
   */
  public UMALayoutManager setCDRatio(UMARTILayoutCDRatioPattern p) {
    cdRatioPattern = p;
    return this;
  }

  public UMALayoutManager setCursorControl(UMARTILayoutCursorControlPattern p) {
    cursorControlPattern = p;
    return this;
  }

  /**
   * Runs only when the service reports layout pattern 1. A null root sends an empty element list.
   * drawRect is the root's screen rectangle, and the traversal keeps only the touchables that fit
   * inside it.
   */
  public void updateLayoutWithRoot(@Nullable ViewGroup root) {
    LOG.trace("updateLayoutWithRoot({})", root != null ? root.getId() : null);
    if(serviceRef.get()==null || serviceRef.get().getLayoutPattern()!= 1) {
      return;
    }

    ArrayList<View> viewList = new ArrayList<>();

    if (root != null) {
      ArrayList<View> allTouchables = new ArrayList<>();
      Rect drawRect = getViewBounds(root);

      root.addTouchables(allTouchables);
      visitAllChildren(root, allTouchables, drawRect, viewList);
    }

    updateLayoutWithViews(viewList);
  }

  /**
   * A leaf is kept only if it is touchable and inside drawRect. A ScrollView switches to the
   * scroll-view rules. A touchable ViewGroup is added whole with no descent, so a touchable group
   * outside drawRect drops its children too. Non-touchable groups are searched recursively.
   */
  private void visitAllChildren(View currentView,
                                ArrayList<View> allTouchables,
                                Rect drawRect,
                                ArrayList<View> resultList) {
    if (currentView instanceof ViewGroup == false) {
      if (allTouchables.contains(currentView)) {
        if (isViewInside(currentView, drawRect)) {
          resultList.add(currentView);
        } else {
          //確認用
          Rect bbox = getViewBounds(currentView);
          LOG.debug(String.format("visitAllChildren: OutOfRange(%s), drawRect=(%s)",
                  currentView.getClass().toString()+bbox.toString(), drawRect.toString()));
        }
      } else {
        LOG.debug(String.format("%s", currentView.getClass().toString()));
      }
    } else {
      if(currentView instanceof ScrollView){
        collectTouchablesInScrollView((ScrollView)currentView,resultList);
      }else{
        ViewGroup viewGroup = (ViewGroup)currentView;
        if(allTouchables.contains(viewGroup)){
          if(isViewInside(viewGroup, drawRect)) {
            resultList.add(viewGroup);
          }
        }else {
          for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View subView = viewGroup.getChildAt(i);
            visitAllChildren(subView, allTouchables, drawRect, resultList);
          }
        }
      }
    }
  }

  /**
   * Uses the scroll view's own visible rectangle instead of drawRect as the bound. Any ScrollView
   * in its touchables is handled by a recursive call.
   */
  private void collectTouchablesInScrollView(ScrollView scrollView, ArrayList<View> resultList) {
    if (scrollView != null) {
      Rect scrollBounds = new Rect();
      scrollView.getGlobalVisibleRect(scrollBounds);
      LOG.debug("getTouchablesInScrollView: scrollBounds=" + scrollBounds.toString());

      ArrayList<View> viewList = scrollView.getTouchables();
      for (View v : viewList) {
        if (v instanceof ScrollView) {
          collectTouchablesInScrollView((ScrollView) v, resultList);
        } else {
          Rect globalBounds = new Rect();
          v.getGlobalVisibleRect(globalBounds);
          // getGlobalVisibleRect gives only the visible part, so a height of 120 with visible top
          // 900 and bottom 960 (60 pixels) means the view is clipped and skipped.
          if(v.getHeight() > ((globalBounds.bottom)-(globalBounds.top))) {
            // skip views that are partly clipped
            LOG.debug(String.format("getTouchablesInScrollView: clipped(%s)=(%d,%d)", v.getClass().getName(), globalBounds.top, globalBounds.bottom));
            continue;
          }
          // shrink the bounds by 1px on each side before the containment check
          globalBounds.top    += 1;
          globalBounds.bottom -= 1;
          globalBounds.left   += 1;
          globalBounds.right  -= 1;
          boolean ret = scrollBounds.contains(globalBounds);
          if (ret) {
            resultList.add(v);
            LOG.debug(String.format("getTouchablesInScrollView: %s (%d,%d)", v.getClass().getName(), globalBounds.top, globalBounds.bottom));
          }else {
            LOG.debug(String.format("getTouchablesInScrollView: outOfSc(%s)=(%d,%d)", v.getClass().getName(), globalBounds.top, globalBounds.bottom));
          }
        }
      }
    }
  }

  /**
   * Runs only when the service reports layout pattern 1. Each view's rectangle is built from its
   * screen position plus its width and height: a 200x80 view at (40,300) gives
   * Rect(40,300,240,380). A null list sends an empty layout.
   */
  public void updateLayoutWithViews(@Nullable List<View> viewList) {
    LOG.trace("updateLayoutWithViews({})", viewList != null ? viewList.size() : null);

    if(serviceRef.get()==null || serviceRef.get().getLayoutPattern()!=1) {
      return;
    }

    // One array is reused for every view because getLocationOnScreen overwrites both entries on
    // each call.
    int[] viewScreenPositionPair = new int[2];
    List<Rect> rectList = new ArrayList<>();

    if(viewList != null) {
      for (View v : viewList) {
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();
        v.getLocationOnScreen(viewScreenPositionPair);

        Rect rect = new Rect(viewScreenPositionPair[0], viewScreenPositionPair[1],
                viewScreenPositionPair[0] + viewWidth, viewScreenPositionPair[1] + viewHeight);
        rectList.add(rect);

        LOG.trace("    view {}: ({}, {}) - {} x {}",
                v.getClass().getSimpleName(),
                viewScreenPositionPair[0], viewScreenPositionPair[1],
                viewWidth, viewHeight);
      }
    }

    updateLayoutWithFrames(rectList);
  }

  /**
   * Unlike the two methods above, this does not check the layout pattern. Rect(40,300,240,380)
   * becomes x 40, y 300, width 200, height 80.
   */
  public void updateLayoutWithFrames(@Nullable List<Rect> frames) {
    LOG.trace("updateLayoutWithFrames({})", frames != null ? frames.size() : "null");

    // json root
    JSONObject jsonRoot = new JSONObject();

    try {
      // cdRatio
      putCdRatio(jsonRoot);

      // cursorControl
      putCursorControl(jsonRoot);

      // displayElements
      JSONArray arrayElements = new JSONArray();

      if(frames != null) {
        for (Rect rc : frames) {
          JSONObject jsonElement = new JSONObject();
          jsonElement.put("x", rc.left);
          jsonElement.put("y", rc.top);
          jsonElement.put("width", rc.right - rc.left);
          jsonElement.put("height", rc.bottom - rc.top);
          arrayElements.put(jsonElement);
        }
      }

      jsonRoot.put("displayElements", arrayElements);

    } catch (JSONException e) {
      // On a JSON error the partly built object is still sent below.
      LOG.warn("couldn't build JSON data", e);
    }

    sendLayout(jsonRoot);
  }

  /**
   * With no service, an empty frame list is sent over MQTT. With pattern 1, the service clears the
   * layout and the listener waits for dispatchSuccess. With any other pattern, the listener is
   * told at once.
   */
  public void clearLayout(LayoutNotificationListener listener) {
    LOG.trace("clearLayout()");

    UMAProjectorService service = serviceRef.get();
    if (service != null) {
      if (service.getLayoutPattern() == 1) {
        int seq = service.clearLayout();
        if (listener != null) {
          notificationListeners.put(seq, listener);
        }
      } else if (listener != null) {
        listener.onSuccess();
      }
    } else {
      updateLayoutWithFrames(new ArrayList<Rect>());
    }
  }

  /**
   * The entry is removed before posting, so a repeated sequence number fires its listener once;
   * unknown numbers are ignored. The listener always runs on the main thread.
   */
  void dispatchSuccess(int seq) {
    final LayoutNotificationListener listener = notificationListeners.get(seq);
    if (listener != null) {
      notificationListeners.remove(seq);
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          listener.onSuccess();
        }
      });
    }
  }

  /**
   * Maps PATTERN_1, PATTERN_2 and PATTERN_3 to 1, 2 and 3.
   */
  private void putCdRatio(JSONObject root) throws JSONException {
    int cdRatio = 2;
    switch (cdRatioPattern) {
      case PATTERN_1:
        cdRatio = 1;
        break;
      case PATTERN_3:
        cdRatio = 3;
        break;
      case PATTERN_2: // fall thru
      default:
        cdRatio = 2;
        break;
    }
    root.put("cdRatio", cdRatio);
  }

  /**
   * Maps PATTERN_A, PATTERN_B and PATTERN_C to 1, 2 and 3.
   */
  private void putCursorControl(JSONObject root) throws JSONException {
    int cursorControl = 2;
    switch (cursorControlPattern) {
      case PATTERN_A:
        cursorControl = 1;
        break;
      case PATTERN_C:
        cursorControl = 3;
        break;
      case PATTERN_B: // fall thru
      default:
        cursorControl = 2;
        break;
    }
    root.put("cursorControl", cursorControl);
  }

  void resendLayout() {
    LOG.trace("tryResend()");
    // Reads the field once into a local so the null check and the send use the same object.
    JSONObject lastLayout = lastLayoutJson;
    if (lastLayout != null) {
      sendLayout(lastLayout);
    }
  }

  private void sendLayout(JSONObject jsonRoot) {
    LOG.debug("Layout JSON data: {}", jsonRoot.toString());

    // Calls made while a connect is pending only overwrite lastLayoutJson, so after connecting
    // only the newest layout is published. A failed connect clears connecting, so the next call
    // tries again.
    if (!connected && connection != null) {
      // the caller (the UI thread) does not wait: the layout goes out once the client is connected
      lastLayoutJson = jsonRoot;
      if (connecting) {
        return;
      }
      connecting = true;
      connection.getDispatchQueue().execute(new Runnable() {
        @Override
        public void run() {
          connection.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
              connecting = false;
              connected = true;
              resendLayout();
            }

            @Override
            public void onFailure(Throwable value) {
              connecting = false;
              LOG.warn("failed to connect MQTT client", value);
            }
          });
        }
      });
      return;
    }

    if (connected) {
      // getBytes() uses the platform default charset, which is UTF-8 on Android.
      final byte[] payload = jsonRoot.toString().getBytes();
      connection.getDispatchQueue().execute(new Runnable() {
        @Override
        public void run() {
          // The layout is published with at-least-once delivery and is not retained, so the broker
          // may deliver duplicates and holds no copy for later subscribers.
          connection.publish("uma/narwhal/rti/layout", payload, QoS.AT_LEAST_ONCE, false, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
              LOG.debug("succeeded in sending layout data");
            }

            @Override
            public void onFailure(Throwable value) {
              LOG.error("failed to send layout data", value);
            }
          });
        }
      });

      lastLayoutJson = jsonRoot;
    } else {
      // This branch is reached only when the connection is null; the layout is dropped and is not
      // stored for resending.
      LOG.warn("Could not send layout data, no connection");
    }
  }

  /**
   * A null view gives an empty rectangle at the origin; any other view gives its screen rectangle
   * from location plus size.
   */
  private Rect getViewBounds(View targetView){
    Rect bounds;
    if(targetView==null){
      bounds = new Rect(0,0,0,0);
    }else {
      int width = targetView.getWidth();
      int height = targetView.getHeight();
      int[] xy = new int[2];
      targetView.getLocationOnScreen(xy);
      bounds = new Rect(xy[0], xy[1], xy[0] + width, xy[1] + height);
    }
    return bounds;
  }

  /**
   * Edges count as inside, so a view exactly the size of drawRect is accepted.
   */
  private boolean isViewInside(View targetView, Rect drawRect) {
    Rect bounds = getViewBounds(targetView);

    return drawRect.contains(bounds);
  }
}
