/*
 * Serializable scenario entry within a lesson, carrying a group id, an active flag, a phase, a set
 * of levels and an optional settings map.
 */
package app.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public class ScenarioConfig implements Serializable {
    public String lesson;
    public String name;
    public UUID groupId;
    public boolean active;
    public LessonLink.LinkPhase phase;
    public HashSet levels = new HashSet();
    public HashMap settings;

    @Override
    public boolean equals(Object a) {
        if (a instanceof ScenarioConfig) {
            ScenarioConfig sc = (ScenarioConfig)a;
            // Equal when both lesson and name match ignoring case; group, levels and settings are
            // ignored.
            if (sc.lesson.equalsIgnoreCase(this.lesson) && sc.name.equalsIgnoreCase(this.name)) {return true;}
        }
        return false;
    }

    @Override
    public String toString() {
        // A null settings map counts as 0, while levels is created empty so its size can be read.
        return String.format(Locale.US, "FlyScenarioConfiguration lesson=%s, name=%s, group=%s, levels=%d, next=%d", this.lesson, this.name, this.groupId, this.levels.size(), this.settings != null ? this.settings.size() : 0);
    }
}
