/*
 * Shows a dropdown list of five sort options that slides in from above with a bounce. Tapping an
 * option moves the green colour and tick from the previously selected entry to the tapped one,
 * reports the tapped index to the listener, then dismisses. The text views and ticks sit in two
 * parallel lists filled in the same order, so index i refers to the same entry in both. The
 * constructor must call initViews before setOnClickListener, because listeners are attached by
 * walking the filled list.
 */
package com.priririx.dapei.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.priririx.dapei.R;

import java.util.ArrayList;

import razerdp.basepopup.BasePopupWindow;

import tech.pririnor.common.util.WidgetUtils;

/**
 * 二级分类排序弹窗
 */
public class SecondCategorySortPopup extends BasePopupWindow {
  /**
   * The indices match the list order: NORMAL has no initializer, so it is 0, the first entry, and
   * PRICE_LESS through POPULAR are 1 to 4.
   */
  public static int PRICE_LESS = 1, PRICE_MOST = 2, NORMAL, DISCOUNT = 3, POPULAR = 4;

  /**
   * Index into both lists of the highlighted entry; it starts at 0, so the first tap clears the
   * first entry's colour and tick.
   */
  private int selectPosition = 0;
  private ArrayList<TextView> textViews = new ArrayList<>();
  private ArrayList<View> ticks = new ArrayList<>();
  private kotlin.jvm.functions.Function1<Integer, kotlin.Unit> onSortDoneListener;

  public SecondCategorySortPopup(Activity context) {
    super(context);
    setBackPressEnable(true);
    setDismissWhenTouchOutside(true);

    initViews();
    setOnClickListener();
  }

  @Override
  public View onCreatePopupView() {
    return createPopupById(R.layout.layout_category_second_sort_popup);
  }

  private void initViews() {
    textViews.add((TextView) findViewById(R.id.tv_sort_ai));
    textViews.add((TextView) findViewById(R.id.tv_sort_price_lowest));
    textViews.add((TextView) findViewById(R.id.tv_sort_price_highest));
    textViews.add((TextView) findViewById(R.id.tv_sort_discount_highest));
    textViews.add((TextView) findViewById(R.id.tv_sort_popularity_highest));

    ticks.add(findViewById(R.id.v_sort_ai_tick));
    ticks.add(findViewById(R.id.v_sort_price_lowest_tick));
    ticks.add(findViewById(R.id.v_sort_price_highest_tick));
    ticks.add(findViewById(R.id.v_sort_discount_highest_tick));
    ticks.add(findViewById(R.id.v_sort_popularity_highest_tick));
  }

  /**
   * 设置 TextView 的点击监听事件
   */
  private void setOnClickListener() {
    for (int i = 0; i < textViews.size(); i++) {
      // Copies the loop counter into an effectively final local so the lambda can capture it.
      int i1 = i;
      textViews.get(i).setOnClickListener( view -> {
        // Clears the old selection before marking the new one; tapping the already selected entry
        // clears and then reapplies the same index.
        textViews.get(selectPosition).setTextColor(WidgetUtils.INSTANCE.getColor(view.getContext(),  R.color.black32));
        ticks.get(selectPosition).setVisibility(View.GONE);

        selectPosition = i1;
        textViews.get(i1).setTextColor(WidgetUtils.INSTANCE.getColor(view.getContext(), R.color.green));
        ticks.get(i1).setVisibility(View.VISIBLE);
        // The listener is optional; without one the tap still updates the highlight and dismisses.
        if (onSortDoneListener != null) onSortDoneListener.invoke(i1);
        dismiss();
      });
    }
  }

  /**
   * Told the chosen position each time an entry is picked.
   */
  public void setOnSortDoneListener(kotlin.jvm.functions.Function1<Integer, kotlin.Unit> listener) {
    onSortDoneListener = listener;
  }

  @Override
  public View initAnimaView() {
    return findViewById(tech.pririnor.common.R.id.layout);
  }

  @Override
  public Animation initShowAnimation() {
    // Starts 200dp above its resting place and bounces down over 300 ms; the exit slides 350dp
    // upward over 450 ms, accelerating.
    TranslateAnimation showAnimation = new TranslateAnimation(0f, 0f, -WidgetUtils.INSTANCE.dp2px(getContext(), 200f),
        0f);

    showAnimation.setDuration(300L);
    showAnimation.setInterpolator(new BounceInterpolator());
    return showAnimation;
  }

  @Override
  public Animation initExitAnimation() {
    TranslateAnimation exitAnimation = new TranslateAnimation(0f, 0f, 0f,
        -WidgetUtils.INSTANCE.dp2px(getContext(), 350f));

    exitAnimation.setDuration(450L);
    exitAnimation.setInterpolator(new AccelerateInterpolator());
    return exitAnimation;
  }

  @Override
  public View getClickToDismissView() {
    return getPopupWindowView();
  }
}
