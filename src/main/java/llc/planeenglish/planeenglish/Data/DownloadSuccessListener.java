package llc.planeenglish.planeenglish.Data;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;

import java.io.File;

import llc.planeenglish.planeenglish.PlaneEnglish;

/**
 * Runs once the archive has downloaded: it replaces the station's local files and tells the
 * handler.
 */
class DownloadSuccessListener implements OnSuccessListener<FileDownloadTask.TaskSnapshot> {
    final MetadataSuccessListener metadataListener;
    final StorageMetadata metadata;
    final File file;

    DownloadSuccessListener(MetadataSuccessListener metadataListener, File file, StorageMetadata metadata){
        this.metadataListener = metadataListener;
        this.file = file;
        this.metadata = metadata;
    }

    @Override
    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
        // The old files are deleted before unzipping, so files missing from the new archive do not
        // stay behind.
        metadataListener.manager.deleteInstitutionFiles(metadataListener.station);
        // When extraction did not finish, no update time is recorded, so the next check downloads
        // the archive again.
        boolean extracted = metadataListener.manager.unzip(file, metadataListener.station);
        // record the update time of the downloaded and unzipped data
        if (extracted) PlaneEnglish.dataStore.setUpdateTime(metadataListener.station, metadata.getUpdatedTimeMillis());
        // "update" is true when new data was installed; the up-to-date path and a failed
        // extraction send false.
        metadataListener.reportUpdate(extracted);
    }
}
