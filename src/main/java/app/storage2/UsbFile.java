/*
 * Presents a file or directory on an attached USB mass-storage volume as a java.io.File, for paths
 * of the form usb:/<id>/dir/.../name. The constructor only parses: it splits the path into parent
 * directory names, a final name and a rebuilt parent path. Device access is lazy: resolveNode
 * walks from the volume root to the parent directory node, and loadNode looks up the name inside
 * it and caches the result. Most overrides answer from those two nodes and return false, 0 or null
 * when either is missing. An empty name stands for the parent directory itself.
 */
package app.storage2;

import android.text.TextUtils;

import app.core.device.usb.StorageManager;
import app.core.usb.fs.STNode;
import app.core.usb.fs.StorageVolume;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UsbFile extends File {
    /**
     * Taken from the second path segment, or "000" when the path does not start with "usb:".
     */
    public String usbId;
    /**
     * Names of the parent directories below the volume root, not including the final name.
     */
    public List<String> pathParts;
    /**
     * The final segment. It is empty when no segment follows the id.
     */
    public String name;
    /**
     * The node for name inside resolvedNode. It is set by loadNode and cleared after a delete or
     * rename.
     */
    public STNode cachedNode;
    /**
     * The parent directory's node, found by resolveNode or passed in by the listing constructor.
     */
    public STNode resolvedNode;

    /**
     * The parent path rebuilt as usb:/<id>/..., used by getParent and getAbsolutePath.
     */
    public String path;


    // paths look like usb:/<id>/dir/.../name
    public UsbFile(String filePath) {
        // The base File gets an empty path; every path query is overridden to use the fields below
        // instead.
        super("");
        // For example, "usb:/7/docs/a.txt" splits into ["usb:", "7", "docs", "a.txt"], giving
        // usbId "7", pathParts ["docs"], name "a.txt" and path "usb:/7/docs".
        String[] parts = filePath.split(File.separator);
        int index = 0;
        if ("usb:".equals(parts[0]) && parts.length > 1) {
            usbId = parts[1];
            index = 2;
        } else {
            usbId = "000";
        }

        pathParts = new LinkedList<>();
        for (;index < parts.length; ++index) {
            // Empty segments from doubled separators are dropped, so "usb:/7/docs//a.txt" parses
            // like "usb:/7/docs/a.txt".
            if (!TextUtils.isEmpty(parts[index])) {
                pathParts.add(parts[index]);
            }
        }

        if (pathParts.size() > 0) {
            // If only the id is given, name stays empty and the object stands for the volume root.
            name = pathParts.remove(pathParts.size() - 1);
        } else {
            name = "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("usb:" + File.separator + usbId);
        for (String sp : pathParts) {
            sb.append(File.separator);
            sb.append(sp);
        }

        path = sb.toString();


    }

    /**
     * Returns the first partition's volume, or null when there is no device, USB permission is
     * missing, or the device is not initialised. Under the StorageManager lock, the device is
     * initialised on first use once permission exists. Errors from init are swallowed and simply
     * leave it uninitialised.
     */
    public final StorageVolume findVolume() {
        StorageManager sm = StorageManager.getInstance();

        STManager stm;
        synchronized (sm) {
            STManager device = sm.massStorage;
            if (device != null && sm.usbManager.hasPermission(device.usbDevice)) {
                try {
                    // initialise the device once permission is granted
                    if (!device.initialized) {
                        device.init();
                        STManager current = sm.massStorage;
                        if (current.initialized && sm.listener != null) {
                            StorageVolume volume = current.partitions.get(0).volume;
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
            stm = sm.massStorage;
        }

        if (stm != null && stm.initialized) {
            return stm.partitions.get(0).volume;
        }
        return null;
    }

    /**
     * Returns the node only when it exists and is a file. With an empty name, loadNode returns the
     * parent directory, so the result is null.
     */
    public STNode findNode() {
        resolveNode();
        if (resolvedNode == null) {
            return null;
        }

        STNode node = loadNode();

        if (node == null || node.isDirectory()) {
            return null;
        } else {
            return node;
        }
    }

    /**
     * With an empty name, the parent itself is the target. Otherwise the child is searched once
     * and cached. A failed search leaves cachedNode null, so the next call searches again. When
     * name is non-empty, callers must have resolved the parent first.
     */
    public synchronized STNode loadNode() {
        if (TextUtils.isEmpty(name)) {
            return resolvedNode;
        }

        if (cachedNode != null) {
            return cachedNode;
        }

        try {
            cachedNode = resolvedNode.search(name);
        } catch (IOException e) {
            // ignored
        }

        return cachedNode;
    }

    @Override
    public boolean createNewFile() throws IOException {
        resolveNode();

        if (resolvedNode == null) {
            throw new IOException("no parent");
        }

        if (TextUtils.isEmpty(name)) {
            // An empty name names the parent, which already exists, so this reports success.
            return true;
        }

        STNode node = loadNode();
        if (node == null) {
            // cachedNode stays null, so the next loadNode searches and finds the new file. A name
            // that already exists, as a file or a directory, returns false.
            resolvedNode.createFile(name);
            return true;
        }

        return false;
    }

    /**
     * Walks pathParts from the volume root. The node is cached only if every segment is found, so
     * a missing or unreadable segment leaves resolvedNode null and the next call starts again from
     * the root.
     */
    public final synchronized void resolveNode() {
        if (resolvedNode != null) {
            return;
        }

        StorageVolume volume = findVolume();
        if (volume == null) {
            return;
        }

        STNode node = volume.getRoot();
        STNode nd;
        for (String part: pathParts) {
            try {
                nd = node.search(part);
            } catch (IOException err) {
                return;
            }

            if (nd == null) {
                return;
            }

            node = nd;
        }

        resolvedNode = node;
    }

    @Override
    public boolean delete() {
        resolveNode();
        if (resolvedNode == null) {
            return false;
        }

        // An empty name reports true without deleting anything.
        if (TextUtils.isEmpty(name)) {
            return true;
        }

        STNode node = loadNode();
        if (node != null) {
            try {
                node.delete();
                cachedNode = null;
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean exists() {
       resolveNode();
       // An empty name counts as existing even when no volume is available.
       if (TextUtils.isEmpty(name)) {
           return true;
       }

       if (resolvedNode == null) {
           return false;
       }

       STNode node = loadNode();
       return node != null;
    }

    @Override
    public boolean canExecute() {
        // These are fixed answers that never ask the device.
        return false;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public File getAbsoluteFile() {
        return this;
    }

    @Override
    public String getAbsolutePath() {
        // For example, path "usb:/7/docs" and name "a.txt" give "usb:/7/docs/a.txt".
        if (TextUtils.isEmpty(name)) {
            return path;
        }

        return path + File.separator + name;
    }

    @Override
    public File getCanonicalFile() {
        return this;
    }

    @Override
    public String getCanonicalPath() {
        return getAbsolutePath();
    }

    @Override
    public long getFreeSpace() {
        // Returns 0 when no volume is available. getUsableSpace reports this same value.
        StorageVolume volume = findVolume();
        if (volume != null) {
            return volume.getFreeSpace();
        }

        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParent() {
        // For a root such as "usb:/7", path equals the full path, so the root is its own parent.
        return path;
    }

    @Override
    public File getParentFile() {
        // The parent path is parsed again, so "usb:/7/docs" yields name "docs" under "usb:/7".
        return new UsbFile(path);
    }

    @Override
    public String getPath() {
        return getAbsolutePath();
    }

    @Override
    public long getTotalSpace() {
        StorageVolume volume = findVolume();
        if (volume != null) {
            return volume.getCapacity();
        }

        return 0;
    }

    @Override
    public long getUsableSpace() {
        return getFreeSpace();
    }

    @Override
    public boolean isAbsolute() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        resolveNode();
        if (TextUtils.isEmpty(name)) {
            return true;
        }

        // A parent that cannot be resolved is reported as a directory, while a resolved parent
        // with a missing child gives false.
        if (resolvedNode == null) {
            return true;
        }

        STNode node = loadNode();
        if (node != null) {
            return node.isDirectory();
        }

        return false;
    }

    @Override
    public boolean isFile() {
        resolveNode();
        if (resolvedNode == null) {
            return false;
        }

        // With an empty name, loadNode returns the parent directory, so this gives false.
        STNode node = loadNode();
        if (node != null) {
            return !node.isDirectory();
        }

        return false;
    }

    @Override
    public boolean isHidden() {
        resolveNode();
        if (resolvedNode == null) {
            return false;
        }

        STNode node = loadNode();
        if (node != null) {
            return node.isHidden();
        }

        return false;
    }

    @Override
    public long lastModified() {
        // The root, an unresolved parent or a missing child all give 0. length below follows the
        // same rule.
        if (TextUtils.isEmpty(name)) {
            return 0;
        }

        resolveNode();
        if (resolvedNode == null) {
            return 0;
        }

        STNode node = loadNode();
        if (node != null) {
            return node.lastModified();
        }

        return 0;
    }

    @Override
    public long length() {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }

        resolveNode();
        if (resolvedNode == null) {
            return 0;
        }

        STNode node = loadNode();
        if (node != null) {
            return node.getLength();
        }

        return 0;
    }

    @Override
    public String[] list() {
        resolveNode();

        if (resolvedNode == null) {
            return null;
        }

        // With an empty name, the parent node itself is listed. Non-directories, unresolved paths
        // and read errors all give null.
        STNode node = loadNode();
        if (node == null || !node.isDirectory()) {
            return null;
        }

        try {
            return node.list();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public File[] listFiles() {
        String[] files = list();
        if (files == null) {
            return null;
        }

        STNode node = loadNode();

        File[] results = new File[files.length];
        for (int i = 0; i < results.length; ++i) {
            // Each child gets this directory's node as its resolved parent, so it needs no walk
            // from the root. For example, child "a.txt" of "usb:/7/docs" becomes
            // UsbFile("usb:/7/docs/a.txt") with the docs node.
            results[i] = new UsbFile(node, getAbsolutePath(), files[i]);
        }

        return results;
    }

    public UsbFile(STNode node, String path, String name) {
        // Setting the node after parsing makes resolveNode return at once for this child.
        this(path + File.separator + name);
        this.resolvedNode = node;
    }

    @Override
    public boolean mkdir() {
        resolveNode();
        if (resolvedNode == null) {
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            return true;
        }

        // An existing entry returns whether it is a directory. Only the final name is created; its
        // parent must already exist.
        STNode node = loadNode();
        if (node != null) {
            return node.isDirectory();
        }

        try {
            resolvedNode.createDirectory(name);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean mkdirs() {
        // Creates each missing parent segment in turn, then calls mkdir for the final name. If a
        // segment is a file, cannot be created, cannot be found again, or throws, the break skips
        // the assignment and leaves resolvedNode null, so mkdir returns false. Directories created
        // before the failure remain.
        synchronized (this) {
            if (resolvedNode == null) {
                StorageVolume volume = findVolume();
                if (volume != null) {
                    STNode node = volume.getRoot();
                    STNode nd;
                    err: {
                        for (String part : pathParts) {
                            try {
                                nd = node.search(part);
                                if (nd == null) {
                                    node.createDirectory(part);
                                    // The new node is found by searching again, because the result
                                    // of createDirectory is not used.
                                    nd = node.search(part);
                                    if (nd == null) {
                                        break err;
                                    }
                                } else if (!nd.isDirectory()) {
                                    break err;
                                }
                            } catch (IOException err) {
                                break err;
                            }

                            node = nd;
                        }

                        resolvedNode = node;
                    }
                }
            }
        }

        return mkdir();

    }

    @Override
    public boolean renameTo(File dest) {
        resolveNode();

        if (resolvedNode == null) {
            return false;
        }

        STNode node = loadNode();

        if (node != null) {
            try {
                // Only dest.getName() is used, so the node keeps its directory. For example,
                // renaming to "/x/b.txt" just renames the node to "b.txt". The name field keeps
                // the old name, so later lookups search for that old name.
                node.setName(dest.getName());
                cachedNode = null;
            } catch (IOException err) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public File[] listFiles(FilenameFilter filter) {
        String[] files = list();
        if (files == null) {
            return null;
        }

        STNode node = loadNode();

        List<File> results = new ArrayList<>();
        for (String fn : files) {

            // The filter receives this directory and each child name. A null filter keeps every
            // child.
            if (filter == null || filter.accept(this, fn)) {
                results.add(new UsbFile(node, getAbsolutePath(), fn));
            }
        }

        return results.toArray(new File[results.size()]);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        String[] files = list();
        if (files == null) {
            return null;
        }

        STNode node = loadNode();

        List<File> results = new ArrayList<>();
        for (String fn : files) {
            // Each child's UsbFile is built before filtering, so the filter can query it.
            File f = new UsbFile(node, getAbsolutePath(), fn);
            if (filter == null || filter.accept(f)) {
                results.add(f);
            }
        }

        return results.toArray(new File[results.size()]);
    }
}
