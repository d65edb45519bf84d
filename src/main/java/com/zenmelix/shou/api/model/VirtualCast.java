/*
 * Request model for creating a virtual cast. fromMediaProfile copies encoder settings from a
 * MediaProfile and takes the rest from its arguments; the source engine comes from the caller,
 * while the encoding engine comes from the profile.
 */
package com.zenmelix.shou.api.model;

import io.vec.ngl.media.MediaProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VirtualCast {

    public long size;
    public long duration;

    public int video_output_format;
    public int video_source_engine;
    public int video_encoding_engine;
    public int video_orientation;

    public int video_width;
    public int video_height;
    public int video_bitrate;

    public boolean video_swap_uv;
    public boolean video_show_touches;

    public int audio_source;

    public List<String> app_names;

    public static VirtualCast fromMediaProfile(MediaProfile profile,
                                               int videoSourceEngine,
                                               int videoOrientation,
                                               boolean videoShowTouches,
                                               long duration,
                                               long size,
                                               Set<String> appNames) {
        VirtualCast vc = new VirtualCast();
        vc.size = size;
        vc.duration = duration;

        vc.video_output_format = profile.getVideoOutputFormat();
        vc.video_source_engine = videoSourceEngine;
        vc.video_encoding_engine = profile.getVideoEncodingEngine();
        vc.video_orientation = videoOrientation;

        vc.video_width = profile.getVideoWidth();
        vc.video_height = profile.getVideoHeight();
        vc.video_bitrate = profile.getVideoBitrate();
        vc.video_swap_uv = profile.isVideoSwapUV();
        vc.video_show_touches = videoShowTouches;
        vc.audio_source = profile.getAudioSource();

        // The set is copied into a new list, so later changes to the set do not reach the request;
        // list order is the set's iteration order, and a null set throws NullPointerException.
        vc.app_names = new ArrayList<String>(appNames);

        return vc;
    }
}
