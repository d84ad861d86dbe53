/*
 * Keeps TLV objects in insertion order and writes them back to back as one hex string, each by its
 * own toString; tagList splits a run of BER tags into separate tag strings.
 */
package com.alnolix.lar.larlib;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of BER-TLV data objects.
 */
public class TLVDataList {
    private final List<TLVData> list = new ArrayList<>();

    public void addTLV(TLVData tlv) {
        list.add(tlv);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TLVData tlv : list) {
            sb.append(tlv);
        }
        return sb.toString();
    }

    /**
     * The tags (upper-case hex) of a concatenation of BER tags, e.g. 9F2682 gives [9F26, 82].
     */
    public static List<String> tagList(byte[] tags) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (tags != null && i < tags.length) {
            int start = i;
            // A first byte with its low five bits all set opens a multi-byte tag, which goes on
            // while bit 8 is set: 9F 26 ends after two bytes, while 9F 81 with nothing after
            // throws at start 0.
            if ((tags[i++] & 0x1F) == 0x1F) {
                do {
                    if (i >= tags.length) {
                        throw new IllegalArgumentException("truncated tag at " + start);
                    }
                } while ((tags[i++] & 0x80) != 0);
            }
            byte[] tag = new byte[i - start];
            System.arraycopy(tags, start, tag, 0, tag.length);
            out.add(BytesUtil.bytes2HexString(tag));
        }
        return out;
    }
}
