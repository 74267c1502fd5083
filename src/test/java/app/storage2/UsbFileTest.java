/*
 * Checks UsbFile's space figures and its delete and rename against a StorageManager whose single
 * partition is built from dynamic proxies. The volume proxy answers getRoot with a root node,
 * getCapacity with 4000 and every other call with 1000. The root's search looks names up in the
 * files map, and each file proxy changes that map when it is deleted or renamed, so exists and
 * length follow those changes. The partition is installed before each test and massStorage is
 * cleared after it.
 */
package app.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import app.core.device.usb.StorageManager;
import app.core.usb.fs.STNode;
import app.core.usb.fs.StorageVolume;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsbFileTest {
    /**
     * Maps a file name to its node. The root's search reads it and the file proxies change it.
     */
    Map<String, STNode> files = new HashMap<>();

    // a volume of 4000 bytes with 1000 free, whose root folder holds files
    @Before
    public void attachVolume() {
        // search returns the node stored under its first argument, or null for a name that is
        // absent. Every other root method returns true.
        STNode root = (STNode) Proxy.newProxyInstance(STNode.class.getClassLoader(), new Class<?>[]{STNode.class},
                (proxy, method, args) -> method.getName().equals("search") ? files.get(args[0]) : true);
        STManager.Partition partition = new STManager.Partition();
        // Any volume method other than getRoot and getCapacity returns 1000L, which is why free
        // and usable space are both 1000.
        partition.volume = (StorageVolume) Proxy.newProxyInstance(StorageVolume.class.getClassLoader(), new Class<?>[]{StorageVolume.class},
                (proxy, method, args) -> method.getName().equals("getRoot") ? root : method.getName().equals("getCapacity") ? 4000L : 1000L);
        // massStorage is marked initialized and given the partition, so UsbFile finds the volume
        // through the singleton.
        StorageManager.getInstance().massStorage = new STManager();
        StorageManager.getInstance().massStorage.initialized = true;
        StorageManager.getInstance().massStorage.partitions.add(partition);
        StorageManager.getInstance().usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @After
    public void detachVolume() {
        StorageManager.getInstance().massStorage = null;
    }

    void file(String name) {
        // Each file node answers getLength with 5 and any method it does not handle with false.
        files.put(name, (STNode) Proxy.newProxyInstance(STNode.class.getClassLoader(), new Class<?>[]{STNode.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Entries are removed by identity, because equals on a proxy would itself go
                // through this handler and get false back.
                case "delete": files.values().removeIf(node -> node == proxy); return null;
                // A rename drops the node's old entry and stores it again under the new name, so
                // search finds it only under that name.
                case "setName": files.values().removeIf(node -> node == proxy); files.put((String) args[0], (STNode) proxy); return null;
                case "getLength": return 5L;
                default: return false;
            }
        }));
    }

    @Test
    public void tellsTheVolumesSpace() {
        UsbFile file = new UsbFile("usb:/7/a.txt");
        // Both of these come from the volume handler's fallback of 1000, while the total comes
        // from getCapacity.
        assertEquals(1000L, file.getFreeSpace());
        assertEquals(1000L, file.getUsableSpace());
        assertEquals(4000L, file.getTotalSpace());
    }

    @Test
    public void aDeletedOrRenamedFileIsGoneUnderItsName() {
        file("a.txt");
        file("b.txt");
        UsbFile deleted = new UsbFile("usb:/7/a.txt");
        assertEquals(5L, deleted.length());
        // Once delete has removed the entry, search no longer finds a.txt, so exists is false and
        // length falls from 5 to 0.
        assertTrue(deleted.delete());
        assertFalse(deleted.exists());
        assertEquals(0L, deleted.length());

        UsbFile renamed = new UsbFile("usb:/7/b.txt");
        // After the rename only c.txt maps to the node, so the old name no longer exists and the
        // new one does.
        assertTrue(renamed.renameTo(new UsbFile("usb:/7/c.txt")));
        assertFalse(renamed.exists());
        assertTrue(new UsbFile("usb:/7/c.txt").exists());
    }
}
