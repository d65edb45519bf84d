// Stand-in for ExoPlayer r1: parses ID3v2 tags (the timed metadata of HLS streams) into a map from
// frame id to value: a String for text frames ("T..."), the raw bytes for other frames.
package com.google.android.exoplayer.metadata;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Id3Parser implements MetadataParser<Map<String, Object>> {

    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    @Override
    public boolean canParse(String mimeType) {
        return "application/id3".equals(mimeType);
    }

    @Override
    public Map<String, Object> parse(byte[] data, int size) throws IOException {
        if (size < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            throw new IOException("Not an ID3 tag");
        }
        int version = data[3];
        int end = Math.min(size, 10 + syncSafe(data, 6));
        Map<String, Object> metadata = new HashMap<>();
        int offset = 10;
        while (offset + 10 <= end && data[offset] != 0) {
            String id = new String(data, offset, 4, "ISO-8859-1");
            int frameSize = version >= 4 ? syncSafe(data, offset + 4) : readInt(data, offset + 4);
            int start = offset + 10;
            if (frameSize <= 0 || start + frameSize > end) {
                break;
            }
            if (id.charAt(0) == 'T' && data[start] >= 0 && data[start] < CHARSETS.length) {
                String text = new String(data, start + 1, frameSize - 1,
                        Charset.forName(CHARSETS[data[start]]));
                metadata.put(id, text.replace("\u0000", " ").trim());
            } else {
                byte[] value = new byte[frameSize];
                System.arraycopy(data, start, value, 0, frameSize);
                metadata.put(id, value);
            }
            offset = start + frameSize;
        }
        return metadata;
    }

    private static int syncSafe(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
                | (data[offset + 2] & 0x7F) << 7 | (data[offset + 3] & 0x7F);
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }
}
