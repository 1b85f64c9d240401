package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

/**
 * User must have their email verified in order to continue.
 * 
 * Provide the ability for the user to receive a new verification email if necessary.
 */
public class EmailVerificationFragment extends Fragment implements SlidePolicy {
    private boolean verified;
    private Button sendButton;
    private LinearLayout verifyLayout;
    private TextView verifyMessage;

    /**
     * Starts unverified until a reload has completed at least once.
     */
    public EmailVerificationFragment() {
        verified = false;
    }

    /**
     * Return whether the currently logged in user is verified and check once more with firebase.
     */
    @Override
    public boolean isPolicyRespected() {
        // Check once more if verification has been received
        try {
            // reload() is asynchronous and the listener updates verified later. This call returns
            // the result of an earlier check, so the first try after verifying can be refused and
            // a later one passes.
            PlaneEnglish.currentUser.reload().addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // currentUser is checked again because it may be null by the time the
                            // reload completes.
                            verified = PlaneEnglish.currentUser != null && PlaneEnglish.currentUser.isEmailVerified();
                        }
                    }
            );
            return verified;
        } catch (Exception e) {
            // Any exception, including a null currentUser, counts as not verified.
            return false;
        }
    }

    /**
     * Initialize UI.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By onActivityCreated the view from onCreateView exists, so getView() is not null here.
        verifyLayout = getView().findViewById(R.id.main);
        verifyMessage = getView().findViewById(R.id.welcome_email_verify_message);
        sendButton = getView().findViewById(R.id.welcome_email_verification_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The snackbar is shown once the request completes, reporting success or failure.
                    PlaneEnglish.currentUser.sendEmailVerification().addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Snackbar.make(
                                            verifyMessage,
                                            verifyMessage.getContext().getString(task.isSuccessful()
                                                    ? R.string.welcome_email_verification_send_message
                                                    : R.string.welcome_email_verification_error),
                                            Snackbar.LENGTH_LONG
                                    ).show();
                                }
                            }
                    );
                } catch (Exception e) {
                    Snackbar.make(
                            verifyMessage,
                            getString(R.string.welcome_email_verification_error),
                            Snackbar.LENGTH_LONG
                    ).show();
                }
            }
        });
    }

    /**
     * Create the view and inflate layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_verification, container, false);
    }

    /**
     * Notify user that email must be verified before continuing beyond this page.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
        Snackbar.make(
                verifyMessage,
                getString(R.string.welcome_incomplete_email_verify),
                Snackbar.LENGTH_LONG
        ).show();
    }
}
