package uie.multiaccess.service;

import android.app.Presentation;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uie.multiaccess.widget.internal.StatusBarView;

/**
 * Manages the content container shown on a Presentation display.
 */
public class UMAWindowManager
{
    public static final int STATUS_BAR_STYLE_NONE = 0;
    public static final int STATUS_BAR_STYLE_BLACK = 1;

    private FrameLayout container;

    private StatusBarView statusBar;

    private int statusBarStyle;

    private Context context;

    public UMAWindowManager(Context context)
    {
        this.context = context;
        this.container = new FrameLayout(context);
    }

    /**
     * Sets the style of the standard status bar, creating it on first use.
     * Passing {@link #STATUS_BAR_STYLE_NONE} as the style will hide the status
     * bar without removing it.
     * 
     * @param style
     *            One of the STATUS_BAR_STYLE_* constants
     */
    public void setStatusBarStyle(int style)
    {
        // NONE hides without removing, so a later non-NONE style makes the same bar visible again.
        if (style == STATUS_BAR_STYLE_NONE)
        {
            if (statusBar != null)
            {
                statusBar.setVisibility(View.GONE);
            }
        }
        else if (statusBar == null)
        {
            // The style is given only at creation; later calls with a different non-NONE style
            // just show the existing bar.
            statusBar = new StatusBarView(context, style);
            container.addView(statusBar);
        }
        else
        {
            statusBar.setVisibility(View.VISIBLE);
        }
        statusBarStyle = style;
    }

    /**
     * Gets the current status bar style, see {@link #setStatusBarStyle(int)}.
     * The initial status bar style is {@link #STATUS_BAR_STYLE_NONE}.
     * 
     * @return The current status bar style
     */
    public int getStatusBarStyle()
    {
        return statusBarStyle;
    }

    /**
     * Adds a view to the display.
     * 
     * @param view
     *            The view to add to the container
     */
    public void addView(View view)
    {
        container.addView(view);
    }

    /**
     * Shuts the manager down.
     */
    public void shutdown()
    {
        // The container and its views stay attached; only the status bar is stopped.
        if (statusBar != null)
        {
            statusBar.stop();
        }
    }

    /**
     * Attaches the content container to a Presentation, detaching it from any
     * previous parent first.
     * 
     * @param headUnit
     *            The presentation that will show the container
     */
    public void attach(Presentation headUnit)
    {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // A view may have only one parent, so the container is removed from any earlier
        // Presentation before it is added again.
        if (container.getParent() != null)
        {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        headUnit.addContentView(container, params);
    }
}
