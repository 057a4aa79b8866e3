/*
 * Serializable record that pairs a Production with its download state: status, download id,
 * progress and whether an update is available. Callers set the fields directly.
 */
package nl.q42.soundfocus;

import java.io.Serializable;

import nl.q42.soundfocus.api.json.Production;

public class ProductionMeta implements Serializable {
    public Production production;
    public Status status;
    public long downloadId;
    public boolean updateAvailable;
    public int downloadProgress;

    public ProductionMeta(Production production) {
        this.production = production;
    }

    public enum Status {
        DOWNLOADING,
        READY
    }
}
