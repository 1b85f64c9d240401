/*
 * Receives the Firebase Storage metadata for one station's archive and decides whether to download
 * it. If the stored update time is at or past the remote one and the station is marked as
 * downloaded, it reports no update. Otherwise it downloads the archive to a temporary file, and
 * DownloadSuccessListener clears the old files, unzips the archive and records the new time.
 * Results reach the caller as a Message on the given handler that carries the update flag, the
 * station code and a state.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Station;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;

import llc.planeenglish.planeenglish.PlaneEnglish;

class MetadataSuccessListener implements OnSuccessListener<StorageMetadata> {
    /**
     * The manager, station and handler are read by DownloadSuccessListener through this object
     * after the download ends.
     */
    final AndroidContentManager manager;
    final StorageReference reference;
    final Station station;
    final Handler handler;

    MetadataSuccessListener(AndroidContentManager manager, Station station, StorageReference ref, Handler handler){
        this.manager = manager;
        this.station = station;
        this.reference = ref;
        this.handler = handler;
    }

    /** Answers the institution's update check: whether new data was installed. */
    void reportUpdate(boolean update) {
        // The message is obtained from the handler, so it is delivered to that same handler.
        // Whoever reads it must look up the keys "update", "institution_name" and "state".
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putBoolean("update", update);
        data.putString("institution_name", station.code);
        data.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_LESSON_INST);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onSuccess(StorageMetadata storageMetadata) {
        // check the last fetch time
        long lastFetchTime = PlaneEnglish.dataStore.getUpdateTime(station);
        // skip the download when the stored data is current
        if(lastFetchTime  >= storageMetadata.getUpdatedTimeMillis()
                && PlaneEnglish.dataStore.isInstitutionDownloaded(station)){
            AppLogger.log("ContentManager", String.format(
                    "Institution data for '%s' is latest version.",
                    station.code));
            reportUpdate(false);
        }
        else{
            try {
                AppLogger.log("ContentManager", String.format(
                        "Institution update available for '%s'. Downloading now...",
                        station.code));
                // create a temporary file to download into
                File localFile = File.createTempFile(station.folder, "zip");
                // The file name starts with station.folder and ends in "zip" with no dot. A prefix
                // shorter than three characters makes createTempFile throw, which lands in the
                // catch below. A failed download reports false, just as the up-to-date path does.
                reference.getFile(localFile)
                        .addOnSuccessListener(
                                new DownloadSuccessListener(this, localFile, storageMetadata)
                        )
                        .addOnProgressListener(new DownloadProgressListener(this))
                        .addOnFailureListener(exception -> {
                            // A failed download answers as the up-to-date path does.
                            reportUpdate(false);
                        });
            }
            catch(Exception e){
                // If an exception reaches this point, no message is sent for this station, so the
                // handler never hears back for it.
                e.printStackTrace();
            }
        }



    }
}
