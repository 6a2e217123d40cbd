/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its name and hardware
 * address, and passes a tapped row's device to the listener given at construction. The owner hands
 * in a new list through swapData, which redraws every row; a null list shows no rows. Each holder
 * looks up its two text views once in init, so binding only sets text and the click handler.
 */
package com.solrelix.mibandcontrol.android.ui.search

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R

class DevicesAdapter(private val context: Context, val onDeviceClickListener: DevicesAdapter.OnDeviceClickListener) : RecyclerView.Adapter<DevicesAdapter.DeviceViewHolder>() {
    private var devices: List<BluetoothDevice>? = null

    /**
     * Keeps the passed list itself and redraws all rows; passing null makes getItemCount return 0.
     */
    fun swapData(newDevices: List<BluetoothDevice>?) {
        this.devices = newDevices
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (devices != null) devices!!.size else 0
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        if (devices != null && !devices!!.isEmpty()) {
            val device = devices?.get(position)
            holder.tvName.text = device?.name
            holder.tvMac.text = device?.address
            // The listener is set again on every bind, so a recycled holder reports the device it
            // now shows, not the one it was first bound to.
            holder.mainView.setOnClickListener { if (device != null) onDeviceClickListener.onDeviceClick(device) }
        }
    }

    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int): DeviceViewHolder {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.list_item_devices, group, false)
        return DeviceViewHolder(view)
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var mainView: View
        lateinit var tvName: TextView
        lateinit var tvMac: TextView

        init {
            mainView = itemView
            tvName = itemView.findViewById(R.id.devices_tv_name) as TextView
            tvMac = itemView.findViewById(R.id.devices_tv_mac) as TextView
        }
    }

    interface OnDeviceClickListener {
        fun onDeviceClick(device: BluetoothDevice)
    }
}
