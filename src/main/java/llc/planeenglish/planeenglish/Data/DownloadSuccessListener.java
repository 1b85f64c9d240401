package llc.planeenglish.planeenglish.Data;

import android.os.Bundle;
import android.os.Message;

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
        metadataListener.manager.unzip(file, metadataListener.station);
        // The archive remains only when extraction did not finish; then no update time is recorded,
        // so the next check downloads it again.
        boolean extracted = !file.exists();
        file.delete();
        // record the update time of the downloaded and unzipped data
        if (extracted) PlaneEnglish.dataStore.setUpdateTime(metadataListener.station, metadata.getUpdatedTimeMillis());
        Message msg = metadataListener.handler.obtainMessage();
        Bundle data = new Bundle();
        // Here "update" is true when new data was installed; the up-to-date path and a failed
        // extraction send false.
        data.putBoolean("update", extracted);
        data.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_LESSON_INST);
        data.putString("institution_name", metadataListener.station.code);
        msg.setData(data);
        metadataListener.handler.sendMessage(msg);
    }
}
