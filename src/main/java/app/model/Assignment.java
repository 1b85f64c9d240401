/*
 * Serializable record of a training assignment, holding lesson, scenario, airport and aircraft
 * details, grading settings, progress counters and working collections. Equality rests on id and
 * standard only. copy() makes a deep copy through a serialization round trip, and hasMember()
 * matches the parent id against a user's tokens.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serializable assignment; two assignments are equal when their id and standard match.
 */
public class Assignment implements Serializable {
    public static enum GradingCriterion {ACCURACY, RATE, PAUSES, VERBOSITY, KNOWLEDGE, COMPREHENSION}

    public UUID id, parentId;
    public String lesson;
    public String category;
    public String subject;
    public String name;
    public String status;
    public String scenario;
    public String target;
    public Date dueDate;
    public String notes;
    public boolean completed;
    public String airport;
    public String aircraft;
    public String source;
    public String label;
    /**
     * steps, like answers below, starts null, while most other collections are created empty.
     */
    public ArrayList steps;
    public Setting config;
    public String weather;
    /**
     * Defaults to FAA and takes part in equals, so the same id under another standard is a
     * different assignment.
     */
    public String standard = "FAA";
    public String kind;
    public String reason;
    public int attempts = 0;
    /**
     * Starts with every GradingCriterion, so all six criteria apply unless the array is narrowed.
     */
    public GradingCriterion criteria[] = GradingCriterion.values();
    public boolean graded = false;
    public int maxScore = 5;
    public boolean retry = false, archived = false;
    public int tries = 0;
    public int hintsUsed = 0;
    public boolean skipped = false, finished;
    public int errors = 0;
    public Double score;
    public int progress = 0;
    public HashMap answers;
    public boolean paused = false;
    public int timeLimit = 0;
    public ArrayList questions = new ArrayList();

    public Set assigned = new HashSet();
    public ConcurrentHashMap cache = new ConcurrentHashMap();
    public ArrayList history = new ArrayList();
    public HashMap settings = new HashMap();
    public String subtitle;
    public ScenarioState lexicon;
    public HashMap overrides = new HashMap();
    public LinkedList queue = new LinkedList();

    public String overlay, path, description;
    public String flightMode;
    public String title;

    private String instructorName, studentName, courseName;

    public DownloadState location = null;

    public String getInstructorName() {return instructorName;}
    public String getStudentName() {return studentName;}
    public String getCourseName() {return courseName;}

    @Override
    public boolean equals(Object a) {
        if (a instanceof Assignment) {
            Assignment as = (Assignment)a;
            // Both id and standard must match; names, scores and all other fields are ignored.
            if (!as.id.equals(this.id) || !as.standard.equals(this.standard)) {return false;} else {return true;}
        }
        return false;
    }

    public static Assignment copy(Assignment a) {
        // Writing the object graph out and reading it back yields an independent deep copy, which
        // needs every reachable field to be Serializable. Any failure prints the stack trace and
        // returns null, so callers must check the result.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(a);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
            return (Assignment)ois.readObject();
        }
        catch (Exception ex) {ex.printStackTrace();}
        return null;
    }

    public boolean hasMember(User s) {
        // A null user or a null parentId gives false without looking at the tokens.
        if (s != null && this.parentId != null) {
            for (Object o : s.tokens) {
                // Each token is cast to Navaid, so a token of another type throws
                // ClassCastException.
                Navaid u = (Navaid)o;
                if (u != null && u.uuid != null && u.uuid.equals((Object)this.parentId)) {return true;}
            }
            return false;
        }
        return false;
    }

    public void setInstructorName(String instructorName) {this.instructorName = instructorName;}
    public void setStudentName(String studentName) {this.studentName = studentName;}

    public void setCourseName(String courseName) {this.courseName = courseName;}

    @Override
    public String toString() {
        // Shows the first six characters of the id. A null id throws inside the try, and the hash
        // code is returned instead.
        try {return String.format("Assignment %s (%s)", new Object[]{this.name, this.id.toString().substring(0, 6)});}
        catch (Exception ex) {return String.valueOf(this.hashCode());}
    }

    public static enum FlightMode {VFR, IFR, BASICS, FLY, TRAINER, UNKNOWN}
}
