/*
 * Maps an integer score to one of six tiers and returns the matching large or small circular
 * progress drawable, a tier number, or a hex color string; all four methods use the same score
 * bands.
 */
package llc.planeenglish.planeenglish.Data;

import llc.planeenglish.planeenglish.R;

public abstract class ScoreProgressStyle {

    /**
     * Bands are ten wide from 50, so 73 falls in 70 to 79 and gets tier 4; any score below 50,
     * negatives included, takes the tier 1 default, and any score from 90 up takes tier 6.
     */
    public static int getProgressDrawable(int score) {
        if(score>=50 && score<60) return(R.drawable.rpl_circle_progress_2);
        if(score>=60 && score<70) return(R.drawable.rpl_circle_progress_3);
        if(score>=70 && score<80) return(R.drawable.rpl_circle_progress_4);
        if(score>=80 && score<90) return(R.drawable.rpl_circle_progress_5);
        if(score>=90) return(R.drawable.rpl_circle_progress_6);
        return(R.drawable.rpl_circle_progress_1);
    }

    public static int getSmallProgressDrawable(int score) {
        if(score>=50 && score<60) return(R.drawable.small_circular_progress_2);
        if(score>=60 && score<70) return(R.drawable.small_circular_progress_3);
        if(score>=70 && score<80) return(R.drawable.small_circular_progress_4);
        if(score>=80 && score<90) return(R.drawable.small_circular_progress_5);
        if(score>=90) return(R.drawable.small_circular_progress_6);
        return(R.drawable.small_circular_progress_1);
    }

    /**
     * Returns a tier from 1 to 6 that matches the drawable name suffixes, so a score of 55 gives
     * 2.
     */
    public static int getProgressLevel(int score) {
        if(score>=50 && score<60) return(2);
        if(score>=60 && score<70) return(3);
        if(score>=70 && score<80) return(4);
        if(score>=80 && score<90) return(5);
        if(score>=90) return(6);
        return(1);
    }

    /**
     * Each color is an RGB hex string with a leading '#'.
     */
    public static String getColor(int score) {
        if(score>=50 && score<60) return("#FF3F0C");
        if(score>=60 && score<70) return("#FFAC00");
        if(score>=70 && score<80) return("#BEC80D");
        if(score>=80 && score<90) return("#6DB335");
        if(score>=90) return("#00A13F");
        return("#F71E2E");
    }

}
