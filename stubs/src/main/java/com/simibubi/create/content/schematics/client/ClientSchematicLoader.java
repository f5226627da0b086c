// Stand-in for Create: the client side of schematic uploads (sending files is a real connection and does nothing here).
package com.simibubi.create.content.schematics.client;

public class ClientSchematicLoader {
    public void startNewUpload(String schematic) {}
}
