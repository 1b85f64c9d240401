package app.licensing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plans shown together on a paywall page, under one name and in one order.
 */
public class SubscriptionGroup implements Serializable {
    public String name;
    public int order;
    public ArrayList<ContentInfo> items = new ArrayList<>();
}
