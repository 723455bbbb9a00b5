package com.fenriren.zyon.models;

import java.util.List;

/** The reseller panel's answer: the reseller's portals (null when the panel named no reseller). */
public class PanelResponse {
    private final List<Portal> portals;

    public PanelResponse(List<Portal> portals) {
        this.portals = portals;
    }

    public List<Portal> getPortals() {
        return portals;
    }
}
