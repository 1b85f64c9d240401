/*
 * Waits out its countdown, ignoring ticks, then grades the compass dial: the fragment's expected
 * degree string is compared case-insensitively with the shown degree text, and "1" or "0" goes
 * with the fragment's response order to the hosting AssignmentActivity.
 */
package app.compass;

import android.os.CountDownTimer;

import llc.planeenglish.planeenglish.AssignmentActivity;

class AnswerTimer extends CountDownTimer {

    final CompassDialogFragment fragment;

    AnswerTimer(CompassDialogFragment fragment, long	millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long l) {
    }

    @Override
    public void onFinish() {
        if (fragment.getDegreeString().equalsIgnoreCase(fragment.getDegreeText().getText().toString())) {
            // Once the fragment is detached, getActivity returns null and no result is sent.
            if (fragment.getActivity() != null)
                ((AssignmentActivity) fragment.getActivity()).evaluateResponse("1", fragment.getResponseOrder());
        } else {
            if (fragment.getActivity() != null)
                ((AssignmentActivity) fragment.getActivity()).evaluateResponse("0", fragment.getResponseOrder());
        }
    }
}
