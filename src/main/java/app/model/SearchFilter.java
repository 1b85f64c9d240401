/*
 * Mutable search criteria with no logic: include and exclude sets for tags and names, a query,
 * ranges and an exact flag.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchFilter {
    public HashSet includeTags = new HashSet();
    public HashSet excludeTags = new HashSet();
    public HashSet includeNames = new HashSet();
    public HashSet excludeNames = new HashSet();
    public String query;
    public ArrayList ranges = new ArrayList();
    public boolean exact;
}
