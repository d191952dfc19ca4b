/*
 * Lays out three square TextView cells ("−", the number, "+") in a horizontal row pinned to its
 * end, and keeps the count in mNum. Every change of the count ends in refresh, which writes the
 * number, dims "+" at the maximum, and slides the "−" and number cells in or out. Taps go through
 * onAddClick or onSubClick to changeNum, which runs an animated refresh and then dispatch. setNum
 * applies a value without animation and dispatches only on request and only on a real change.
 * Subclasses write the protected image, text size and cell width fields, then must call
 * applyImages, applySizes or refresh to show them.
 */
package tech.pririnor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared body of the quantity steppers: a lone "+" while the number is 0; once it is above 0 it
 * opens to the left into "- n +". Taps change the number within 0..maxNum and tell every listener
 * the new number and whether it went up. While couldChange is false a tap only reaches the view's
 * own click listener.
 */
public abstract class NumberButton extends LinearLayout {

    public interface OnNumChangeListener {
        void onNumChange(int num, boolean isAdd);
    }

    /**
     * Length in milliseconds of each cell's slide and fade.
     */
    private static final long ANIMATION_MS = 200L;

    protected final TextView subView;
    protected final TextView numView;
    protected final TextView addView;

    private final List<OnNumChangeListener> listeners = new ArrayList<>();
    /**
     * True while listeners are being called. dispatch uses it to stop nested calls.
     */
    private boolean dispatching = false;

    private int mNum = 0;
    /**
     * With this default, "+" is never dimmed or blocked until setMaxNum is called.
     */
    private int mMaxNum = Integer.MAX_VALUE;
    private boolean mCouldChange = true;
    protected int mAddImageRes = 0;
    protected int mSubImageRes = 0;
    protected float mTextSizeDp = 14f;
    /**
     * The cell's side in pixels. It is also the step of the closed offsets: the number cell moves
     * one cell right and "−" moves two, so both end up over "+".
     */
    protected float mCellWidth;

    public NumberButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // 28dp is 56 px at a density of 2.
        mCellWidth = dp(28f);

        subView = makeCell("−");
        numView = makeCell("0");
        numView.setTextColor(Color.parseColor("#323232"));
        addView = makeCell("+");
        // The order the cells are added sets their left-to-right order. The offsets in refresh
        // depend on that order.
        addView(subView);
        addView(numView);
        addView(addView);

