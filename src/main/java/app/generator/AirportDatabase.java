package app.generator;

import app.model.NodeGroup;
import app.model.ReportStore;

/**
 * The loaded content that the text engine draws on (AndroidContentManager is the one kept on the
 * device): the selected content store, with its callsign prefixes, and the ARTCC groups.
 */
public abstract class AirportDatabase {

    public abstract ReportStore getContent();

    public abstract NodeGroup findNodeGroup(String id);
}
