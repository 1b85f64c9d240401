/*
 * Serializable holder of three strings: an id, a name and a url.
 */
package app.model;

import java.io.Serializable;

public class NamedRef implements Serializable {
    public String id, name, url;
}
