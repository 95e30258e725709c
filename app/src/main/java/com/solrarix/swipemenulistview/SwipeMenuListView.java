/*
 * Wraps the caller's adapter so each row view sits inside a SwipeRow, next to a button strip
 * filled by the menu creator. In each gesture the down point decides whether the touch closes the
 * open row, and later moves decide whether it becomes a horizontal swipe or stays normal list
 * touch. The down coordinates, the touched row and the open row are shared across the touch
 * callbacks. A swipe changes only the touched row's offset, which the row uses to lay out its two
 * children, and release snaps the row open or closed.
 */
package com.solrarix.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows can be swiped left to reveal a menu of buttons on their right. The menu
 * of each row comes from the {@link SwipeMenuCreator}; an adapter extending
 * {@link BaseSwipeListAdapter} decides which rows may be swiped. Released past half the menu
 * width a row stays open, otherwise it closes. At most one row is open: a touch anywhere outside
 * its menu closes it and does nothing else. A menu button tap reports the row's position and the
 * button's index. Row positions are the adapter's positions, also for item clicks.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private ListAdapter mOriginalAdapter;
    /**
     * Scaled touch slop in pixels; a swipe starts only once horizontal travel exceeds it.
     */
    private final int mTouchSlop;

    private float mDownX;
    private float mDownY;
    /**
     * Adapter position of the touched row as bound to it; this is what the swipe listener
     * receives.
     */
    private int mTouchPosition = INVALID_POSITION;
    /** The row under the finger. */
    private SwipeRow mTouchRow;
    /** The row whose menu is open, if any. */
    private SwipeRow mOpenRow;
    /**
     * The touched row's offset when the swipe began, so dragging an already open row continues
     * from -menuWidth instead of jumping back to 0.
     */
    private int mStartOffset;
    private boolean mSwiping;
    /** The gesture closed an open menu: the rest of it is ignored. */
    private boolean mSwallowing;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Kept unwrapped because the list itself only holds the wrapper, and isSwipeEnabled needs
        // the caller's class.
        mOriginalAdapter = adapter;
        mOpenRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.mOnSwipeListener = onSwipeListener;
    }

    /**
     * Closes the open menu, if any, and forgets the gesture in progress.
     */
    public void resetTouchState() {
        if (mOpenRow != null) {
            mOpenRow.setOffset(0);
            mOpenRow = null;
        }
        mSwiping = false;
        mSwallowing = false;
        mTouchRow = null;
        mTouchPosition = INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwallowing = false;
                // pointToPosition gives the list position under the finger; rowAt turns it into
                // the visible child, or null over empty space or children that are not SwipeRows.
                mTouchRow = rowAt(pointToPosition((int) mDownX, (int) mDownY));
                // Takes the position bound to the row rather than the list position, so it is the
                // caller's adapter position.
                mTouchPosition = mTouchRow != null ? mTouchRow.position : INVALID_POSITION;
                // A down anywhere except the open row's visible menu closes that row. Intercepting
                // the down sends it and the rest of the gesture to onTouchEvent, where mSwallowing
                // consumes them, so no child sees a tap and the list does not scroll. A down on
                // the open menu falls through so its button can be clicked.
                if (mOpenRow != null && !(mOpenRow == mTouchRow && mOpenRow.isOnMenu(mDownX))) {
                    mOpenRow.setOffset(0);
                    mOpenRow = null;
                    mSwallowing = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Taking over a horizontal move cancels the child that was tracking the touch;
                // later moves arrive in onTouchEvent with mSwiping already set.
                if (startSwipeIfHorizontal(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Consumes every event of a gesture that closed a menu; the flag clears only at the
        // gesture's end.
        if (mSwallowing) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwallowing = false;
            }
            return true;
        }
        // Reached when no child took the down, so later events skip onInterceptTouchEvent and the
        // swipe has to be detected here.
        if (!mSwiping && action == MotionEvent.ACTION_MOVE && startSwipeIfHorizontal(ev)) {
            // The list stops treating the gesture as a tap or a scroll.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // The copy leaves ev's own MOVE action intact for the offset update that follows, and
            // is recycled after use.
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (mSwiping && mTouchRow != null) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Offset is the start offset plus horizontal travel, clamped by setOffset;
                    // with a 300 px menu open at -300, moving 120 px right gives -180.
                    mTouchRow.setOffset(mStartOffset + (int) (ev.getX() - mDownX));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The threshold is half the menu width by integer division: with a 300 px
                    // menu, -160 snaps open to -300, and -140 or exactly -150 closes to 0.
                    if (mTouchRow.getOffset() < -mTouchRow.getMenuWidth() / 2) {
                        mTouchRow.setOffset(-mTouchRow.getMenuWidth());
                        mOpenRow = mTouchRow;
                    } else {
                        mTouchRow.setOffset(0);
                        mOpenRow = null;
                    }
                    // onSwipeEnd fires for both outcomes, with the same position onSwipeStart got.
                    mSwiping = false;
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeEnd(mTouchPosition);
                    }
                    return true;
                default:
                    return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Starts a swipe when the finger has moved sideways more than the touch slop and more than
     * up or down, on a row that has a menu and may be swiped.
     */
    private boolean startSwipeIfHorizontal(MotionEvent ev) {
        // No row, an empty menu of width 0 (as when no creator is set) or a row the adapter
        // disables means no swipe, and the move stays normal list touch.
        if (mSwiping || mTouchRow == null || mTouchRow.getMenuWidth() <= 0 || !isSwipeEnabled(mTouchPosition)) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Both tests are strict: with a slop of 16 px, dx 20 and dy 10 starts a swipe, while dx 20
        // and dy 25, or dx 16, does not.
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        mSwiping = true;
        mStartOffset = mTouchRow.getOffset();
        if (mOpenRow != null && mOpenRow != mTouchRow) {
            mOpenRow.setOffset(0);
            mOpenRow = null;
        }
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchPosition);
        }
        return true;
    }

    private boolean isSwipeEnabled(int position) {
        if (position == INVALID_POSITION) {
            return false;
        }
        // Only a BaseSwipeListAdapter can veto a row; with any other adapter every row with a menu
        // may be swiped.
        if (mOriginalAdapter instanceof BaseSwipeListAdapter) {
            return ((BaseSwipeListAdapter) mOriginalAdapter).getSwipeEnableByPosition(position);
        }
        return true;
    }

    private SwipeRow rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        // The child index is the list position minus the first visible one: position 12 with
        // position 10 first visible gives child 2.
        View child = getChildAt(position - getFirstVisiblePosition());
        // Children the MenuAdapter did not build, such as list headers, are not SwipeRows and give
        // null.
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    private void onMenuItemClick(SwipeRow row, int index) {
        // With no listener, or a listener that returns false, the row stays open.
        if (mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(row.position, row.menu, index)) {
            // Handled: the menu closes.
            row.setOffset(0);
            if (mOpenRow == row) {
                mOpenRow = null;
            }
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * @param position the row's adapter position
         * @param menu     the row's menu
         * @param index    the button's index, in the order the creator added the buttons
         * @return true when handled, which closes the menu
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * Wraps each row view of the caller's adapter in a {@link SwipeRow}; everything else is the
     * caller's adapter.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled SwipeRow passes the caller's own inner view back as convertView, so the
            // caller's adapter recycles its views as usual.
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            View content = adapter.getView(position, row != null ? row.content : null, parent);
            if (row == null) {
                row = new SwipeRow(getContext());
            }
            if (row == mOpenRow) {
                // The row now shows another item: its menu closes.
                mOpenRow = null;
            }
            row.bind(content, position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through, so the list reuses a SwipeRow only for an item of the same
            // caller view type, and its content suits the convertView.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * One row: the caller's row view, shifted left by the swipe, and the menu buttons laid out
     * just right of it.
     */
    private class SwipeRow extends ViewGroup {
        /**
         * The caller's view, always child 0, so the menu, which is added after it, is drawn over
         * it where they overlap.
         */
        View content;
        SwipeMenu menu;
        /**
         * Adapter position last bound, read at click time so a recycled row reports its current
         * item.
         */
        int position;
        private LinearLayout menuView;
        /**
         * The creator this menu was built with; setting a different creator later makes the next
         * bind rebuild the menu.
         */
        private SwipeMenuCreator builtWith;
        private int menuWidth;
        /** How far the row is shifted left, as a value in [-menuWidth, 0]. */
        private int offset;

        SwipeRow(Context context) {
            super(context);
        }

        void bind(View newContent, int position) {
            this.position = position;
            // Content is swapped only when the adapter returned a different view; a reused view
            // stays attached.
            if (content != newContent) {
                if (content != null) {
                    removeView(content);
                }
                content = newContent;
                addView(content, 0);
            }
            if (menuView == null || builtWith != mMenuCreator) {
                buildMenu();
            }
            setOffset(0);
        }

        private void buildMenu() {
            if (menuView != null) {
                removeView(menuView);
            }
            builtWith = mMenuCreator;
            menu = new SwipeMenu(getContext());
            if (mMenuCreator != null) {
                mMenuCreator.create(menu);
            }
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuWidth = 0;
            // Buttons go left to right in the order they were added, each at its own width; widths
            // 180 and 200 give a 380 px menu.
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                menuView.addView(createItemView(item, i),
                        new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(menuView);
        }

        private View createItemView(SwipeMenuItem item, final int index) {
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackground(item.getBackground());
            // The vertical layout puts the icon above the title; the icon is left out when unset,
            // and the title when null or empty.
            if (item.getIcon() != null) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageDrawable(item.getIcon());
                itemView.addView(iconView);
            }
            if (!TextUtils.isEmpty(item.getTitle())) {
                TextView titleView = new TextView(getContext());
                titleView.setText(item.getTitle());
                titleView.setGravity(Gravity.CENTER);
                // A size of 0 or less keeps the TextView's default size; any other value is taken
                // as sp.
                if (item.getTitleSize() > 0) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                titleView.setTextColor(item.getTitleColor());
                itemView.addView(titleView);
            }
            itemView.setOnClickListener(v -> onMenuItemClick(this, index));
            return itemView;
        }

        int getMenuWidth() {
            return menuWidth;
        }

        int getOffset() {
            return offset;
        }

        boolean isOnMenu(float x) {
            // The menu's left edge is the row width plus the offset: for a 1080 px row open at
            // -300, x from 780 counts; for a closed row, x from 1080, outside the row.
            return x >= getWidth() + offset;
        }

        void setOffset(int value) {
            // Clamps into [-menuWidth, 0]: with a 300 px menu, -450 becomes -300 and 50 becomes 0.
            offset = Math.max(-menuWidth, Math.min(0, value));
            if (getWidth() > 0) {
                place();
            }
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            // A fixed layout-params height in px is used exactly; wrap_content, match_parent or no
            // params measure the content unbounded, so it takes its natural height.
            int contentHeightSpec = lp != null && lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
            int height = content.getMeasuredHeight();
            // The menu is measured at exactly its summed width and the content's height, so the
            // buttons fill the row height.
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            place();
        }

        private void place() {
            int width = getWidth();
            int height = getHeight();
            // The content keeps the full row width and moves left by the offset; the menu starts
            // where the content ends.
            content.layout(offset, 0, offset + width, height);
            menuView.layout(width + offset, 0, width + offset + menuWidth, height);
        }
    }
}
