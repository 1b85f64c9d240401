/*
 * Stand-in for the OtpView library, which is not served: told when every cell of an OtpView is
 * filled.
 */
package com.mukesh;

public interface OnOtpCompletionListener {

    void onOtpCompleted(String otp);
}
