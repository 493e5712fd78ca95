/*
 * Fills a list with the paired Bluetooth devices as name-and-address rows and returns the tapped
 * device's address to the caller. addresses keeps the same order as the device rows, so a row's
 * position picks its address.
 */
package com.dalvevex.visu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; the one picked is returned under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String resultDeviceAddressExtra = EXTRA_DEVICE_ADDRESS;

    private final List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // This is set first, so leaving with back or without a tap gives the caller
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, and then the list shows only the
        // placeholder row.
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                items.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        if (addresses.isEmpty()) items.add(getString(R.string.link_no_paired_devices));

        ListView list = (ListView) findViewById(R.id.device_list_paired);
        list.setAdapter(items);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The placeholder row sits at position 0 while addresses is empty, so 0 >= 0 and a tap on
        // it does nothing.
        if (position >= addresses.size()) return;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
        finish();
    }
}
