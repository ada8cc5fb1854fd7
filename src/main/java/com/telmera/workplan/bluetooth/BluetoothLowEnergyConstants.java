package com.telmera.workplan.bluetooth;

import java.util.UUID;

public class BluetoothLowEnergyConstants {
    /** The standard client characteristic configuration descriptor, which turns notifications on. */
    public static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The serial port service (SPS) and its four characteristics. These values must match the
    // device's firmware.
    public static final UUID CALAMP_SPS_UUID = UUID.fromString("8a3ffce7-0f19-40c3-93fa-42979930d4e1");
    public static final UUID SPS_DATA_RX_UUID = UUID.fromString("0c12c0f5-e4c3-4411-8c2f-c328c1911cbe");
    public static final UUID SPS_DATA_TX_UUID = UUID.fromString("c1b9ceaf-f9fc-47d9-8281-a237a0faf2df");
    public static final UUID SPS_DATA_RX_CREDIT_UUID = UUID.fromString("241c15a7-6cff-4bbe-91af-9ea20cdf9808");
    public static final UUID SPS_DATA_TX_CREDIT_UUID = UUID.fromString("c16d81e7-81b4-4aea-9fbf-fdd69dead36b");
}
