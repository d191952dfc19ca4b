/*
 * Puts a rounded prompt label over the end of the NumberButton stepper. The label is an extra
 * TextView added after the three cells, and it replaces the "+" cell while the number is 0 or less
 * and the prompt text is not empty. A tap on it goes through the parent's onAddClick, so
 * couldChange and maxNum limit it just as they limit "+". The parent constructor calls refresh
 * before this label exists, so the constructor here builds the label and then calls refresh a
 * second time. The image and size setters write the parent's protected fields and then reapply
 * them; the prompt setters change only the label.
 */
package tech.pririnor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stepper that shows a prompt ("加入购物车" unless set otherwise) in place of "+" while the number is
 * 0; tapping the prompt counts as the first "+". Its setters return the button, so they chain.
 */
public class AddToCartButton extends NumberButton {

    private TextView promptView;
    private String prompt = "加入购物车";
    /**
     * The label's fill colour is the same green that NumberButton.applyImages gives the default
     * "+" circle.
     */
    private int promptBgColor = Color.parseColor("#2BB34A");

    public AddToCartButton(Context context) {
        this(context, null);
    }

    public AddToCartButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddToCartButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        promptView = new TextView(context);
        promptView.setGravity(Gravity.CENTER);
        promptView.setTextColor(Color.WHITE);
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        // These are whole-pixel paddings: 12dp across and 5dp down. At a density of 2 they come to
        // 24 px and 10 px.
        int padH = Math.round(dp(12f));
        int padV = Math.round(dp(5f));
        promptView.setPadding(padH, padV, padH, padV);
        promptView.setText(prompt);
        // This calls onAddClick rather than setting the number, so with couldChange false the tap
        // becomes a click on the whole button and the number stays at 0.
        promptView.setOnClickListener(v -> onAddClick());
        applyPromptBg();
        // The label is added last, so it sits after "+" in the row. Because refresh makes "+" GONE
        // while the label shows, the label takes the row's end in place of "+".
        addView(promptView);
        refresh(false);
    }

    public AddToCartButton addNumChangeListener(OnNumChangeListener listener) {
        addListener(listener);
        return this;
    }

    public AddToCartButton setAddImageRes(int addImageRes) {
        mAddImageRes = addImageRes;
        applyImages();
        return this;
    }

    public AddToCartButton setSubImageRes(int subImageRes) {
        mSubImageRes = subImageRes;
        applyImages();
        return this;
    }

    public AddToCartButton setNumTextSizeDp(float sizeDp) {
        mTextSizeDp = sizeDp;
        applySizes();
        return this;
    }

    public AddToCartButton setPrompt(String prompt) {
        // A null prompt is stored as an empty one. An empty prompt never shows, so "+" stays
        // visible at 0 as in a plain stepper.
        this.prompt = prompt == null ? "" : prompt;
        promptView.setText(this.prompt);
        refresh(false);
        return this;
    }

    public AddToCartButton setPromptTextSizeDp(float sizeDp) {
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        return this;
    }

    public AddToCartButton setPromptBgColor(int color) {
        promptBgColor = color;
        applyPromptBg();
        return this;
    }

    public AddToCartButton setPromptTextColor(int color) {
        promptView.setTextColor(color);
        return this;
    }

    private void applyPromptBg() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(14f));
        drawable.setColor(promptBgColor);
        promptView.setBackground(drawable);
    }

    @Override
    protected void refresh(boolean animate) {
        super.refresh(animate);
        // Called by the parent constructor before the prompt exists.
        if (promptView == null) return;
        // At 0 with the default prompt, the label is VISIBLE and "+" is GONE. After the first tap
        // the number is 1, so the label becomes GONE, "+" returns, and the parent opens into "- 1
        // +".
        boolean showPrompt = getNum() <= 0 && !prompt.isEmpty();
        promptView.setVisibility(showPrompt ? VISIBLE : GONE);
        addView.setVisibility(showPrompt ? GONE : VISIBLE);
    }
}
