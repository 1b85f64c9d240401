package llc.planeenglish.planeenglish.Data;

import java.util.Comparator;

import app.model.Award;

/**
 * Orders awards as certificates first, then wings credits, then everything else; within a group by
 * start date text, then by title.
 */
public class LessonComparator implements Comparator{

    private Integer categoryRank(Award.AwardType type){
        switch(type){
            case CERTIFICATE:
                return 0;
            case WINGS_CREDIT:
                return 1;
            default:
                return 2;
        }
    }

    public int compareLessons(Award first, Award second){

        if(!categoryRank(first.awardType).equals(categoryRank(second.awardType)))
            return categoryRank(first.awardType).compareTo(categoryRank(second.awardType));
        // Dates are compared as text when both are present; awards without a start date come after
        // dated ones, and equal or missing dates fall through to the title.
        if(first.getStartDateText() != null && second.getStartDateText() != null ) {
            int dateCompare = first.getStartDateText().compareTo(second.getStartDateText());
            if (dateCompare != 0) return dateCompare;
        } else if (first.getStartDateText() != null || second.getStartDateText() != null) {
            return first.getStartDateText() == null ? 1 : -1;
        }
        return first.getTitle().compareTo(second.getTitle());
    }

    @Override
    public int compare(Object o, Object t1) {
        // Any argument that is not an Award throws ClassCastException.
        return compareLessons((Award) o, (Award) t1);
    }
}
