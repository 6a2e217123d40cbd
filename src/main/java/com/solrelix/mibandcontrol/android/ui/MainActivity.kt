/*
 * Hosts the main screen: a toolbar with a navigation drawer whose entries swap fragments into one
 * container, plus entries that open the store listing and the contact screen. onCreate sets the
 * toolbar as action bar before bindViews and setupDrawer, because the toggle needs the toolbar,
 * and bindViews ends by simulating a tap on the dashboard entry to show the first fragment. One
 * selectedMenuView field is shared by every MenuClickListener, so only one entry is highlighted at
 * a time. Each listener stores its MenuType in its view's tag so the previous entry can be reset
 * with its own icon. While resumed the activity listens on the event bus, and a DeviceHelper event
 * clears the saved device address and returns to the splash screen.
 */
package com.solrelix.mibandcontrol.android.ui

import android.app.Fragment
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.event.DeviceHelper
import com.solrelix.mibandcontrol.android.ui.calls.CallsFragment
import com.solrelix.mibandcontrol.android.ui.dashboard.DashboardFragment
import com.solrelix.mibandcontrol.android.ui.history.HistoryFragment
import com.solrelix.mibandcontrol.android.ui.notifications.NotificationsFragment
import com.solrelix.mibandcontrol.android.ui.settings.SettingsFragment
import com.solrelix.mibandcontrol.android.util.AppUtils
import org.greenrobot.eventbus.Subscribe
import kotlin.properties.Delegates

class MainActivity : AppCompatActivity() {
    enum class MenuType {
        DASHBOARD,
        NOTIFICATIONS,
        CALLS,
        HISTORY,
        SETTINGS
    }

    /**
     * The highlighted drawer entry, null until the first tap; onClick compares against it to
     * ignore taps on the entry already shown.
     */
    private var selectedMenuView: View? = null

