/*
 * Exercises the SPS packet rules and scan-record parsing with no device. Data is cut into packets
 * by CalampSerialProtocol, read back with CalampSerialPacket, and fed through processInput in
 * whole or split pieces to check reassembly and the missed-packet count. Scan records are built by
 * hand from advertising structures and parsed with Utilities.parseUUIDs.
 */
package com.telmera.workplan.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SPS packets and scan records. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRulesTest {

	@Test
	public void packetsCarryHeaderSequenceAndSeventeenByteSlices() {
		// Byte i holds i, so any slice shows which part of the data it carries.
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		byte[][] packets = new CalampSerialProtocol().buildPackets(data);

		// 40 bytes cut into 17, 17 and 6 give packets of 20, 20 and 9, that is 3 header bytes
		// each.
		assertEquals(3, packets.length);
		assertArrayEquals(new int[] { 20, 20, 9 }, Arrays.stream(packets).mapToInt(p -> p.length).toArray());
		// The third header byte is the payload length: 17 here, 6 in the last packet.
		assertArrayEquals(new byte[] { 0x16, 0x48, 17 }, Arrays.copyOf(packets[0], 3));
		assertArrayEquals(new byte[] { 0x16, 0x58, 6 }, Arrays.copyOf(packets[2], 3));
		// Stripping the header of the middle packet gives data bytes 17 to 33.
		assertArrayEquals(Arrays.copyOfRange(data, 17, 34), CalampSerialPacket.stripHeaders(packets[1]));
	}

	@Test
	public void sequenceNumbersWrapAfterSeven() {
		// Nine full payloads of 17 bytes give nine packets.
		byte[][] packets = new CalampSerialProtocol().buildPackets(new byte[9 * 17]);
		int[] sequences = Arrays.stream(packets).mapToInt(CalampSerialPacket::getSequenceNumber).toArray();
		// Numbers start at 1 and go modulo 8, so the eighth packet is 0.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 0, 1 }, sequences);
	}

	private static byte[] packet(int sequence, String text) throws Exception {
		return CalampSerialPacket.buildDataPacket(text.getBytes(), sequence);
	}

	@Test
	public void incomingPacketsAreReassembledAcrossNotifications() throws Exception {
		CalampSerialProtocol protocol = new CalampSerialProtocol();
		byte[] first = packet(1, "hello");
		// Header plus one payload byte is incomplete, so nothing is returned yet.
		assertNull(protocol.processInput(Arrays.copyOf(first, 4)));
		assertArrayEquals("hello".getBytes(), protocol.processInput(Arrays.copyOfRange(first, 4, first.length)));

		// Noise before a start byte is skipped, and two packets in one notification join up.
		byte[] two = ByteArrayUtils.concatByteArrays(new byte[] { 1, 2 },
			ByteArrayUtils.concatByteArrays(packet(2, "ab"), packet(3, "cd")));
		// The two noise bytes come before the first start byte and are skipped; the two payloads
		// join into one result.
		assertArrayEquals("abcd".getBytes(), protocol.processInput(two));
		// Sequences 1, 2 and 3 follow each other, so no gap is counted.
		assertEquals(0, protocol.packetsMissed);
	}

	@Test
	public void missedPacketsAreCountedAcrossTheWrap() throws Exception {
		CalampSerialProtocol protocol = new CalampSerialProtocol();
		protocol.processInput(packet(1, "a"));
		protocol.processInput(packet(4, "b"));
		// 1 then 4 skips 2 and 3.
		assertEquals(2, protocol.packetsMissed);
		protocol.processInput(packet(6, "c"));
		protocol.processInput(packet(1, "d"));
		// 4 to 6 skips 5; 6 to 1 wraps through 7 and 0, giving 2 + 1 + 2 = 5.
		assertEquals(2 + 1 + 2, protocol.packetsMissed);
	}

	/**
	 * Advertising data carries 128-bit UUIDs least significant byte first, so the big-endian UUID
	 * bytes are reversed.
	 */
	private static byte[] reversed(UUID uuid) {
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
			.putLong(uuid.getLeastSignificantBits()).array();
		byte[] little = new byte[16];
		for (int i = 0; i < 16; i++) {
			little[i] = bytes[15 - i];
		}
		return little;
	}

	@Test
	public void scanRecordsGiveTheirSixteenAndHundredTwentyEightBitServices() {
		UUID custom = BluetoothLowEnergyConstants.CALAMP_SPS_UUID;
		// Each structure is a length byte, counting the type byte and the data, then a standard
		// advertising type and its data.
		byte[] flags = { 2, 0x01, 0x06 };
		// Two 16-bit UUIDs, little-endian: 0x180D and 0x180F.
		byte[] sixteen = { 5, 0x03, 0x0D, 0x18, 0x0F, 0x18 };
		byte[] name = { 3, 0x09, 'h', 'i' };
		// 17 = one type byte plus a 16-byte UUID.
		byte[] longList = ByteArrayUtils.concatByteArrays(new byte[] { 17, 0x07 }, reversed(custom));
		// The trailing four zero bytes add no UUIDs.
		byte[] record = ByteArrayUtils.concatByteArrays(ByteArrayUtils.concatByteArrays(flags, sixteen),
			ByteArrayUtils.concatByteArrays(name, ByteArrayUtils.concatByteArrays(longList, new byte[4])));

		// 16-bit ids are widened into the base Bluetooth UUID; flags and name structures give
		// nothing.
		assertEquals(Arrays.asList(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
			UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), custom), Utilities.parseUUIDs(record));

		// A structure that claims more bytes than the record has ends the parse with what was found.
		byte[] truncated = ByteArrayUtils.concatByteArrays(sixteen, Arrays.copyOf(longList, 10));
		// The long list claims 17 bytes but only 8 follow its header, so only the two earlier
		// UUIDs come back.
		assertEquals(2, Utilities.parseUUIDs(truncated).size());
	}
}
