/*
 * Shows a contact screen with a toolbar and one button that opens an email app addressed from
 * string resources. onCreate inflates the layout, binds the button, sets up the toolbar with a
 * close icon, then attaches the click listener. A tap builds a mailto SENDTO intent, and a toast
 * replaces the crash when no app can handle it. The toolbar's home item finishes the activity.
 */
package com.solrelix.mibandcontrol.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import com.solrelix.mibandcontrol.android.R

class ContactUsActivity : AppCompatActivity() {

    // Views
    private lateinit var contactUsButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize UI elements
        setContentView(R.layout.activity_contact_us)
        // Must follow setContentView, since findViewById searches the inflated layout, and precede
        // the listener setup, because reading the lateinit contactUsButton before assignment
        // throws.
        bindViews()

        // Setup UI
        setupToolbar()

        // Setup listeners
        contactUsButton.setOnClickListener { sendFeedbackEmail() }
    }

    // Initialize views
    private fun bindViews() {
        contactUsButton = findViewById(R.id.contact_us_btn_contact_us) as Button
    }

    private fun setupToolbar() {
        val toolbar = findViewById(R.id.contact_us_toolbar) as Toolbar

        this.setSupportActionBar(toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setTitle(getString(R.string.text_contact_us))
        // Only swaps the icon; a tap on it still arrives as android.R.id.home in
        // onOptionsItemSelected.
        this.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_close))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun sendFeedbackEmail() {
        // This will show only email clients for intent
        val sendEmailIntent = Intent(Intent.ACTION_SENDTO).apply {
            // ACTION_SENDTO with a mailto URI resolves only to apps registered for that scheme.
            data = Uri.parse("mailto:${getString(R.string.text_email)}")
            putExtra(Intent.EXTRA_SUBJECT, "MiBandControl feedback")
        }

        try {
            // Throws ActivityNotFoundException when no installed app matches the intent, which the
            // catch turns into a toast.
            startActivity(sendEmailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.text_send_email_error, Toast.LENGTH_SHORT).show()
        }
    }
}
