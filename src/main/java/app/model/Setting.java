/*
 * Serializable pair of a count and an enabled flag.
 */
package app.model;

import java.io.Serializable;

public class Setting implements Serializable {
    public int count;
    public boolean enabled;
}
