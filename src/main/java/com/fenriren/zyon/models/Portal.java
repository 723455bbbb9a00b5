/*
 * Immutable value object for one portal a reseller panel offers. The constructor sets all five
 * final fields once, and the getters only return them, so an instance never changes after it is
 * built.
 */
package com.fenriren.zyon.models;

/** A portal (server) the reseller panel offers; stored in saved_portals. */
public class Portal {
    private final long id;
    private final String panelId;
    private final String name;
    private final String url;
    private final long lastUpdated;

    public Portal(long id, String panelId, String name, String url, long lastUpdated) {
        this.id = id;
        this.panelId = panelId;
        this.name = name;
        this.url = url;
        this.lastUpdated = lastUpdated;
    }

    public long getId() { return id; }
    public String getPanelId() { return panelId; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public long getLastUpdated() { return lastUpdated; }
}
