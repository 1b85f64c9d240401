package content;

import app.model.Award;

/**
 * Section header of the achievements list: one per award type, titled after that type.
 */
public class CompletionTracker {

    private final Award.AwardType awardType;

    public CompletionTracker(Award.AwardType awardType) {
        this.awardType = awardType;
    }

    public Award.AwardType getAwardType() {
        return awardType;
    }

    public String getTitle() {
        switch (awardType) {
            case CERTIFICATE:
                return "Certificates";
            case WINGS_CREDIT:
                return "WINGS Credit";
            default:
                return "Completion Groups";
        }
    }
}
