// Stand-in for the USB mass-storage driver's device manager that no Maven package serves. With no
// driver, no device is ever attached: massStorage stays null, so UsbFile finds no volume and "usb:"
// files read as missing.
package app.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

import app.core.AppContext;
import app.storage2.STManager;

public class StorageManager {
    private static StorageManager instance;

    /** The attached device, or null. */
    public STManager massStorage;
    public UsbManager usbManager;
    /** Told of a newly initialised device; nothing in the tree sets it. */
    public Object listener;

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
            if (AppContext.context != null) {
                instance.usbManager = (UsbManager) AppContext.context.getSystemService(Context.USB_SERVICE);
            }
        }
        return instance;
    }
}
