/*
 * Extends SlidingTabLayout with setters for tab text, padding and indicator style that return
 * this, so styling can be written as one chained expression. Each setter passes its arguments
 * unchanged to the library setter with the matching meaning. Any unit conversion or redraw is left
 * to the library.
 */
package tech.pririnor.common.widget

import android.content.Context
import android.util.AttributeSet

import com.flyco.tablayout.SlidingTabLayout

class SlipTabLayout:SlidingTabLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    //=============================================================tab==================
    fun setTabPaddingDp(padding:Float):SlipTabLayout{
        // The value goes to the library as it is; this class does no dp conversion.
        super.setTabPadding(padding)
        return this
    }

    fun setTabSelectedTextColor(color:Int):SlipTabLayout{
        // Sets the text colour of the selected tab, while setTabUnselectedTextColor sets it for
        // the other tabs.
        super.setTextSelectColor(color)
        return this
    }

    fun setTabUnselectedTextColor(color:Int):SlipTabLayout{
        super.setTextUnselectColor(color)
        return this
    }

    fun setTabTextSize(size:Float):SlipTabLayout{
        super.setTextsize(size)
        return this
    }

    //=============================================================indicator==================
    fun setTabIndicatorColor(color:Int):SlipTabLayout{
        // Like every setter here, it returns the same instance so more style calls can follow.
        super.setIndicatorColor(color)

        return this
    }

    fun setTabIndicatorHeightDp(height:Float):SlipTabLayout{
        super.setIndicatorHeight(height)

        return this
    }

    /**
     * The gravity int is passed through without a check, so its meaning is set by
     * SlidingTabLayout.
     */
    fun setTabIndicatorGravity(gravity:Int):SlipTabLayout{
        super.setIndicatorGravity(gravity)
        return this
    }

    fun setTabIndicatorMarginDp(start:Float,top:Float,end:Float,bottom:Float):SlipTabLayout{
        // The margins are passed in start, top, end, bottom order, the same order the library call
        // receives them.
        super.setIndicatorMargin(start,top,end,bottom)

        return this
    }


    fun setTabIndicatorRadiusDp(radius:Float):SlipTabLayout{
        // Sets the indicator's corner radius; like padding and height, the value is not converted
        // here.
        super.setIndicatorCornerRadius(radius)

        return this
    }

}
