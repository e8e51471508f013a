/*
 * Lists the Bluetooth devices a scan finds in a ListView. addDevice ignores a device whose address
 * is already listed and otherwise wraps it in a ScannedDevice, and getView fills each row from the
 * given layout with the name and address.
 */
package scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvatro.android.AlertaDelta2.R;

import java.util.ArrayList;

/**
 * Rows of the devices a scan found, one per address, showing name and address.
 */
public class DeviceListAdapter extends ArrayAdapter<ScannedDevice> {

    private final int layoutRes;

    public DeviceListAdapter(Context context, int layoutRes, ArrayList<ScannedDevice> devices) {
        super(context, layoutRes, devices);
        this.layoutRes = layoutRes;
    }

    /**
     * A device already listed keeps its row.
     */
    public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A linear search by MAC address, so a device reported again by the scan adds no second
        // row.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getDevice().getAddress().equals(device.getAddress())) {
                return;
            }
        }
        // ArrayAdapter.add notifies the list by default, so the new row appears without a separate
        // call.
        add(new ScannedDevice(device));
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused, and a new one is inflated only when there is none.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        ScannedDevice device = getItem(position);
        ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getDevice().getAddress());
        return view;
    }
}
