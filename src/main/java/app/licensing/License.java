package app.licensing;

import java.io.Serializable;
import java.util.Date;

/**
 * A licence the user holds, as read from the "licenses" collection: the institution (or product)
 * it was issued for, its rule (type), its dates and how it was activated.
 */
public class License implements Serializable {
    public enum ActivationMethod {CODE, INAPP, AUTO, UNKNOWN}

    public String id;
    public String institution;
    public String type;
    public String name;
    public Date expires;
    public Date created;
    public Date removed;
    public ActivationMethod source;
}
