package com.telmera.workplan.bluetooth;

import java.util.Arrays;

//The SPS Protocol reserves the first three bytes of each packet for header data so that leaves 17 bytes for string data.
public class CalampSerialPacket {
    public static final int MAX_PACKET_OVERALL_LENGTH = 20;
    public static final int MAX_PACKET_DATA_LENGTH = 17;
    public static final int HEADER_LENGTH = 3;
    public static final byte START_OF_PACKET_VALUE = 0x16;

    /***
     * Create a packet containing string data and serial protocol header details.
     */
    public static byte[] buildDataPacket(byte[] data, int sequenceNumber) throws Exception {
        // 17 bytes of data plus the 3 byte header gives the 20 byte maximum packet.
        if (data.length > MAX_PACKET_DATA_LENGTH) {
            throw new Exception();
        }

        byte[] packetRoot = new byte[HEADER_LENGTH + data.length];

        //The first value in the packet is always START_OF_PACKET_VALUE
        packetRoot[0] = START_OF_PACKET_VALUE;

        /*
        The second byte of the packet contains three pieces of information.
        We refer to this byte as the context byte.
        The first two bits are the packet ID.
        These are always set to 01 because we are currently only sending one type of packet.
        The third bit is the ACK Request bit.
        The value is always 0 because our implementation does not request an acknowledgement.
        The next three bits (mask 0x38) are the sequence number for the packet.
        Because of how we send the packets, the sequence number is always incremented with each packet
         */
        packetRoot[1] = (byte) 0x40; //the packet ID and ACK request bits; the sequence number gets set in the next line
        // The sequence number must be 0 to 7; larger values spill into the ID bits. Example:
        // sequence 5 gives 0x40 | 0x28 = 0x68.
        packetRoot[1] = (byte) (packetRoot[1] | (sequenceNumber << 3));

        //the third byte is the length byte. this byte stores the length of the data being sent
        packetRoot[2] = (byte) data.length;

        //copy our data to the end of the packet root
        System.arraycopy(data, 0, packetRoot, HEADER_LENGTH, data.length);

        return packetRoot;
    }

    public static void setSequenceNumber(byte[] data, int sequenceNumber) {
        //clear out the previous sequence number
        data[1] = (byte) (data[1] & 0xC7);
        //set the new sequence number
        data[1] = (byte) (data[1] | (sequenceNumber << 3));
    }

    public static int getSequenceNumber(byte[] data) {
        //mask all but the three sequence bits in the context byte, then shift them to the far right
        return (data[1] & 0x38) >> 3;
    }

    public static int getLengthOfPacketData(byte[] data) {
        // The length is a signed byte, so values above 127 come back negative; callers reject
        // those.
        return data[2];
    }

    public static byte[] stripHeaders(byte[] data) {
        return Arrays.copyOfRange(data, HEADER_LENGTH, data.length);
    }
}