    /**
     * Reading it before onCreate assigns it throws; setupDrawer depends on it being set first.
     */
    private var toolbar by Delegates.notNull<Toolbar>()

    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.main_toolbar) as Toolbar

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        bindViews()
        setupDrawer()
    }

    override fun onResume() {
        super.onResume()
        // Paired with unregister in onPause, so disconnectFromDevice is delivered only while the
        // activity is in the foreground.
        EventBusProvider.eventBus.register(this)

        // Checked on every resume, so the dialog reappears each time until access is granted,
        // unless it is still showing.
        val isNotificationListenerApproved = AppUtils.isNotificationListenerGranted(this)
        // The tag checked here is the same one passed to show below, which is what lets
        // findFragmentByTag see an existing dialog.
        if (!isNotificationListenerApproved && fragmentManager.findFragmentByTag("notificationDialog") == null) {
            val notificationInfoDialog = NotificationListenerInfoDialog()
            notificationInfoDialog.show(fragmentManager, "notificationDialog")
        }
    }

    override fun onPause() {
        super.onPause()
        EventBusProvider.eventBus.unregister(this)
    }

    private fun bindViews() {
        drawerLayout = findViewById(R.id.main_menu_drawer) as DrawerLayout

        val tvDashboard = findViewById(R.id.main_menu_tv_dashboard) as TextView
        val tvNotifications = findViewById(R.id.main_menu_tv_notification) as TextView
        val tvCalls = findViewById(R.id.main_menu_tv_calls) as TextView
        val tvHistory = findViewById(R.id.main_menu_tv_history) as TextView
        val tvSettings = findViewById(R.id.main_menu_tv_settings) as TextView
        val tvRateUs = findViewById(R.id.main_menu_tv_rate_us) as TextView
        val tvContactUs = findViewById(R.id.main_menu_tv_contact_us) as TextView

        // Each listener holds one fragment instance created here, so reopening an entry puts that
        // same instance back into the container; the title string serves as both fragment tag and
        // toolbar title.
        tvDashboard.setOnClickListener(MenuClickListener(MenuType.DASHBOARD, DashboardFragment(), getString(R.string.text_dashboard)))
        tvNotifications.setOnClickListener(MenuClickListener(MenuType.NOTIFICATIONS, NotificationsFragment(), getString(R.string.text_notifications)))
        tvCalls.setOnClickListener(MenuClickListener(MenuType.CALLS, CallsFragment(), getString(R.string.text_calls)))
        tvHistory.setOnClickListener(MenuClickListener(MenuType.HISTORY, HistoryFragment(), getString(R.string.text_history)))
        tvSettings.setOnClickListener(MenuClickListener(MenuType.SETTINGS, SettingsFragment(), getString(R.string.text_settings)))
        tvRateUs.setOnClickListener { openMarketPage() }
        tvContactUs.setOnClickListener { openContactUs() }

        // Simulate click on dashboard menu item
        tvDashboard.callOnClick()
    }

    private fun openContactUs() {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    // Launch google play app for application
    private fun openMarketPage() {
        try {
            // Tries the store app through the market scheme first; if nothing resolves it,
            // startActivity throws and the https listing is tried instead.
            val marketUri = Uri.parse("market://details?id=" + packageName)
            val intent = Intent(Intent.ACTION_VIEW, marketUri)
            startActivity(intent)
        } catch (anfe: Exception) {
            try {
                val marketWebUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                val intent = Intent(Intent.ACTION_VIEW, marketWebUri)
                startActivity(intent)
            } catch (e: Exception) {
                // When neither intent resolves, the tap only logs and the user stays on this
                // screen.
                Log.e("RedirectToMarket", "Unable to redirect user to market")
            }
        }

    }

    private fun setupDrawer() {
        // Needs drawerLayout, which bindViews assigns, so this must run after it; syncState makes
        // the toolbar icon match the drawer's current open or closed state.
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.text_yes, R.string.text_no)
        drawerLayout?.setDrawerListener(drawerToggle)
        drawerToggle?.syncState()
    }

    override fun onStop() {
        super.onStop()
        // Close drawer if it's open
        drawerLayout?.closeDrawers()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toggle consumes the hamburger tap to open or close the drawer; other items fall to
        // the superclass, and with no toggle the result is false.
        return drawerToggle?.let { it.onOptionsItemSelected(item) || super.onOptionsItemSelected(item) } ?: false
    }

    @Subscribe
    fun disconnectFromDevice(event: DeviceHelper) {
        // Clear mac address and go to splash screen activity
        SharedPrefs.clearPreferences(baseContext, R.string.key_device_mac_address)

        // Clearing all flags and then finishing removes this activity, so back from the splash
        // screen does not return here.
        val splashIntent = Intent(baseContext, SplashActivity::class.java)
        splashIntent.flags = 0
        startActivity(splashIntent)
        finish()
    }

    private inner class MenuClickListener(private val menuType: MenuType,
                                          private val fragment: Fragment,
                                          private val tag: String) : View.OnClickListener {

        private fun highlightMenuItem(clickedMenuView: View?) {
            // Every listener is attached to a TextView in bindViews, which is what keeps this cast
            // from failing.
            val menuTextView = clickedMenuView as TextView
            menuTextView.typeface = Typeface.DEFAULT_BOLD
            menuTextView.setTextColor(resources.getColor(R.color.main_drawer_menu_textcolor_selected))
            // Saves this entry's type on its own view, because a later reset runs in a different
            // entry's listener whose menuType belongs to the new entry.
            clickedMenuView.tag = menuType
            menuTextView.setCompoundDrawablesWithIntrinsicBounds(getMenuIcon(menuType, true), null, null, null)

        }

        private fun resetMenuItem(clickedMenuView: View?) {
            val menuTextView = clickedMenuView as TextView
            menuTextView.typeface = Typeface.DEFAULT
            menuTextView.setTextColor(resources.getColor(R.color.main_drawer_menu_textcolor_default))
            // Reads the type saved by highlightMenuItem; any view held in selectedMenuView was
            // highlighted first, so the tag is set.
            menuTextView.setCompoundDrawablesWithIntrinsicBounds(getMenuIcon(clickedMenuView.tag as MenuType, false), null, null, null)
        }

        private fun getMenuIcon(menuType: MenuType, menuSelected: Boolean): Drawable {
            // The exhaustive when over the enum gives each type a selected and an unselected
            // drawable.
            return when (menuType) {
                MenuType.DASHBOARD -> if (menuSelected) ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_dashboard_selected)
                    else ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_dashboard)
                MenuType.NOTIFICATIONS -> if (menuSelected) ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_notifications_selected)
                else ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_notifications)
                MenuType.CALLS -> if (menuSelected) ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_calls_selected)
                    else ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_calls)
                MenuType.HISTORY -> if (menuSelected) ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_history_selected)
                    else ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_history)
                MenuType.SETTINGS -> if (menuSelected) ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_settings_selected)
                else ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_settings)
            }
        }

        private fun showFragment(fragment: Fragment, tag: String) {
            // replace drops whatever fragment the container holds and adds this one under the tag.
            fragmentManager.beginTransaction()
                    .replace(R.id.main_fragment_container, fragment, tag)
                    .commit()
        }

        override fun onClick(view: View) {
            // Do not open same fragment again
            if (view == selectedMenuView) {
                drawerLayout?.closeDrawers()
                return
            }
            // Change views
            highlightMenuItem(view)
            // Highlight first, then reset the previous entry; they are different views here, so
            // the reset never undoes the new highlight. Example: with Dashboard selected, tapping
            // Calls makes Calls bold with ic_calls_selected, Dashboard gets ic_dashboard from its
            // DASHBOARD tag, and selectedMenuView becomes the Calls view.
            selectedMenuView?.let { resetMenuItem(it) }
            selectedMenuView = view

            // Load fragments
            showFragment(fragment, tag)
            // Change toolbar name
            supportActionBar?.setTitle(tag)
            // Close drawer on click
            drawerLayout?.closeDrawers()
        }

    }
}
