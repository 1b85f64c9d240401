package app.licensing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * A licence rule (a plan) from "license_rules": what it opens (assignments, airports, rating
 * types), its group and trial terms, and the store's price text once the store has answered.
 */
public class ContentInfo implements Serializable {
    public enum CertificationType {VFR, IFR, BASICS, ATSIM}

    public String id;
    public String name;
    public boolean hidden;
    public boolean active;
    public String[] description;
    public Long groupNumber;
    public String groupName;
    public boolean trial;
    public Date expiresAt;
    public ArrayList<String> assignments;
    public ArrayList<String> airports;
    public HashSet<CertificationType> types = new HashSet<>();
    public boolean restricted;
    public boolean restrictionLifted;

    public String storeText;
    public String price;
    public String billingPeriod;
    public String introductoryPrice;
    public String introductoryPeriod;
    public String imagePath;
}
