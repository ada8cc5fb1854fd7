package com.telmera.workplan.bluetooth;

import java.util.Arrays;

//This class represents the functionality needed for Calamp Serial Protocol packet construction and reading
public class CalampSerialProtocol {
    public static final int MAX_SEQUENCE_NUMBER = 7;
    private static final int INPUT_BUFFER_SIZE = 2000;
    private int rxSequenceNumber = 0;
    private int txSequenceNumber = 0;

    public long packetsMissed = 0;

    //buffer to store bytes coming from the device
    private final byte[] inputBuffer = new byte[INPUT_BUFFER_SIZE];
    private int inputBufferPosition = 0;

    /**
     * Pre-increments, so the first outgoing packet of a connection carries 1, then 2 up to 7, then
     * wraps to 0.
     */
    private int getSequenceNumber() {
        //increase the sequence number each time this is called and rotate it if it goes over seven
        rxSequenceNumber = (rxSequenceNumber + 1) % (MAX_SEQUENCE_NUMBER + 1);
        return rxSequenceNumber;
    }

    private byte[] buildDataPacket(byte[] completeStringData, int startIndex, int length) {
        int endIndex = startIndex + length;

        try {
            return CalampSerialPacket.buildDataPacket(
                    Arrays.copyOfRange(completeStringData, startIndex, endIndex),
                    getSequenceNumber()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // null means the slice was too long, which buildPackets never produces.
        return null;
    }

    //wraps a string into wrapped serial buffers
    public byte[][] buildPackets(String inputBuffer) {
        return buildPackets(inputBuffer.getBytes());
    }

    public byte[][] buildPackets(byte[] inputBuffer) {

        //find out how many packets we need
        int numberOfPackets = (int) Math.ceil(inputBuffer.length / (double)CalampSerialPacket.MAX_PACKET_DATA_LENGTH);

        //create an array to hold the data for each packet
        byte[][] packetDatas = new byte[numberOfPackets][];

        //build the packet and add it to the result array
        for (int i = 0; i < numberOfPackets; i++) {
            int remainingLength = inputBuffer.length - i * CalampSerialPacket.MAX_PACKET_DATA_LENGTH;
            int sendLength = Math.min(CalampSerialPacket.MAX_PACKET_DATA_LENGTH, remainingLength);

            packetDatas[i] = this.buildDataPacket(inputBuffer, i * CalampSerialPacket.MAX_PACKET_DATA_LENGTH, sendLength);
        }

        return packetDatas;
    }

    //unwraps a string from wrapped serial buffers
    public byte[] processInput(byte[] input) {
        insertInputToBuffer(input);
        byte[] packet = findPacket();

        byte[] output = null;
        while (packet != null) {
            if (output == null) {
                output = new byte[0];
            }
            output = ByteArrayUtils.concatByteArrays(output, CalampSerialPacket.stripHeaders(packet));
            packet = findPacket();
        }

        return output;
    }

    private void insertInputToBuffer(byte[] input) {
        // If new input would overflow the 2000 byte buffer, everything buffered so far is thrown
        // away, including any partial packet.
        if (input.length + inputBufferPosition > INPUT_BUFFER_SIZE) {
            inputBufferPosition = 0;
            Arrays.fill(inputBuffer, (byte) 0x00);
        }

        // Input longer than 2000 bytes on its own throws here.
        System.arraycopy(input, 0, inputBuffer, inputBufferPosition, input.length);
        inputBufferPosition += input.length;
    }

    private byte[] findPacket() {
        do {
            //first look for a byte that should be the beginning of a packet
            int handlePosition = -1;
            for (int i = 0; i < inputBufferPosition; i++) {
                if (inputBuffer[i] == CalampSerialPacket.START_OF_PACKET_VALUE) {
                    handlePosition = i;
                    break;
                }
            }

            //if we didn't find anything, clear it and exit
            if (handlePosition == -1) {
                inputBufferPosition = 0;
                Arrays.fill(inputBuffer, (byte) 0x00);
                return null;
            }

            //if we found it, remove all the bytes that come before it
            if (handlePosition != 0) {
                System.arraycopy(inputBuffer, handlePosition, inputBuffer, 0, INPUT_BUFFER_SIZE - handlePosition);
                inputBufferPosition -= handlePosition;
                inputBufferPosition = Math.max(0, inputBufferPosition);
                Arrays.fill(inputBuffer, inputBufferPosition, INPUT_BUFFER_SIZE, (byte) 0x00);
            }

            //if there aren't the required two bytes, exit for now
            if (inputBufferPosition < 2) {
                return null;
            }

            //if the length specified is acceptable and we have the whole packet then return it
            int packetLength = CalampSerialPacket.getLengthOfPacketData(inputBuffer);
            if (packetLength < 0 || packetLength > CalampSerialPacket.MAX_PACKET_DATA_LENGTH) {
                // Wiping the start byte makes the next pass search for the following start byte.
                inputBuffer[0] = 0x00;
            } else {
                packetLength = packetLength + CalampSerialPacket.HEADER_LENGTH;
                if (inputBufferPosition >= packetLength) {

                    byte[] packet = Arrays.copyOfRange(inputBuffer, 0, packetLength);
                    // Removes the packet from the front so the next search starts at the remaining
                    // bytes.
                    System.arraycopy(inputBuffer, packetLength, inputBuffer, 0, INPUT_BUFFER_SIZE - packetLength);
                    inputBufferPosition -= packetLength;
                    inputBufferPosition = Math.max(0, inputBufferPosition);
                    Arrays.fill(inputBuffer, inputBufferPosition, INPUT_BUFFER_SIZE, (byte) 0x00);
                    checkIfWeMissedAnyPackets(packet);
                    return packet;
                } else {
                    //we don't have the whole packet yet, but we haven't found something invalid yet
                    //so exit for now and wait for more data to come
                    return null;
                }
            }
        } while (inputBufferPosition != 0);
        return null;
    }

    private void checkIfWeMissedAnyPackets(byte[] packet) {
        int sequenceNumber = CalampSerialPacket.getSequenceNumber(packet);
        // Expects the previous received sequence plus one, modulo 8.
        int desiredSequenceNumber = (txSequenceNumber + 1) % (MAX_SEQUENCE_NUMBER + 1);

        if (sequenceNumber != desiredSequenceNumber) {
            if (sequenceNumber < desiredSequenceNumber) {
                // Counts across the wrap. Example: after 6 the expected value is 7; receiving 1
                // gives 1 + 8 - 7 = 2 missed packets.
                sequenceNumber = sequenceNumber + (MAX_SEQUENCE_NUMBER + 1);
            }
            packetsMissed += sequenceNumber - desiredSequenceNumber;
        }

        // Resynchronises on whatever arrived, so one gap is counted only once.
        txSequenceNumber = sequenceNumber;
    }
}
