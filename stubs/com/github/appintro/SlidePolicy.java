/*
 * Stand-in for the AppIntro library, which is not served: the policy a slide sets on leaving it.
 * AppIntro asks the current slide before Next, a forward swipe or Done, and tells it when refused.
 */
package com.github.appintro;

public interface SlidePolicy {

    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
