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
 * Quantity stepper: a lone "+" while the number is 0; once it is above 0 it opens to the left into
 * "- n +". Taps change the number within 0..maxNum and tell every listener the new number and
 * whether it went up. While couldChange is false a tap only reaches the view's own click listener.
 */
public class RightOpenToLeftAddButton extends LinearLayout {

    public interface OnNumChangeListener {
        void onNumChange(int num, boolean isAdd);
    }

    private static final long ANIMATION_MS = 200L;

    protected final TextView subView;
    protected final TextView numView;
    protected final TextView addView;

    private final List<OnNumChangeListener> numChangeListenerList = new ArrayList<>();
    private boolean dispatching = false;

    private int num = 0;
    private int maxNum = Integer.MAX_VALUE;
    private boolean couldChange = true;
    private int addImageRes = 0;
    private int subImageRes = 0;
    private float textSizeDp = 14f;
    private float translateX = 0f;

    public RightOpenToLeftAddButton(Context context) {
        this(context, null);
    }

    public RightOpenToLeftAddButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightOpenToLeftAddButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        translateX = dp(28f);

        subView = makeCell("−");
        numView = makeCell("0");
        numView.setTextColor(Color.parseColor("#323232"));
        addView = makeCell("+");
        addView(subView);
        addView(numView);
        addView(addView);

        subView.setOnClickListener(v -> onSubClick());
        addView.setOnClickListener(v -> onAddClick());
        applyImages();
        applySizes();
        refresh(false);
    }

    private TextView makeCell(String text) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setIncludeFontPadding(false);
        return tv;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected void onAddClick() {
        if (!couldChange) {
            performClick();
            return;
        }
        if (num >= maxNum) return;
        changeNum(num + 1, true);
    }

    protected void onSubClick() {
        if (!couldChange) {
            performClick();
            return;
        }
        if (num <= 0) return;
        changeNum(num - 1, false);
    }

    private void changeNum(int newNum, boolean isAdd) {
        num = newNum;
        refresh(true);
        dispatch(isAdd);
    }

    /**
     * A listener that sets the number while it is being told of a change is not told again.
     */
    private void dispatch(boolean isAdd) {
        if (dispatching) return;
        dispatching = true;
        try {
            for (OnNumChangeListener listener : new ArrayList<>(numChangeListenerList)) {
                listener.onNumChange(num, isAdd);
            }
        } finally {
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
        int newNum = Math.max(num, 0);
        int oldNum = this.num;
        this.num = newNum;
        refresh(false);
        if (notify && newNum != oldNum) dispatch(newNum > oldNum);
    }

    public int getNum() {
        return num;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        refresh(false);
    }

    public boolean isCouldChange() {
        return couldChange;
    }

    public void setCouldChange(boolean couldChange) {
        this.couldChange = couldChange;
    }

    public int getAddImageRes() {
        return addImageRes;
    }

    public void setAddImageRes(int addImageRes) {
        this.addImageRes = addImageRes;
        applyImages();
    }

    public int getSubImageRes() {
        return subImageRes;
    }

    public void setSubImageRes(int subImageRes) {
        this.subImageRes = subImageRes;
        applyImages();
    }

    public float getTextSizeDp() {
        return textSizeDp;
    }

    public void setTextSizeDp(float textSizeDp) {
        this.textSizeDp = textSizeDp;
        applySizes();
    }

    /**
     * The width of one cell of "- n +", which is also how far each cell travels when it opens.
     */
    public float getTranslateX() {
        return translateX;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
        applySizes();
        refresh(false);
    }

    public List<OnNumChangeListener> getNumChangeListenerList() {
        return numChangeListenerList;
    }

    public void addNumChangeListener(OnNumChangeListener listener) {
        numChangeListenerList.add(listener);
    }

    /**
     * Replaces every listener with this one.
     */
    public void setNumChangeListener(OnNumChangeListener listener) {
        numChangeListenerList.clear();
        numChangeListenerList.add(listener);
    }

    public void removeAllListener() {
        numChangeListenerList.clear();
    }

    private void applyImages() {
        if (addImageRes != 0) addView.setBackgroundResource(addImageRes);
        else addView.setBackground(circle("#2BB34A"));
        if (subImageRes != 0) subView.setBackgroundResource(subImageRes);
        else subView.setBackground(circle("#909090"));
    }

    private GradientDrawable circle(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    protected void applySizes() {
        int cell = Math.max(1, Math.round(translateX));
        for (TextView tv : new TextView[]{subView, numView, addView}) {
            LayoutParams lp = new LayoutParams(cell, cell);
            tv.setLayoutParams(lp);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        }
    }

    /**
     * Open ("- n +") while the number is above 0, a lone "+" otherwise; "+" is dimmed at maxNum.
     */
    protected void refresh(boolean animate) {
        numView.setText(String.valueOf(num));
        boolean open = num > 0;
        addView.setAlpha(num >= maxNum ? 0.4f : 1f);
        moveCell(subView, open, translateX * 2, animate);
        moveCell(numView, open, translateX, animate);
    }

    private void moveCell(final View cell, boolean open, float closedOffset, boolean animate) {
        cell.animate().cancel();
        float toX = open ? 0f : closedOffset;
        float toAlpha = open ? 1f : 0f;
        if (open) cell.setVisibility(VISIBLE);
        if (!animate) {
            cell.setTranslationX(toX);
            cell.setAlpha(toAlpha);
            if (!open) cell.setVisibility(INVISIBLE);
            return;
        }
        cell.animate().translationX(toX).alpha(toAlpha).setDuration(ANIMATION_MS).withEndAction(() -> {
            if (num <= 0) cell.setVisibility(INVISIBLE);
        }).start();
    }
}
