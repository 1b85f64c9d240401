/*
 * Stand-in for the MaterialShowcaseView library, which is not served: the settings a sequence
 * gives each item it creates. The app uses the defaults: a delay before each item and the mask
 * colour.
 */
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;

public class ShowcaseConfig {

    long delay = 500;
    int maskColor = Color.argb(0xDD, 0x20, 0x20, 0x20);
}
