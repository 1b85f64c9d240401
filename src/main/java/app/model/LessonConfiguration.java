/*
 * Serializable lesson holding a name, a description, an active flag and a list of ScenarioConfig
 * entries, with lookup by exact name and a random pick.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 *
 * Lesson with its list of scenario configurations.
 */
public class LessonConfiguration implements Serializable {
    public String name, description;
    public ArrayList scenarios = new ArrayList();
    public boolean active;

    public ScenarioConfig findScenario(String name) {
        for (Object o : this.scenarios) {
            ScenarioConfig sc = (ScenarioConfig)o;
            // The name match is case-sensitive and the first match wins; null comes back when none
            // matches.
            if (!sc.name.equals(name)) continue;
            return sc;
        }
        return null;
    }

    public ScenarioConfig randomScenario() {
        if (this.scenarios != null && !this.scenarios.isEmpty()) {
            // A new generator seeded from the clock is created on each call.
            Random rand = new Random(System.currentTimeMillis());
            return (ScenarioConfig)this.scenarios.get(rand.nextInt(this.scenarios.size()));
        }
        return null;
    }

    @Override
    public boolean equals(Object a) {
        // Lessons compare by name ignoring case, unlike the case-sensitive scenario lookup.
        if (a instanceof LessonConfiguration) {return ((LessonConfiguration)a).name.equalsIgnoreCase(this.name);}
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FlyLessonConfiguration name=%s, description=%s, scenarioDefinitions=%d", this.name, this.description, this.scenarios.size());
    }
}
