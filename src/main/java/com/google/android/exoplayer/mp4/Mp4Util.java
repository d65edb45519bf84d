package com.google.android.exoplayer.mp4;

import com.google.android.exoplayer.util.Assertions;

public final class Mp4Util {
    
    private static final byte[] NAL_START_CODE = new byte[]{0, 0, 0, 1};
    
    //NAL utils ---------------------------------------------------------------------------------------------------------//

    public static int getNalUnitType(byte[] sampleData, int offset) {
        // Reads the NAL header byte that follows a three-byte 0,0,1 start code at offset, so
        // offset+3 must lie inside sampleData. The result is always in 0..31.
        return sampleData[offset + 3] & 0x1f; // First 3 bytes are NAL prefix, the low 5 bits of the 4th byte are the type
    }

    /**
     * Scans the bytes of {@code data} from {@code start} to {@code end}, optionally matching the first NAL unit found
     * against a NAL unit type ID {@code typeId}.
     * <p>
     * If {@code prefixFlags} is provided, it tracks a partial start code at the end of the scanned range, so that a
     * NAL header can be matched across buffer boundaries.
     * 
     * @param data The buffer to scan.
     * @param start The start offset (inclusive).
     * @param end The end offset (exclusive).
     * @param typeId The NAL unit type ID, or -1 to match any type.
     * @param prefixFlags flags tracking NAL unit prefixes observed so far, or null.
     * @return The offset of the start code of the first matching NAL unit, otherwise {@code end}. The offset lies
     *         before {@code start} when the start code began in a previous buffer.
     */
    public static int findNalUnit(byte[] data, int start, int end, int typeId, boolean[] prefixFlags) {
        int length = end - start;
        
        // A negative range (end before start) is a caller error.
        Assertions.checkState(length >= 0);
        // An empty range leaves prefixFlags untouched, so a partial start code still carries over
        // to the next buffer.
        if (length == 0) {
            return end;
        }

        // prefixFlags needs at least three entries. [0] means the previous buffer ended with
        // 0,0,1, [1] means it ended with 0,0, and [2] means it ended with 0.
        if (prefixFlags != null) {
            // Check for a start code that began in a previous buffer
            if (prefixFlags[0] && matchesType(data, start, typeId)) {
                clearPrefixFlags(prefixFlags);
                // All three start-code bytes were in the previous buffer, so the returned offset
                // lies 3 before start.
                return start - 3;
            } else if (length > 1 && prefixFlags[1] && data[start] == 1 && matchesType(data, start + 1, typeId)) {
                clearPrefixFlags(prefixFlags);
                return start - 2;
            } else if (length > 2 && prefixFlags[2] && data[start] == 0 && data[start + 1] == 1 && matchesType(data, start + 2, typeId)) {
                clearPrefixFlags(prefixFlags);
                return start - 1;
            }
        }
        // Scan every third byte for a 0 or 1, one of which is part of any start code
        for (int i = start + 2, limit = end - 1; i < limit; i += 3) {
            if ((data[i] & 0xFE) == 0) { // Check if value is 0 or 1
                if (data[i - 2] == 0 && data[i - 1] == 0 && data[i] == 1 && matchesType(data, i + 1, typeId)) {
                    if (prefixFlags != null) {
                        clearPrefixFlags(prefixFlags);
                    }
                    return i - 2;
                } else {
                    // Step back so that the next check is only one byte further on
                    i -= 2;
                }
            }
        }
        
        // Only reached when no match was found. These flags let the next call detect a start code
        // split across the boundary.
        if (prefixFlags != null) {
            // Set the prefix flag of sequence 0, 0, 1
            prefixFlags[0] = length > 2 ? data[end - 3] == 0 && data[end - 2] == 0 && data[end - 1] == 1
                    : length == 2 ? prefixFlags[2] && data[end - 2] == 0 && data[end - 1] == 1
                            : prefixFlags[1] && data[end - 1] == 1;
            
            // Set the prefix flag of sequence 0, 0
            prefixFlags[1] = length > 1 ? data[end - 2] == 0 && data[end - 1] == 0 : prefixFlags[2] && data[end - 1] == 0;
            
            prefixFlags[2] = data[end - 1] == 0; // The last value is 0
        }
        return end;
    }

    /** @see #findNalUnit(byte[], int, int, int, boolean[]) */
    public static int findNalUnit(byte[] data, int start, int end, boolean[] prefixFlags) {
        return findNalUnit(data, start, end, -1, prefixFlags);
    }

    /**
     * Called after every match, so the start code just returned is not matched again by the next
     * call.
     */
    private static void clearPrefixFlags(boolean[] prefixFlags) {
        prefixFlags[0] = false;
        prefixFlags[1] = false;
        prefixFlags[2] = false;
    }

    private static boolean matchesType(byte[] data, int offset, int typeId) {
        // typeId -1 matches any NAL unit type.
        return typeId == -1 || (data[offset] & 0x1f) == typeId; // Check the type id by reading the low 5 bits of the byte
    }

}
