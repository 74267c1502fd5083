// Stand-in for the USB mass-storage driver (SCSI over USB bulk transfers, partition table) that no Maven
// package serves: one attached mass-storage device. It can't be initialised here, so init() fails.
package app.storage2;

import android.hardware.usb.UsbDevice;

import app.core.usb.fs.StorageVolume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class STManager {
    public UsbDevice usbDevice;
    public boolean initialized;
    public List<Partition> partitions = new ArrayList<>();

    public void init() throws IOException {
        throw new IOException("no USB mass-storage driver");
    }

    public static class Partition {
        public StorageVolume volume;
    }
}
