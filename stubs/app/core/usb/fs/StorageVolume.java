// Stand-in for the USB mass-storage file-system library that no Maven package serves: the file system
// of one partition on a USB device. Nothing here implements it, since no device is ever attached.
package app.core.usb.fs;

public interface StorageVolume {
    STNode getRoot();

    long getCapacity();

    long getFreeSpace();
}