        subView.setOnClickListener(v -> onSubClick());
        addView.setOnClickListener(v -> onAddClick());
        applyImages();
        applySizes();
        // refresh can be overridden, and this call runs before any subclass constructor body. An
        // override must therefore cope with its own fields still being null.
        refresh(false);
    }

    private TextView makeCell(String text) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        // Drops the font's extra top and bottom padding, so the glyph sits centred in the small
        // square cell.
        tv.setIncludeFontPadding(false);
        return tv;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected void onAddClick() {
        // While changes are off, the tap is passed on as a click of the whole view. Its own
        // OnClickListener runs and the number stays as it is.
        if (!mCouldChange) {
            performClick();
            return;
        }
        // At or above the maximum, a tap does nothing and no listener is called.
        if (mNum >= mMaxNum) return;
        changeNum(mNum + 1, true);
    }

    protected void onSubClick() {
        if (!mCouldChange) {
            performClick();
            return;
        }
        // Taps never take the number below 0.
        if (mNum <= 0) return;
        changeNum(mNum - 1, false);
    }

    private void changeNum(int newNum, boolean isAdd) {
        // The view is refreshed before the listeners run, so they find it already showing the new
        // number.
        mNum = newNum;
        refresh(true);
        dispatch(isAdd);
    }

    /**
     * A listener that sets the number while it is being told of a change is not told again.
     */
    private void dispatch(boolean isAdd) {
        // A change made from inside a listener updates mNum and the view but is not dispatched.
        // The rest of the current round still receives it, because mNum is read again for each
        // listener, while isAdd keeps the outer value.
        if (dispatching) return;
        dispatching = true;
        try {
            // Iterating over a copy lets a listener add or remove listeners while the round runs.
            for (OnNumChangeListener listener : new ArrayList<>(listeners)) {
                listener.onNumChange(mNum, isAdd);
            }
        } finally {
            // Resetting in finally means a listener that throws does not leave dispatch switched
            // off for good.
            dispatching = false;
        }
    }

    /**
     * Shows the number; only a real change is passed on to the listeners.
     */
    public void setNum(int num) {
        setNum(num, true);
    }

    public void setNum(int num, boolean notify) {
        // Only negative values are raised to 0; maxNum is not applied here. For example, setNum(7)
        // with a maximum of 5 shows 7 with "+" dimmed.
        int newNum = Math.max(num, 0);
        int oldNum = mNum;
        mNum = newNum;
        refresh(false);
        // For example, going from 3 to 1 sends isAdd false. setNum(3) while already at 3 sends
        // nothing, and setNum(-2) at 0 becomes 0 and sends nothing.
        if (notify && newNum != oldNum) dispatch(newNum > oldNum);
    }

    public int getNum() {
        return mNum;
    }

    public int getMaxNum() {
        return mMaxNum;
    }

    public void setMaxNum(int maxNum) {
        // The current number is not compared with the new maximum; refresh only updates how dimmed
        // "+" is.
        mMaxNum = maxNum;
        refresh(false);
    }

    public boolean isCouldChange() {
        return mCouldChange;
    }

    public boolean getCouldChange() {
        return mCouldChange;
    }

    public void setCouldChange(boolean couldChange) {
        // There is no refresh, because this flag only changes what later taps do.
        mCouldChange = couldChange;
    }

    public List<OnNumChangeListener> getNumChangeListenerList() {
        // Returns the live list, so anything added or removed through it changes who dispatch
        // calls.
        return listeners;
    }

    /**
     * Replaces every listener with this one.
     */
    public void setNumChangeListener(OnNumChangeListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void removeAllListener() {
        listeners.clear();
    }

    protected void addListener(OnNumChangeListener listener) {
        listeners.add(listener);
    }

    protected void applyImages() {
        // A resource id of 0 means none was set, and a drawn circle is used instead.
        if (mAddImageRes != 0) addView.setBackgroundResource(mAddImageRes);
        else addView.setBackground(circle("#2BB34A"));
        if (mSubImageRes != 0) subView.setBackgroundResource(mSubImageRes);
        else subView.setBackground(circle("#909090"));
    }

    private GradientDrawable circle(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    protected void applySizes() {
        // The size is at least 1 px, so a cell width that rounds to 0 or below still gives the
        // cells a size.
        int cell = Math.max(1, Math.round(mCellWidth));
        for (TextView tv : new TextView[]{subView, numView, addView}) {
            // Square cells: width and height are both the cell size.
            tv.setLayoutParams(new LayoutParams(cell, cell));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeDp);
        }
    }

    /**
     * Open ("- n +") while the number is above 0, a lone "+" otherwise; "+" is dimmed at maxNum.
     */
    protected void refresh(boolean animate) {
        numView.setText(String.valueOf(mNum));
        boolean open = mNum > 0;
        // "+" stays clickable at 0.4 alpha, but onAddClick ignores it at the maximum.
        addView.setAlpha(mNum >= mMaxNum ? 0.4f : 1f);
        // With a cell width of 56, the closed "−" sits at translationX 112 and the number at 56.
        // Both fade out over "+".
        moveCell(subView, open, mCellWidth * 2, animate);
        moveCell(numView, open, mCellWidth, animate);
    }

    private void moveCell(final View cell, boolean open, float closedOffset, boolean animate) {
        // Stops any running slide, so the new one starts from the cell's current place. An
        // animation that is cancelled does not run its end action.
        cell.animate().cancel();
        float toX = open ? 0f : closedOffset;
        float toAlpha = open ? 1f : 0f;
        // The cell is made visible before sliding in, so the fade-in can be seen.
        if (open) cell.setVisibility(VISIBLE);
        if (!animate) {
            cell.setTranslationX(toX);
            cell.setAlpha(toAlpha);
            if (!open) cell.setVisibility(INVISIBLE);
            return;
        }
        cell.animate().translationX(toX).alpha(toAlpha).setDuration(ANIMATION_MS).withEndAction(() -> {
            // mNum is read when the slide ends, so the cell is hidden only if the number is still
            // 0 or less by then.
            if (mNum <= 0) cell.setVisibility(INVISIBLE);
        }).start();
    }
}
