package com.zenmelix.shou;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;

import io.vec.ngl.media.MediaProfile;
import io.vec.util.DeviceUtils;
import io.vec.util.kv.Session;

/**
 * Capture and broadcast settings. The record and live settings screens (RecordSettingFragment,
 * LiveSettingFragment) write the default SharedPreferences as strings; the account's recording
 * preference (encoding engine, resolution, bitrate, audio source, ...) is kept in the Session by
 * UserAPI. Bitrates are in kbit/s, resolutions are the short side of the video in pixels.
 */
public final class Settings {

    public static final String defaultRecordingDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Shou";

    private Settings() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int intPref(Context context, String key, int def) {
        try {
            return Integer.parseInt(prefs(context).getString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getRecordingDir(Context context) {
        return defaultRecordingDir;
    }

    public static String getServerRegion(Context context) {
        return prefs(context).getString("pref_key_misc_server_region", "");
    }

    public static String getServerLabel(Context context) {
        return prefs(context).getString("pref_key_misc_server_label", "");
    }

    /**
     * The live settings as query parameters, each starting with "&".
     */
    public static String buildQueryString(Context context) {
        return "&video_orientation=" + getVideoOrientation(context)
                + "&video_quality=" + intPref(context, "pref_key_video_quality", 480);
    }

    /**
     * MediaRecorder audio source of the account's preference; "8" (REMOTE_SUBMIX) needs the native
     * capture daemon.
     */
    public static String getAudioSource(Context context) {
        return String.valueOf(new Session(context).getInt("pref_key_audio_source", 0));
    }

    /**
     * The video source engine the screen worker is created with.
     */
    public static int getQuality(Context context) {
        return new Session(context).getInt("pref_key_video_source_engine", 2);
    }

    /**
     * 0 follows the device, 1 portrait, 2 landscape.
     */
    public static int getVideoOrientation(Context context) {
        return intPref(context, "pref_key_video_orientation", 0);
    }

    /**
     * The rotation the video is encoded with, in degrees: the display rotation, unless the
     * orientation setting fixes it.
     */
    public static int getRotation(Context context, int rotation) {
        switch (getVideoOrientation(context)) {
            case 1:
                return 0;
            case 2:
                return 90;
            default:
                return rotation;
        }
    }

    public static boolean shouldShowTouches(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(), "show_touches", 0) == 1;
    }

    public static boolean isAutoRestartEnabled(Context context) {
        return prefs(context).getBoolean("pref_key_misc_auto_restart", false);
    }

    public static boolean isBubbleEnabled(Context context) {
        return prefs(context).getBoolean("pref_key_misc_bubble", true);
    }

    public static boolean isMsgPopEnabled(Context context) {
        return prefs(context).getBoolean("pref_key_misc_msg_pop", true);
    }

    /**
     * Local recording: the record settings' format, resolution and bitrate.
     */
    public static MediaProfile getProfileByOutputFormat(Context context, int rotation) {
        return buildProfile(context, intPref(context, "pref_key_video_output_format", 3),
                intPref(context, "pref_key_record_video_resolution", 720),
                intPref(context, "pref_key_record_video_bitrate", 4096), rotation);
    }

    /**
     * Live over RTMP: FLV with the account's resolution and bitrate.
     */
    public static MediaProfile getRecordProfile(Context context, int rotation) {
        Session session = new Session(context);
        return buildProfile(context, 5, session.getInt("pref_key_video_resolution", 480),
                session.getInt("pref_key_video_bitrate", 1024), rotation);
    }

    /**
     * Live over HTTP: MPEG-TS in the live settings' quality.
     */
    public static MediaProfile getHdProfile(Context context, int rotation) {
        int resolution = intPref(context, "pref_key_video_quality", 480);
        int bitrate = resolution >= 720 ? 2500 : resolution >= 480 ? 1200 : 800;
        return buildProfile(context, 0, resolution, bitrate, rotation);
    }

    /**
     * Streaming to a device: MPEG-TS with the account's resolution and bitrate.
     */
    public static MediaProfile getStreamProfile(Context context, int rotation) {
        Session session = new Session(context);
        return buildProfile(context, 0, session.getInt("pref_key_video_resolution", 480),
                session.getInt("pref_key_video_bitrate", 1024), rotation);
    }

    /**
     * Capture for a browser: HLS with the account's resolution and bitrate.
     */
    public static MediaProfile getMediaProfile(Context context, int rotation) {
        Session session = new Session(context);
        return buildProfile(context, 1, session.getInt("pref_key_video_resolution", 480),
                session.getInt("pref_key_video_bitrate", 1024), rotation);
    }

    private static MediaProfile buildProfile(Context context, int format, int resolution, int bitrate, int rotation) {
        Session session = new Session(context);
        Point size = DeviceUtils.getDisplaySize(context);
        int shortSide = Math.min(size.x, size.y);
        int longSide = Math.max(size.x, size.y);
        int height = shortSide > 0 ? Math.min(resolution, shortSide) : resolution;
        int width = shortSide > 0 ? height * longSide / shortSide : height * 16 / 9;
        // Encoders want even sizes.
        height &= ~1;
        width &= ~1;
        boolean landscape = getRotation(context, rotation) % 180 == 90;
        return new MediaProfile(format, session.getInt("pref_key_video_encoding_engine", 1),
                landscape ? width : height, landscape ? height : width, bitrate,
                session.getInt("pref_key_audio_source", 0), session.getBoolean("pref_key_video_swap_uv", false));
    }
}
