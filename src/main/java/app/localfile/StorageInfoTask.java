/*
 * Builds the five strings shown under the file category rows and emits them once on an RxJava
 * emitter. Entry 0 is the free and total space summed over every registered storage volume,
 * formatted with a string resource. Entries 1 to 4 are the counts of apk files and of files in
 * MediaQuery categories 6, 5 and 8, in the same order as FileCategoryAdapter's rows.
 * VolumeListConsumer receives the list and hands it to the adapter.
 */
package app.localfile;

import android.os.StatFs;
import android.text.format.Formatter;

import com.brivanix.kuaibao.gp.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;
import app.core.Logger;
import app.media.query.MediaQuery;
import app.subscribe.SubscribeAction;
import io.reactivex.ObservableEmitter;
import app.core.storage.StorageRegistry;
import app.core.storage.StorageReceiverTask;
import app.core.storage.StorageVolume;
import app.util.AppHelper;

public final class StorageInfoTask extends SubscribeAction<List<String>> {

    @Override
    public void subscribe(ObservableEmitter<List<String>> emitter) throws Exception {
        AppContext appContext = AppContext.instance;
        List<StorageVolume> volumes = StorageRegistry.getInstance().getVolumes();
        // When no volumes are known, the storage receiver is unregistered and registered again
        // through a StorageReceiverTask on the registry's executor, and the registry is refreshed.
        // An exception from unregistering is ignored, and re-registration still runs.
        if (volumes.size() == 0) {
            if (Logger.isEnabled()) {
                Logger.info("FileViewModel", "restart storage manager");
            }
            StorageRegistry registry = StorageRegistry.getInstance();
            if (registry.receiverRegistered) {
                registry.receiverRegistered = false;
                try {
                    AppContext.context.unregisterReceiver(registry.receiver);
                } catch (Exception e) {
                }
                registry.executor.execute(new StorageReceiverTask(registry));
            }
            StorageRegistry.getInstance().refresh();
        }

        if (Logger.isEnabled()) {
            Logger.info("LoadFileTask", "volumes size=" + volumes.size());
        }

        long allStorageSpace = 0;
        long availableSpace = 0;
        for (int i = 0; i < volumes.size(); i++) {
            String path = volumes.get(i).path;

            // Index 0 holds total bytes and index 1 free bytes; if StatFs fails, both stay 0, so
            // that volume adds nothing to the sums.
            long[] sdCardSpace = new long[2];
            try {
                StatFs sf = new StatFs(path);
                long blockSize = sf.getBlockSizeLong();
                long allBlocks = sf.getBlockCountLong();
                long availableBlocks = sf.getAvailableBlocksLong();
                // Block count times block size gives bytes; for example, 1,000,000 blocks of 4096
                // bytes is 4,096,000,000 bytes, which fits in the long values used here.
                sdCardSpace[0] = allBlocks * blockSize;
                sdCardSpace[1] = availableBlocks * blockSize;
            } catch (Exception e) {
                e.printStackTrace();
            }

            allStorageSpace += sdCardSpace[0];
            availableSpace += sdCardSpace[1];

            if (Logger.isEnabled()) {
                Logger.info("FileViewModel", "volume path=" + path + "; all="
                        + sdCardSpace[0] + "; avail=" + sdCardSpace[1]);
            }
        }

        String availableSize = String.format(appContext.context.getString(R.string.localfile_allfile_sdcard_size),
                Formatter.formatFileSize(appContext.application, availableSpace),
                Formatter.formatFileSize(appContext.application, allStorageSpace));

        String localCount = String.valueOf(AppHelper.getApkFiles().size());
        String docCount = String.valueOf(MediaQuery.INSTANCE.queryFiles(6).size());
        String zipCount = String.valueOf(MediaQuery.INSTANCE.queryFiles(5).size());
        String fileCount = String.valueOf(MediaQuery.INSTANCE.queryFiles(8).size());
        List<String> volumeInfos = new ArrayList<>();
        volumeInfos.add(availableSize);
        volumeInfos.add(localCount);
        volumeInfos.add(docCount);
        volumeInfos.add(zipCount);
        volumeInfos.add(fileCount);
        emitter.onNext(volumeInfos);
        emitter.onComplete();
    }
}
