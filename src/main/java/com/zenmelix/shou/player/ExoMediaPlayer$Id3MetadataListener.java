package com.zenmelix.shou.player;

import java.util.Map;

/**
 * Receives the stream's ID3 metadata.
 */
public interface ExoMediaPlayer$Id3MetadataListener {

    void onId3Metadata(Map<String, Object> metadata);

}
