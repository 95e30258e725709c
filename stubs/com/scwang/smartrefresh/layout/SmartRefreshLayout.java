/*
 * Stand-in for com.scwang.smartrefresh.layout.SmartRefreshLayout (SmartRefreshLayout 1.0.x, not
 * served by the registry): a pull-to-refresh container. Its RefreshHeader child sits above the top
 * edge and the other children fill the layout. Dragging down while the content under the finger is
 * at its top moves both down (onHeaderPulling); releasing past the header's height starts a refresh
 * (the OnRefreshListener, then the multi-purpose listener's onRefresh) and holds the header open
 * until finishRefresh; otherwise the header slides back (onHeaderReleasing).
 */
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    /** The finger moves the content by this share of its own movement. */
    private static final float DRAG_RATE = 0.5f;
    /** The header can be pulled to this many times its height. */
    private static final float MAX_DRAG_RATE = 2.5f;

    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private SimpleMultiPurposeListener multiPurposeListener;
    private View headerView;
    private int offset;
    private boolean refreshing;
    private boolean dragging;
    private float downX;
    private float downY;
    private ValueAnimator animator;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(true);
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
        this.multiPurposeListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed, boolean success) {
        postDelayed(() -> {
            if (!refreshing) {
                return;
            }
            refreshing = false;
            RefreshHeader header = getHeader();
            if (header != null) {
                header.onFinish(success);
            }
            // This stub slides the header back as soon as the delay has passed. The library first
            // waits for the time the header's onFinish asks for, so the finished or failed text
            // stays visible for a moment before the header closes.
            animateTo(0);
        }, Math.max(0, delayed));
        return this;
    }

    private RefreshHeader getHeader() {
        return headerView instanceof RefreshHeader ? (RefreshHeader) headerView : null;
    }

    private int getHeaderHeight() {
        return headerView == null ? 0 : headerView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        headerView = null;
        for (int i = 0; i < getChildCount() && headerView == null; i++) {
            if (getChildAt(i) instanceof RefreshHeader) {
                headerView = getChildAt(i);
            }
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child == headerView) {
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child == headerView) {
                child.layout(0, -child.getMeasuredHeight(), width, 0);
            } else {
                child.layout(0, 0, width, height);
            }
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    /** A downward move past the touch slop, while the content under the finger is at its top. */
    private void startDragIfPulled(MotionEvent ev) {
        float dy = ev.getY() - downY;
        float dx = ev.getX() - downX;
        if (!dragging && !refreshing && dy > touchSlop && dy > Math.abs(dx)
                && !canScrollUp(this, downX, downY)) {
            dragging = true;
            if (animator != null) {
                animator.cancel();
            }
            downY = ev.getY() - offset / DRAG_RATE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                if (dragging) {
                    int max = (int) (getHeaderHeight() * MAX_DRAG_RATE);
                    int newOffset = (int) Math.max(0, Math.min(max, (ev.getY() - downY) * DRAG_RATE));
                    moveTo(newOffset, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    int headerHeight = getHeaderHeight();
                    if (headerHeight > 0 && offset >= headerHeight) {
                        startRefresh();
                    } else {
                        animateTo(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        refreshing = true;
        animateTo(getHeaderHeight());
        RefreshHeader header = getHeader();
        if (header != null) {
            header.onRefreshing();
        }
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
        if (multiPurposeListener != null) {
            multiPurposeListener.onRefresh(this);
        }
    }

    private void animateTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(a -> moveTo((Integer) a.getAnimatedValue(), false));
        animator.start();
    }

    private void moveTo(int newOffset, boolean byFinger) {
        offset = newOffset;
        applyOffset();
        int headerHeight = getHeaderHeight();
        RefreshHeader header = getHeader();
        if (byFinger && header != null) {
            header.onPulling(headerHeight > 0 && offset >= headerHeight);
        }
        if (multiPurposeListener != null) {
            float percent = headerHeight > 0 ? 1f * offset / headerHeight : 0f;
            int extendHeight = (int) (headerHeight * (MAX_DRAG_RATE - 1));
            if (byFinger) {
                multiPurposeListener.onHeaderPulling(header, percent, offset, headerHeight, extendHeight);
            } else {
                multiPurposeListener.onHeaderReleasing(header, percent, offset, headerHeight, extendHeight);
            }
        }
    }

    private void applyOffset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    /**
     * Whether the content under (x, y) can still move down by itself: a view there can scroll up,
     * or sits partly above its parent's top (e.g. a collapsed app bar).
     */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float cx = x - child.getLeft() - child.getTranslationX();
                float cy = y - child.getTop() - child.getTranslationY();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0
                        && cx < child.getWidth() && cy < child.getHeight()) {
                    if ((child.getTop() < 0 && !(child instanceof RefreshHeader)) || canScrollUp(child, cx, cy)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
