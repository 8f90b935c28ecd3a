/*
 * Feeds the upgrade screen's view pager with its tab pages, and only the tab on screen gets its
 * fragment resumed.
 */
package app.wrapper.core.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quameren.wrapper.upgrade.GoldUpgradeFragment
import com.quameren.wrapper.upgrade.PlatinumUpgradeFragment

/** The upgrade screen's pages, in tab order: platinum (tab 0), then gold (tab 1). */
class BillingPagerAdapter(fragmentManager: FragmentManager, private val tabCount: Int) :
    FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Position 0 gives platinum and every other position gives gold, with a new fragment built
     * each time the pager asks for one.
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) PlatinumUpgradeFragment() else GoldUpgradeFragment()

    override fun getCount(): Int = tabCount
}
