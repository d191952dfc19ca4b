// Stand-in for the razerdp BasePopupWindow library's BasePopupWindow: a full-screen PopupWindow
// over the activity whose view the subclass makes (onCreatePopupView), with show / exit animations
// played on the view it names (initAnimaView), dismissed by a tap on its dismiss view, outside it,
// or by the back key, as set.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {

    private final Context mContext;
    private final View mPopupView;
    private final View mAnimaView;
    private final PopupWindow mPopupWindow;
    private boolean mDismissWhenTouchOutside = true;
    private boolean mExiting = false;

    public BasePopupWindow(Context context) {
        mContext = context;
        mPopupView = onCreatePopupView();
        mAnimaView = initAnimaView();
        mPopupWindow = new PopupWindow(mPopupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        View dismissView = getClickToDismissView();
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDismissWhenTouchOutside) {
                        dismiss();
                    }
                }
            });
            // taps on the content itself must not reach the dismiss view behind it
            if (mAnimaView != null && mAnimaView != dismissView && !mAnimaView.isClickable()) {
                mAnimaView.setClickable(true);
            }
        }
    }

    /** The popup's whole view, made once when the popup is built. */
    public abstract View onCreatePopupView();

    /** The part of the popup view that the show and exit animations move. */
    public abstract View initAnimaView();

    public Animation initShowAnimation() {
        return null;
    }

    public Animation initExitAnimation() {
        return null;
    }

    /** The view that dismisses the popup when tapped (usually the dimmed area around the content). */
    public View getClickToDismissView() {
        return null;
    }

    public Context getContext() {
        return mContext;
    }

    public View getPopupWindowView() {
        return mPopupView;
    }

    public View findViewById(int id) {
        return mPopupView == null ? null : mPopupView.findViewById(id);
    }

    /** Inflates a layout to serve as the popup view. */
    protected View createPopupById(int resId) {
        // inflated into a throwaway parent so the root keeps the layout params its XML gives
        FrameLayout parent = new FrameLayout(mContext);
        View view = LayoutInflater.from(mContext).inflate(resId, parent, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** Whether the back key dismisses the popup (the popup takes focus to see it). */
    public void setBackPressEnable(boolean backPressEnable) {
        mPopupWindow.setFocusable(backPressEnable);
    }

    /** Whether a tap outside the content (on the dismiss view, or outside the window) dismisses it. */
    public void setDismissWhenTouchOutside(boolean dismissWhenTouchOutside) {
        mDismissWhenTouchOutside = dismissWhenTouchOutside;
        mPopupWindow.setOutsideTouchable(dismissWhenTouchOutside);
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    /** Shows the popup over the whole activity window. */
    public void showPopupWindow() {
        if (!(mContext instanceof Activity)) {
            return;
        }
        showAt(((Activity) mContext).getWindow().getDecorView());
    }

    /** Shows the popup over the window that holds the given view. */
    public void showPopupWindow(View anchor) {
        showAt(anchor.getRootView());
    }

    private void showAt(View parent) {
        if (mPopupWindow.isShowing()) {
            return;
        }
        mExiting = false;
        mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        Animation showAnimation = initShowAnimation();
        if (mAnimaView != null && showAnimation != null) {
            mAnimaView.startAnimation(showAnimation);
        }
    }

    /** Plays the exit animation, then closes the popup. */
    public void dismiss() {
        if (!mPopupWindow.isShowing() || mExiting) {
            return;
        }
        Animation exitAnimation = initExitAnimation();
        if (mAnimaView == null || exitAnimation == null) {
            mPopupWindow.dismiss();
            return;
        }
        mExiting = true;
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mExiting = false;
                mAnimaView.post(new Runnable() {
                    @Override
                    public void run() {
                        mPopupWindow.dismiss();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimaView.startAnimation(exitAnimation);
    }
}
