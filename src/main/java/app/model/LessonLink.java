/*
 * Names a curriculum kept in a map keyed by that name: attach() adds a lesson configuration to it,
 * and findConfig() searches its lessons. The link itself keeps only the first configuration
 * attached.
 */
package app.model;

import app.curriculum.Curriculum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Links a name to the curriculum it is stored under in a map, and remembers the first lesson configuration attached.
 */
public class LessonLink implements Serializable {
    public static enum LinkPhase {FROM, TO, ENROUTE}
    public static enum RuleSet {VFR, IFR}
    private LessonConfiguration config;
    private String name;
    private ArrayList items;

    public LessonLink(String name) {
        this.name = name;
        this.items = new ArrayList();
    }

    public void attach(HashMap map, LessonConfiguration c) {
        ((Curriculum)map.get(this.name)).addLesson(c);
        // Later attachments do not replace the first, so getConfig() returns the earliest one.
        if (this.config == null) {this.config = c;}
    }

    public LessonConfiguration findConfig(HashMap curricula, String name) {
        Iterator iter = ((Curriculum)curricula.get(this.name)).getLessons().iterator();
        while (iter.hasNext()) {
            LessonConfiguration lc = (LessonConfiguration)iter.next();
            // Exact, case-sensitive match: the first matching lesson is returned, or null.
            if (!lc.name.equals(name)) {
                continue;
            }
            return lc;
        }
        return null;
    }

    public String getName() {return this.name;}

    public LessonConfiguration getConfig() {return this.config;}

    @Override
    public boolean equals(Object a) {
        if (a instanceof LessonLink) {return ((LessonLink)a).name.equalsIgnoreCase(this.name);}
        return false;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
