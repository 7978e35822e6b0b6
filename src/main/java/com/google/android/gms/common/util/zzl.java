package com.google.android.gms.common.util;

public final class zzl {
    // Formats the bytes as a hex dump, 16 bytes per line, each line prefixed with its position.
    public static String zza(byte[] bytes, int offset, int count, boolean padding) {
        if (bytes != null) {
            // Null, empty, non-positive count or a slice past the end returns null; the dump starts
            // at offset and labels each line with its index in bytes.
            if (bytes.length != 0 && count > 0 && offset + count <= bytes.length) {
                // Capacity estimate: 57 chars per 16-byte line, e.g. count 20 gives 2 lines, 114.
                int length = (((count + 16) - 1) / 16) * 57;
                StringBuilder stringBuilder = new StringBuilder(length);
                int remaining = count;
                int column = 0;
                int index = offset;
                while (remaining > 0) {
                    if (column == 0) {
                        // Offsets use four hex digits below 65536 bytes, otherwise eight.
                        if (count < 65536) {
                            stringBuilder.append(String.format("%04X:", index));
                        } else {
                            stringBuilder.append(String.format("%08X:", index));
                        }
                    } else if (column == 8) {
                        stringBuilder.append(" -");
                    }
                    stringBuilder.append(String.format(" %02X", bytes[index] & 255));
                    column++;
                    index++;
                    remaining--;
                    if (column == 16 || remaining == 0) {
                        stringBuilder.append('\n');
                        column = 0;
                    }
                }
                return stringBuilder.toString();
            }
        }
        return null;
    }
}
