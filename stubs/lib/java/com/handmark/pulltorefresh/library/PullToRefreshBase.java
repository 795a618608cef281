/* Stand-in for Chris Banes' Android-PullToRefresh library: a vertical wrapper that turns a pull into a refresh. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Distance in px a pull must cover before it refreshes on release. */
    static final int PULL_THRESHOLD = 60;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Mode starts as PULL_FROM_START and changes only through setMode. The library also reads a
     * mode from the wrapper's XML attributes (ptrMode); this constructor reads none.
     */
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private final T mRefreshableView;
    /** Shown while refreshing; set by subclasses that have an indicator. */
    protected TextView mIndicator;

    private float mStartY;
    private boolean mAtStart, mAtEnd;
    /** 0 = no pull, 1 = pulling from start (down), -1 = pulling from end (up). */
    private int mPull;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode == null ? Mode.DISABLED : mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        if (mIndicator != null) {
            mIndicator.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh runs, touches pass through to the wrapped view here. The library by
        // default intercepts them, so its content cannot scroll during a refresh.
        if (mMode == Mode.DISABLED || mRefreshing) {
            mPull = 0;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mPull == 0) {
                    float dy = ev.getY() - mStartY;
                    if (dy > mTouchSlop && mAtStart && mMode.allowsStart()) {
                        mPull = 1;
                    } else if (-dy > mTouchSlop && mAtEnd && mMode.allowsEnd()) {
                        mPull = -1;
                    }
                }
                return mPull != 0;
            default:
                return mPull != 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        float dy;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing below took the touch (for example an empty list): follow it from here.
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                dy = ev.getY() - mStartY;
                if (mPull == 0) {
                    if (dy > 0 && mAtStart && mMode.allowsStart()) {
                        mPull = 1;
                    } else if (dy < 0 && mAtEnd && mMode.allowsEnd()) {
                        mPull = -1;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                dy = ev.getY() - mStartY;
                int pull = mPull;
                mPull = 0;
                // Unlike the library, nothing slides with the finger during the pull. The distance
                // needed is a fixed 60 px rather than the height of a loading header, and only the
                // indicator appears once the refresh starts.
                if (pull > 0 && dy > PULL_THRESHOLD) {
                    startRefresh(true);
                } else if (pull < 0 && -dy > PULL_THRESHOLD) {
                    startRefresh(false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPull = 0;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        mStartY = ev.getY();
        mAtStart = isReadyForPullStart();
        mAtEnd = isReadyForPullEnd();
        mPull = 0;
    }

    private void startRefresh(boolean fromStart) {
        mRefreshing = true;
        if (mIndicator != null) {
            mIndicator.setVisibility(VISIBLE);
        }
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (fromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
