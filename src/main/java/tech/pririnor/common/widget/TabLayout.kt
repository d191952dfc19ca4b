package tech.pririnor.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.utils.FragmentChangeManager

/**
 * Tab bar on top of CommonTabLayout. Tabs are given as TabData (title, optional icons); with
 * fragments, selecting a tab shows its fragment in the container and hides the others.
 */
class TabLayout : CommonTabLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var fragmentChangeManager: FragmentChangeManager? = null

    /**
     * Sets the tabs; the current tab is kept when it still exists.
     */
    fun setData(data: List<CustomTabEntity>) {
        setTabData(ArrayList(data))
    }

    /**
     * Tabs that switch fragments inside containerViewId, using a fragment manager, e.g. a parent
     * fragment's childFragmentManager. The first fragment is shown at once.
     */
    fun setTabData(
        tabEntities: ArrayList<CustomTabEntity>,
        fragmentManager: FragmentManager,
        containerViewId: Int,
        fragments: ArrayList<Fragment>
    ) {
        fragmentChangeManager = FragmentChangeManager(fragmentManager, containerViewId, fragments)
        setTabData(tabEntities)
    }

    /**
     * Also reached when the user taps a tab, so the shown fragment follows the selection.
     */
    override fun setCurrentTab(currentTab: Int) {
        super.setCurrentTab(currentTab)
        fragmentChangeManager?.setFragments(currentTab)
    }

    /**
     * One tab: a title and, optionally, icons for the selected and unselected states (0 = none).
     */
    class TabData @JvmOverloads constructor(
        private val title: String,
        private val selectedIcon: Int = 0,
        private val unselectedIcon: Int = 0
    ) : CustomTabEntity {
        override fun getTabTitle(): String = title
        override fun getTabSelectedIcon(): Int = selectedIcon
        override fun getTabUnselectedIcon(): Int = unselectedIcon
    }
}
