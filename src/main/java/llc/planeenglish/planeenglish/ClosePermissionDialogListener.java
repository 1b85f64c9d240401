package llc.planeenglish.planeenglish;

import android.content.DialogInterface;

/**
 * "Close" in the record-permission dialog: closes it and stays on the assignment.
 */
public class ClosePermissionDialogListener implements DialogInterface.OnClickListener {

    private final AssignmentActivity activity;

    public ClosePermissionDialogListener(AssignmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
