package scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with the name it had when found.
 */
@SuppressLint("MissingPermission")
public class ScannedDevice {

    private final BluetoothDevice device;
    private final String name;

    public ScannedDevice(BluetoothDevice device) {
        this.device = device;
        this.name = device.getName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }
}
