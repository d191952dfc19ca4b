package tech.pririnor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stepper that shows a prompt (e.g. "申请退货") in place of "+" while the number is 0; tapping the
 * prompt counts as the first "+".
 */
public class AddToCartButton extends RightOpenToLeftAddButton {

    private TextView promptView;
    private String prompt = "";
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
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        int padH = Math.round(dp(10f));
        int padV = Math.round(dp(4f));
        promptView.setPadding(padH, padV, padH, padV);
        promptView.setOnClickListener(v -> onAddClick());
        applyPromptBg();
        addView(promptView);
        refresh(false);
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt == null ? "" : prompt;
        promptView.setText(this.prompt);
        refresh(false);
    }

    public void setPromptTextSizeDp(float sizeDp) {
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public void setPromptBgColor(int color) {
        promptBgColor = color;
        applyPromptBg();
    }

    public void setPromptTextColor(int color) {
        promptView.setTextColor(color);
    }

    private void applyPromptBg() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(12f));
        drawable.setColor(promptBgColor);
        promptView.setBackground(drawable);
    }

    @Override
    protected void refresh(boolean animate) {
        super.refresh(animate);
        // Called by the parent constructor before the prompt exists.
        if (promptView == null) return;
        boolean showPrompt = getNum() <= 0 && !prompt.isEmpty();
        promptView.setVisibility(showPrompt ? VISIBLE : GONE);
        addView.setVisibility(showPrompt ? GONE : VISIBLE);
    }
}
