/*
 * Plain serializable record of a kind, three text slots and an untyped entries list that starts
 * empty.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Attributes implements Serializable {

    public String kind;
    public String first;
    public String second;
    public String third;
    public ArrayList entries = new ArrayList();

}
