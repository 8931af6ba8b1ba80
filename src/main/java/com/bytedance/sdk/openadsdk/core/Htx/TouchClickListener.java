/*
 * Records where, when and with what device a touch happens on a view, then passes that data to a
 * subclass when the view is clicked. onTouch runs for each event. DOWN resets the counters and
 * stores the start point. MOVE and UP update the last point and clear isClick once the finger
 * drifts touchSlop pixels. Every event that is not consumed stores its action code, size, pressure
 * and time in pointerStates. onClick, when QhF.JhQ() allows it, hands these shared fields to
 * handleClick.
 */
package com.bytedance.sdk.openadsdk.core.Htx;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.settings.QhF;
import com.bytedance.sdk.openadsdk.core.zO;

public abstract class TouchClickListener implements View.OnClickListener, View.OnTouchListener {
    /**
     * Shared by every instance; the static block may replace it once, when the class loads.
     */
    protected static int touchSlop = 8;
    /**
     * downX/downY hold raw screen coordinates from DOWN, and rawX/rawY hold the latest raw point
     * from MOVE or UP. All four stay -1 until those events arrive.
     */
    protected float downX = -1.0f, downY = -1.0f, rawX = -1.0f, rawY = -1.0f;
    protected long pressTime = -1, releaseTime = -1;
    protected int toolType = -1, deviceId = -1024, source = -1;
    protected boolean isClick = true;


    /**
     * Keyed by getActionMasked(), so it keeps one TouchInfo per action kind, and each MOVE
     * overwrites the previous MOVE entry. This class never clears it between gestures.
     */
    public SparseArray<TouchInfo> pointerStates;
    /**
     * 滑动距离与点击事件两者区分处理逻辑
     */
    private float lastX = 0f;
    private float lastY = 0f;
    /**
     * Sums of per-event view-local movement since DOWN, so a path that goes out and comes back
     * still counts its full length.
     */
    private float moveDistX = 0f;
    private float moveDistY = 0f;
    private long lastDownTime = 0;

    public TouchClickListener() {
        pointerStates = new SparseArray<>();
    }
    private int downScreenX = 0;
    private int downScreenY = 0;
    protected View touchedView;

    static {
        // The default of 8 is kept only when zO.JhQ() returns null; otherwise zO.Htx() supplies
        // the value.
        touchSlop = zO.JhQ() == null ? touchSlop : zO.Htx();
    }

    @Override
    public void onClick(View v) {
        if (!QhF.JhQ()) {
            return;
        }
        handleClick(v, downX, downY, rawX, rawY, pointerStates, isClick);
    }

    protected abstract void handleClick(View view, float downX, float downY, float rawX, float rawY, SparseArray<TouchInfo> touchInfos, boolean isClick);

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        deviceId = event.getDeviceId();
        // Read on every event, so these fields reflect the latest event and not only the DOWN.
        toolType = event.getToolType(0);
        source = event.getSource();
        int actionType = -1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                actionType = 0;
                // Truncated to ints; the slop tests compare later raw floats against these.
                downScreenX = (int) event.getRawX();
                downScreenY = (int) event.getRawY();
                downX = event.getRawX();
                downY = event.getRawY();
                pressTime = System.currentTimeMillis();
                toolType = event.getToolType(0);
                deviceId = event.getDeviceId();
                source = event.getSource();

                lastDownTime = System.currentTimeMillis();
                lastX = event.getX();
                lastY = event.getY();
                moveDistX = 0f;
                moveDistY = 0f;

                isClick = true;
                touchedView = view;
                com.bytedance.sdk.openadsdk.core.bqQ.gn.JhQ(event);

                break;
            case MotionEvent.ACTION_MOVE:
                moveDistX += Math.abs(event.getX() - lastX);
                moveDistY += Math.abs(event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                // A MOVE gets type 1 only when more than 200 ms have passed since DOWN and either
                // summed distance exceeds touchSlop. Quicker or smaller moves get type 2.
                if ((System.currentTimeMillis() - lastDownTime) > 200
                        && (moveDistX > touchSlop || moveDistY > touchSlop)) {
                    actionType = 1;
                } else {
                    actionType = 2;
                }
                rawX = event.getRawX();
                rawY = event.getRawY();
                // With touchSlop 8 and DOWN at raw (100, 200), a point at (107, 200) keeps
                // isClick, but (108, 200) clears it. Once cleared, it stays false until the next
                // DOWN.
                if (Math.abs(rawX - downScreenX) >= touchSlop || Math.abs(rawY - downScreenY) >= touchSlop) {
                    isClick = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                actionType = 3;
                rawX = event.getRawX();
                rawY = event.getRawY();
                releaseTime = System.currentTimeMillis();
                if (Math.abs(rawX - downScreenX) >= touchSlop || Math.abs(rawY - downScreenY) >= touchSlop) {
                    isClick = false;
                }

                // Consume the release when it lands on a marked sibling inside the parent
                Point point = new Point((int) rawX, (int) rawY);
                // Applies only when Htx.gn is false for the touched view. Returning true consumes
                // the UP, so the view performs no click and this UP is not stored in
                // pointerStates.
                if ((view != null && !Htx.gn(view))) {
                    View parent = (View) view.getParent();
                    if (isPointInChildView(parent, point)) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                actionType = 4;
                break;
        }
        // Actions outside the four cases, such as extra pointers, are stored with type -1.
        // Returning false lets the view's own handling, including the click, go on.
        pointerStates.put(event.getActionMasked(), new TouchInfo(actionType, event.getSize(), event.getPressure(), System.currentTimeMillis()));
        return false;
    }

    /**
     * Depth-first search of the subtree. Children for which Htx.gn is true are tested against
     * their on-screen bounds and are never searched inside; other children are searched
     * recursively. For example, a child at screen x 50 with width 100 covers x 50 through 150.
     * Returns false for a view that is not a ViewGroup.
     */
    private boolean isPointInChildView(View view, Point point) {
        if (view instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) view;
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (Htx.gn(child)) {
                    int[] childLocation = new int[2];
                    child.getLocationOnScreen(childLocation);
                    // A marked child settles the result only when it is shown and holds the point;
                    // otherwise later siblings are still checked. Edges are inclusive.
                    if (child.isShown() &&
                            point.x >= childLocation[0] && point.x <= childLocation[0] + child.getWidth() &&
                            point.y >= childLocation[1] && point.y <= childLocation[1] + child.getHeight())
                        return true;
                    continue;
                }

                if (isPointInChildView(child, point))
                    return true;
            }
        }
        return false;
    }

    /**
     * action holds the codes set in onTouch (0 to 4, or -1), and time is wall-clock milliseconds
     * when the event was stored.
     */
    public static class TouchInfo {
        public int action;
        public double size;
        public double pressure;
        public long time;

        public TouchInfo(int action, double size, double pressure, long time) {
            this.action = action;
            this.size = size;
            this.pressure = pressure;
            this.time = time;
        }
    }

    public boolean isClick() {
        return isClick;
    }
}
