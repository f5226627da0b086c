// Stand-in for Create Radar: the identification records (name and secret code) of Sable structures, by structure id.
package com.happysg.radar.block.controller.id;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IDManager {
    public static final Map<UUID, IDRecord> ID_RECORDS = new HashMap<>();

    public record IDRecord(String name, String secretID) {}

    public static void addIDRecord(UUID shipId, String secretID, String name) {
        ID_RECORDS.put(shipId, new IDRecord(name, secretID));
    }

    public static IDRecord getIDRecordByShipId(UUID shipId) {
        return ID_RECORDS.get(shipId);
    }
}
