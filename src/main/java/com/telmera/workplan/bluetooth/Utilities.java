package com.telmera.workplan.bluetooth;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.appcelerator.kroll.common.Log;

/**
 * This class will provide useful utilities to the caller.
 *
 */
public class Utilities
{
    /** Debug values */
    private static final String TAG = "Utilities";

    /**
     * Return an array of ParcelUuid classes from the String array list given.  Please note that the strings given need
     * to represent a valid UUID string.  If the parsing fails the exception will be thrown.
     * @param uuidStrings The array strings to convert
     * @return An array of ParcelUuid classes.  This is null if no strings were given.
     */
    public static ParcelUuid[] getParcelUuidsFromStrings(String[] uuidStrings)
    {
        // A null array throws NullPointerException. An empty array returns null rather than an
        // empty array.
        ParcelUuid[] returnValue = null;

        if (uuidStrings.length != 0) {
            returnValue = new ParcelUuid[uuidStrings.length];

            int count = 0;
            for (String uuidString : uuidStrings) {
                // A malformed string throws IllegalArgumentException, and no partial result is
                // returned.
                ParcelUuid parcelUuid = ParcelUuid.fromString(uuidString);
                returnValue[count] = parcelUuid;
                count++;
            }
        }
        return returnValue;
    }
    /**
     * Return a list of java.util.UUID objects from the String array given.  Please note that the strings given need
     * to represent a valid UUID string.  If UUID.fromString fails the exception will be thrown.
     * @param uuidStrings The array strings to convert
     * @return A list of java.util.UUID objects.  This may be empty if no strings were given.
     */
    public static List<UUID> getJavaUuidsFromStrings(String[] uuidStrings)
    {
        // Unlike getParcelUuidsFromStrings, empty input gives an empty list, not null.
        List<UUID> returnValue = new ArrayList<UUID>();

        for (String uuidString : uuidStrings) {
            UUID uuid = UUID.fromString(uuidString);
            returnValue.add(uuid);
        }
        return returnValue;
    }


    /**
     * Decode the service UUIDs from a byte array that comes with the scanRecord of BluetoothDevice.
     * @param data The byte array provided by the scanRecord byte array.
     * @return A list of 128bit UUIDs from the byte array.
     */
    public static List<UUID> parseUUIDs(byte[] data)
    {
        List<UUID> output = new ArrayList<UUID>();

        int offset = 0;
        // Each structure is [length][type][payload], where length counts the type byte plus the
        // payload. Parsing stops when fewer than 3 bytes remain, or at a zero length, which marks
        // trailing padding.
        while (offset < (data.length - 2)) {
            int len = data[offset++] & 0xFF;
            if (len == 0)
                break;

            // The structure covers the type byte and its payload.
            int end = offset + len;
            // A length running past the array ends parsing. UUIDs found so far are still returned.
            if (end > data.length) {
                Log.e(TAG, "Scan record structure length " + len + " exceeds the record size");
                break;
            }

            int type = data[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 1 && offset + 2 <= end) {
                        // 16-bit UUIDs are little-endian. Bytes 0x0D 0x18 give 0x180D, which
                        // expands into the base UUID as 0000180d-0000-1000-8000-00805f9b34fb.
                        int uuid16 = data[offset++] & 0xFF;
                        uuid16 += ((data[offset++] & 0xFF) << 8);
                        len -= 2;
                        UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
                        output.add(uuid);
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // 1 Service UUID (128bit) will be 16 bytes. Loop through the data given
                    while (len >= 16 && offset + 16 <= end) {
                        try {
                            // The offset++ here plus the += 15 in finally moves exactly 16
                            // bytes per UUID, even when the read throws.
                            ByteBuffer buffer = ByteBuffer.wrap(data, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            output.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Log.e(TAG, e.toString());
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    offset += (len - 1);
                    break;
            }
            // Jumping to end realigns to the next structure, whatever each case consumed.
            offset = end;
        }
        return output;
    }
}
