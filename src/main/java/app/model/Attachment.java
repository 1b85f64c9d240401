/*
 * Serializable holder of an id, a name and a String array of files.
 */
package app.model;

import java.io.Serializable;
import java.util.UUID;

public class Attachment implements Serializable {
    public UUID id;
    public String[] files;
    public String name;
}
