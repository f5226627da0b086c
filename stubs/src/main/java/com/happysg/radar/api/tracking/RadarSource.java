// Stand-in for Create Radar: a block that detects contacts.
package com.happysg.radar.api.tracking;

import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.List;

public interface RadarSource {
    List<RadarTrack> getContacts();
}
