/*
 * Describes an award with title, subtitle, note, duration and start and end dates, sortable by
 * start date. Equality and hashing go by the id string, which the type-only constructor generates
 * as a random UUID and the other takes from the caller; the separate uuid field plays no part in
 * identity. init fills uuid, duration and title from a user and a navaid.
 */
package app.model;

import app.generator.SpokenText;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Award implements Serializable, Comparable {

    public enum AwardType {
        COMPLETION_GROUP,
        WINGS_CREDIT,
        CERTIFICATE
    }

    private String id;
    protected UUID uuid;
    protected String title;
    protected String subtitle;
    protected String note = "";

    private long durationValue;
    private Date startDate;

    public AwardType awardType;
    public boolean visible = false;

    private long timestamp;
    private Date endDate;

    public void setUuidText(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setDuration(long duration) {
        this.durationValue = duration;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setNote(String note) {
        this.note = note;
    }

    public void setStartDate(Date time) {
        startDate = time;
    }

    public void setEndDate(Date time) {
        endDate = time;
    }

    @Override
    public int compareTo(Object other) {
        return compareStartDate((Award)other);
    }

    /**
     * A null argument sorts this award first by returning -1; otherwise the start dates are
     * compared, earlier first.
     */
    public int compareStartDate(Award other) {
        if (other != null)
            return this.startDate.compareTo(other.startDate);
        return -1;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Award) {
            return ((Award) other).id.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing id; a null id hashes to 0.
        return (id != null) ? id.hashCode() : 0;
    }

    public Award(AwardType type) {
        this.id = UUID.randomUUID().toString();
        this.awardType = type;
    }

    public Award(String id, AwardType type) {
        this.id = id;
        awardType = type;
    }

    public String getId() {
        return this.id;
    }
    public long getTimestamp() {
        return this.timestamp;
    }
    public UUID getUuid() {
        return this.uuid;
    }
    public String getTitle() {
        return this.title;
    }
    public long getDuration() {
        return this.durationValue;
    }
    public String getSubtitle() {
        return this.subtitle;
    }
    public String getNote() {
        return this.note;
    }

    /**
     * Returns null rather than formatted text when no date is set.
     */
    public String getStartDateText() { return (startDate != null) ? SpokenText.timeFormat.format(startDate) : null; }
    public Date getStartDate() { return startDate; }

    public String getEndDateText() { return (endDate != null) ? SpokenText.timeFormat.format(endDate) : null; }
    public Date getEndDate() { return endDate; }

    /**
     * The title joins username, website and icao with spaces, dropping the website when it is null
     * or empty; an empty website, for example, gives just username and icao. The int duration is
     * widened to long.
     */
    public void init(User user, Navaid navaid, int duration) {
        this.uuid = navaid.uuid;
        this.durationValue = duration;

        if (navaid.website != null && !navaid.website.isEmpty()) {
            this.title = String.format("%s %s %s", user.username, navaid.website, navaid.icao);
        }
        else {
            this.title = String.format("%s %s", user.username, navaid.icao);
        }
    }
    public void setTimestamp(long time) {
        this.timestamp = time;
    }
}
