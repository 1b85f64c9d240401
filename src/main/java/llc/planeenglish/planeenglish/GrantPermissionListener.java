package llc.planeenglish.planeenglish;

import android.Manifest;
import android.content.DialogInterface;

/**
 * "Give permission" in the record-permission dialog: asks for the microphone again through the
 * assignment's permission launcher.
 */
public class GrantPermissionListener implements DialogInterface.OnClickListener {

    private final AssignmentActivity activity;

    public GrantPermissionListener(AssignmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.launcher.launch(Manifest.permission.RECORD_AUDIO);
    }
}
