/*
 * A setup slide that keeps the user on the page until microphone access is granted. On newer
 * Android versions it also asks for notification permission. The grant state comes either from an
 * existing grant checked when the view is created or from the launcher callback after the user
 * answers the system dialog, and isPolicyRespected reports that flag.
 */
package app.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.material.snackbar.Snackbar;

import llc.planeenglish.planeenglish.R;

/**
 * A class that represents the permissions portion of the setup menu.
 * 
 * Determines if user has completed required permissions requests such as for microphone access.
 */
public class PermissionsFragment extends Fragment implements SlidePolicy {
    private ActivityResultLauncher<String> audioPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    /**
     * Starts false and tracks the latest microphone result. A denial through the launcher sets it
     * back to false.
     */
    private boolean permissionGranted;
    private LinearLayout permissionsLayout;
    private Button configureButton;
    private TextView permissionMessage;

    /**
     * Detect when user has allowed microphone permissions.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers must be registered before the fragment starts, which is why this happens in
        // onCreate. The callback uses views that exist only after onViewCreated, and the button
        // click that triggers it can only come after that.
        audioPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            permissionGranted = isGranted;
            if (permissionGranted) {
                configureButton.setVisibility(View.INVISIBLE);
                permissionMessage.setText(getString(R.string.welcome_permissions_granted));
            }
        });

        // The notification result is ignored, so it never affects whether the slide can be left.
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

        });
    }

    /**
     * Inflate layout used for view.
     */
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_permissions_setup, container, false);
    }

    /**
     * Return permission approval status.
     */
    @Override
    public boolean isPolicyRespected() {
        // The intro library calls this before moving forward. A false result leads to
        // onUserIllegallyRequestedNextPage instead of the next slide.
        return permissionGranted;
    }

    /**
     * Show snackbar to inform user all requests must be completed.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
        Snackbar.make(
                configureButton,
                getString(R.string.welcome_incomplete_permissions),
                Snackbar.LENGTH_LONG
        ).show();
    }

    /**
     * Create buttons and set onclick event to open permissions dialogue.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        permissionsLayout = view.findViewById(R.id.main);
        configureButton = view.findViewById(R.id.welcome_configure_permissions);
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is launched only while access is missing, so a click after a grant
                // does nothing.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
                    audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                }
            }
        });
        permissionMessage = view.findViewById(R.id.welcome_permission_message);
        // An earlier grant hides the button and lets the slide pass without asking again.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            configureButton.setVisibility(View.INVISIBLE);
            permissionGranted = true;
            permissionMessage.setText(getString(R.string.welcome_permissions_granted));
        }
        // Ask for permission to show notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
