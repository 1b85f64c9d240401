/*
 * A key/value pair marked as a link by its constructor, with equality by key alone.
 */
package app.model;

import java.io.Serializable;

public class Resource implements Serializable {

    public String key;
    public String value;
    public ResourceType kind;

    public enum ResourceType {
        EXTERNAL_RESOURCE,
        LINK
    }

    public Resource(String key, String value) {
        this.key = key;
        this.value = value;
        // Each resource built here is a LINK; EXTERNAL_RESOURCE has to be set on the field
        // afterwards.
        this.kind = ResourceType.LINK;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Resource) {
            return ((Resource) obj).key.equals(this.key);
        }
        return false;
    }
}
