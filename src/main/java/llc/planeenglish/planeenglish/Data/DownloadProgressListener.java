/*
 * Receives progress callbacks for the Firebase Storage file download that a
 * MetadataSuccessListener starts. It keeps that listener, but onProgress does nothing with the
 * snapshots it gets.
 */
package llc.planeenglish.planeenglish.Data;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;

class DownloadProgressListener implements OnProgressListener<FileDownloadTask.TaskSnapshot> {
    final MetadataSuccessListener metadataListener;

    DownloadProgressListener(MetadataSuccessListener metadataListener){
        this.metadataListener = metadataListener;
    }

    @Override
    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {

    }
}
