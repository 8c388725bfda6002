/*
 * Edits the stored connection profiles. The spinner picks a profile slot, its settings are copied
 * into the text fields, and the save button writes the fields back into that slot and makes it the
 * active one. The node-toast and APRS coordinate options are global preferences saved by the same
 * click. Switching slots refills the fields from stored data, so unsaved edits to the previous
 * slot are lost.
 */
package ru.ralsaza.svxremote

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import ru.ralsaza.svxremote.prefs.ConnectionSettings
import ru.ralsaza.svxremote.prefs.Prefs
import ru.ralsaza.svxremote.prefs.Profile

/** Экран профилей подключения: выбор слота, поля профиля, уведомления об узлах, APRS. */
class SettingsActivity : Activity() {

    private lateinit var spinner: Spinner
    private lateinit var inputHost: EditText
    private lateinit var inputPort: EditText
    private lateinit var inputCallsign: EditText
    private lateinit var inputAuthKey: EditText
    private lateinit var inputTg: EditText
    private lateinit var inputGroups: EditText
    /**
     * Loaded once in onCreate. Saving writes through Prefs and then closes the screen, so this
     * copy is never updated.
     */
    private lateinit var profiles: MutableList<Profile>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        spinner = findViewById(R.id.spinner_profile)
        inputHost = findViewById(R.id.input_host)
        inputPort = findViewById(R.id.input_port)
        inputCallsign = findViewById(R.id.input_callsign)
        inputAuthKey = findViewById(R.id.input_auth_key)
        inputTg = findViewById(R.id.input_tg)
        inputGroups = findViewById(R.id.input_groups)
        val chkNodeToasts = findViewById<CheckBox>(R.id.chk_node_toasts)
        val inputAprs = findViewById<EditText>(R.id.input_aprs_coords)

        profiles = Prefs.loadProfiles(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, profiles.map { it.name })
        val active = Prefs.activeProfileIndex(this)
        // Spinner positions match the indexes in profiles because the adapter was built from the
        // same list.
        spinner.setSelection(active)
        fill(profiles[active].settings)
        // Selecting a slot refills every field from its stored settings, replacing whatever was
        // typed.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                fill(profiles[position].settings)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        chkNodeToasts.isChecked = Prefs.nodeToastsEnabled(this)
        inputAprs.setText(Prefs.aprsCoords(this))

        findViewById<View>(R.id.btn_save).setOnClickListener {
            val host = inputHost.text.toString().trim()
            val callsign = inputCallsign.text.toString().trim()
            // Only host and callsign are required. The other fields fall back as shown below.
            if (host.isEmpty() || callsign.isEmpty()) {
                Toast.makeText(this, R.string.toast_settings_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val index = spinner.selectedItemPosition
            val stored = profiles[index]
            // Entries that are not whole numbers are dropped: "9, x, 11" gives [9, 11], and an
            // empty field gives an empty list.
            val groups = inputGroups.text.toString().split(',').mapNotNull { it.trim().toLongOrNull() }
            // A port or talk group that does not parse keeps the slot's stored value. The auth key
            // is kept exactly as typed, without trimming.
            val s = ConnectionSettings(host,
                inputPort.text.toString().trim().toIntOrNull() ?: stored.settings.port,
                callsign, inputAuthKey.text.toString(),
                inputTg.text.toString().trim().toLongOrNull() ?: stored.settings.talkGroup,
                groups)
            // The slot name comes from storage, and saving also makes this slot the active profile
            // that the main screen loads.
            Prefs.saveProfile(this, index, Profile(stored.name, s))
            Prefs.setActiveProfile(this, index)
            Prefs.setNodeToastsEnabled(this, chkNodeToasts.isChecked)
            Prefs.setAprsCoords(this, inputAprs.text.toString())
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun fill(s: ConnectionSettings) {
        inputHost.setText(s.host)
        inputPort.setText(s.port.toString())
        inputCallsign.setText(s.callsign)
        inputAuthKey.setText(s.authKey)
        inputTg.setText(s.talkGroup.toString())
        // Groups are joined without spaces, a form the save parser reads back unchanged.
        inputGroups.setText(s.groups.joinToString(","))
    }
}
