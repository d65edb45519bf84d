package com.google.android.exoplayer.metadata;

import com.google.android.exoplayer.util.BitArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parser for EIA-608 captions. The output is Lists of {@link ClosedCaption}
 */
public class Eia608Parser implements MetadataParser {

  /**
   * Special North American character set.
   */
  private static final int[] SPECIAL_CHARACTER_SET = {174, 176, 189, 191, 8482, 162, 163, 9834, 224, 32,
      232, 226, 234, 238, 244, 251};

  /**
   * Extracts size of usable data from a sei message.
   */
  public static int parseHeader(BitArray seiBuffer) {
    // Payload type and size are each a sum of bytes, where every 0xFF byte means another byte
    // follows. For example, 0xFF then 0x05 gives 260.
    int payloadType = 0;
    int payloadSize = 0;
    int payloadTypeByte;
    do {
      payloadTypeByte = seiBuffer.readUnsignedByte();
      payloadType += payloadTypeByte;
    } while (payloadTypeByte == 0xFF);
    // Only payload type 4 is handled; every other SEI payload yields a size of 0.
    if (payloadType != 4) {
      return 0;
    }
    int payloadSizeByte;
    do {
      payloadSizeByte = seiBuffer.readUnsignedByte();
      payloadSize += payloadSizeByte;
    } while (payloadSizeByte == 0xFF);
    // The header after the size must match these fixed values, or the payload is treated as
    // unusable and 0 is returned.
    if (payloadSize <= 0 ||
        seiBuffer.readUnsignedByte() != 181 ||
        seiBuffer.readBits(16) != 0x31 ||
        seiBuffer.readBits(32) != 0x47413934 ||
        seiBuffer.readUnsignedByte() != 0x3) {
      payloadSize = 0;
    }
    return payloadSize;
  }

  /**
   * Extracts {@link ClosedCaption}s from an eia608 seiBuffer.
   *
   * This is a direct parsing of the eia608 seiBuffer. There is no added buffering.
   *
   * @param seiBuffer the caption data
   * @param size the number of bytes of seiBuffer to parse
   * @return A list of {@link ClosedCaption}, or null if size is not positive.
   */
  public List<ClosedCaption> parseClosedCaptions(byte[] seiBuffer, int size) {
    List<ClosedCaption> closedCaptions = null;
    if (size > 0) {
      BitArray ccData = new BitArray(seiBuffer, size);
      ccData.skipBits(3); // Skip the flag bits preceding cc_count.
      // The mask keeps the count within 0..31.
      int ccCount = ccData.readBits(5) & 0x1F;
      // em_data(marker_bits):8 u(8)
      ccData.skipBytes(1); // Ignore em_data;

      List<ClosedCaption> newClosedCaptions = new ArrayList<>();
      StringBuilder captionStringBuilder = new StringBuilder();
      // cc_data(cc_marker:5 0x1F,cc_valid:1,cc_type:2, cc_data_1:8,cc_data_2:8)
      for (int i = 0; i < ccCount; i++) {
        ccData.skipBits(5); // Assume all additional markers i.e. 0x1F;
        // cc_valid:1 b(1), cc_type:2 u(2)
        boolean ccValid = ccData.readBit();
        if (!ccValid) {
          // We skip the next two bytes if we receive a cc_data_pkt with cc_valid == false;
          // u(16)+u(2)
          ccData.skipBits(18);
          // An invalid packet is skipped whole, so the next packet stays aligned.
          continue;
        }
        int ccType = ccData.readBits(2) & 0x03;
        if ((ccType == 0x00) || (ccType == 0x01)) {
          // CC type is either NTSC_CC_FIELD_1(ccType=0) or CC_FIELD_2(ccType=1)
          // b(1)+u(7)
          ccData.skipBits(1); // Ignore the parity bit.
          byte ccData1 = (byte) ccData.readBits(7);

          // b(1)+u(7)
          ccData.skipBits(1); // Ignore the parity bit.
          byte ccData2 = (byte) ccData.readBits(7);

          // The mask keeps the table index within 0..15. For example, ccData2 0x37 selects index
          // 7, which is 9834.
          if ((ccData1 == 0x11) && ((ccData2 & 0x70) == 0x30)) {
            // Check for special character;
            captionStringBuilder.append((char) SPECIAL_CHARACTER_SET[(byte) (ccData2 & 0x0F)]);
          } else if (ccData1 < 0x20) {
            // Check for control code;
            if (captionStringBuilder.length() > 0) {
              // Finish current text segment;
              newClosedCaptions.add(new ClosedCaption(1, captionStringBuilder.toString()));
              captionStringBuilder.setLength(0);
            }
            char[] charCode = new char[2];
            charCode[0] = (char) ccData1;
            charCode[1] = (char) ccData2;
            // Control codes are emitted as a two-char string holding the raw bytes.
            newClosedCaptions.add(new ClosedCaption(0, new String(charCode)));
          } else {
            // ASCII text;
            captionStringBuilder.append((char) ccData1);
            // A zero second byte is padding and is not appended.
            if (ccData2 != 0x00) {
              captionStringBuilder.append((char) ccData2);
            }
          }
        } else {
          // Unhandled cc type.
          ccData.skipBits(16);// u(16)
        }
      }

      // Text still pending when the packets run out is emitted as a final caption.
      if (captionStringBuilder.length() != 0) {
        newClosedCaptions.add(new ClosedCaption(1, captionStringBuilder.toString()));
      }

      // The list is read-only. Null is returned only when size is not positive.
      closedCaptions = Collections.unmodifiableList(newClosedCaptions);
    }
    return closedCaptions;
  }

  @Override
  public boolean canParse(String mimeType) {
    return mimeType.equals("application/eia-608");
  }

  @Override
  public Object parse(byte[] bytes, int length) {
    return parseClosedCaptions(bytes, length);
  }
}
