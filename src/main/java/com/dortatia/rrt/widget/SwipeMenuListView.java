package com.dortatia.rrt.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows open a menu when swiped to the left. Each row shows the adapter's view
 * with, to its right, the menu the creator builds for that row's view type; the menu stays hidden
 * until the row is swiped open. A right swipe or a tap anywhere else closes it, and a tap on a menu
 * item reports (position, menu, item index) to the OnMenuItemClickListener and closes the menu.
 * Taps without a swipe still reach the OnItemClickListener.
 */
public class SwipeMenuListView extends ListView {

    /** Horizontal distance in pixels a move must cover to count as a swipe. */
    private static final int SWIPE_THRESHOLD = 30;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /** Adapter position of the open row, or INVALID_POSITION. */
    private int openPosition = INVALID_POSITION;

    private float downX;
    private float downY;
    /** The gesture began while a menu was open and outside it: it only closes the menu. */
    private boolean closingTouch;
    /** The gesture became a swipe; the list itself got a cancel in place of the rest. */
    private boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                closingTouch = openPosition != INVALID_POSITION && !isOnOpenMenu(downX, downY);
                if (closingTouch) {
                    closeMenu();
                }
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (swiping) {
                    return true;
                }
                if (isSwipe(ev)) {
                    swiping = true;
                    cancelSuper(ev);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_UP:
                if (swiping || isSwipe(ev)) {
                    if (!swiping) {
                        cancelSuper(ev);
                    }
                    swiping = false;
                    if (ev.getX() - downX < 0) {
                        openMenuAt(downX, downY);
                    } else {
                        closeMenu();
                    }
                    return true;
                }
                if (closingTouch) {
                    closingTouch = false;
                    cancelSuper(ev);
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                closingTouch = false;
                return super.dispatchTouchEvent(ev);
            default:
                return swiping || super.dispatchTouchEvent(ev);
        }
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(dx) > Math.abs(dy);
    }

    /** Ends the gesture for the list and its rows: no click, no scroll. */
    private void cancelSuper(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private boolean isOnOpenMenu(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow && ((MenuRow) child).position == openPosition) {
                View menuView = ((MenuRow) child).menuView;
                return menuView.getVisibility() == View.VISIBLE
                        && x >= child.getLeft() + menuView.getLeft() && x < child.getLeft() + menuView.getRight()
                        && y >= child.getTop() && y < child.getBottom();
            }
        }
        return false;
    }

    private void openMenuAt(float x, float y) {
        int listPosition = pointToPosition((int) x, (int) y);
        if (listPosition == INVALID_POSITION) {
            closeMenu();
            return;
        }
        View child = getChildAt(listPosition - getFirstVisiblePosition());
        if (!(child instanceof MenuRow) || ((MenuRow) child).menu == null
                || ((MenuRow) child).menu.getMenuItems().isEmpty()) {
            closeMenu();
            return;
        }
        openPosition = ((MenuRow) child).position;
        updateMenus();
    }

    private void closeMenu() {
        openPosition = INVALID_POSITION;
        updateMenus();
    }

    private void updateMenus() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).showMenu(((MenuRow) child).position == openPosition);
            }
        }
    }

    /**
     * Called when an item of an open row menu is tapped. index is the item's place in the menu,
     * 0 for the first item added.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * One list row: the adapter's view, then the menu (hidden unless the row is open).
     */
    private class MenuRow extends LinearLayout {

        final LinearLayout menuView;
        View contentView;
        SwipeMenu menu;
        SwipeMenuCreator builtBy;
        int position;

        MenuRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            menuView = new LinearLayout(context);
            menuView.setOrientation(HORIZONTAL);
            menuView.setVisibility(GONE);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * Puts the adapter's view left of the menu, taking the width the menu leaves and keeping
         * the height the view asked for.
         */
        void setContent(View view) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (view == contentView && lp instanceof LayoutParams) {
                return;
            }
            LayoutParams rowParams = new LayoutParams(0, lp != null ? lp.height : LayoutParams.WRAP_CONTENT, 1f);
            if (view == contentView) {
                view.setLayoutParams(rowParams);
                return;
            }
            if (contentView != null) {
                removeView(contentView);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, 0, rowParams);
            contentView = view;
        }

        void setMenu(SwipeMenu newMenu, SwipeMenuCreator creator) {
            menu = newMenu;
            builtBy = creator;
            menuView.removeAllViews();
            if (newMenu == null) {
                return;
            }
            List<SwipeMenuItem> items = newMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView itemView = new TextView(getContext());
                itemView.setGravity(Gravity.CENTER);
                itemView.setText(item.getTitle());
                itemView.setTextColor(item.getTitleColor());
                if (item.getTitleSize() > 0) {
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                itemView.setBackgroundDrawable(item.getBackground());
                itemView.setFocusable(false);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int rowPosition = position;
                        SwipeMenu rowMenu = menu;
                        closeMenu();
                        if (onMenuItemClickListener != null) {
                            onMenuItemClickListener.onMenuItemClick(rowPosition, rowMenu, index);
                        }
                    }
                });
                menuView.addView(itemView, new LayoutParams(item.getWidth() > 0 ? item.getWidth()
                        : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }

        void showMenu(boolean show) {
            menuView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Wraps the caller's adapter: same items, ids and view types, each row in a MenuRow. The
     * creator is read each time a row is bound, so it may be set after the adapter.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.setContent(adapter.getView(position, row.contentView, parent));
            int viewType = adapter.getItemViewType(position);
            if (row.menu == null || row.builtBy != menuCreator || row.menu.getViewType() != viewType) {
                SwipeMenu menu = null;
                if (menuCreator != null) {
                    menu = new SwipeMenu(viewType);
                    menuCreator.create(menu);
                }
                row.setMenu(menu, menuCreator);
            }
            row.position = position;
            row.showMenu(position == openPosition);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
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
        public boolean isEmpty() {
            return adapter.isEmpty();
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
    }
}
