/*
 * Drives the library the way an application would: a Robolectric Bluetooth socket is connected,
 * its shadow's stream pair becomes the two ends of a T1Terminal thread, and one CTorgaos on that
 * socket runs init, a RESET CT, a 40-byte UPDATE BINARY to slot 1 and close, printing each return
 * code and response.
 */
package de.obletra.ctorgaoslib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

/**
 *  The app's part: a Bluetooth socket to the terminal, then init, two commands and close.
 *  Run with: mvn -B test -Dtest=CTorgaosExample
 */
@RunWith(RobolectricTestRunner.class)
public class CTorgaosExample {

    @Test
    public void run() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        ShadowBluetoothSocket farEnd = Shadows.shadowOf(socket);
        new T1Terminal(farEnd.getOutputStreamSink(), farEnd.getInputStreamFeeder()).start();

        CTorgaos ct = new CTorgaos(socket);
        System.out.println("CTDEORGT1_init: " + ct.CTDEORGT1_init());

        // RESET CT to the terminal
        exchange(ct, ct.DSA_CARDTERMINAL, new byte[] {0x20, 0x11, 0x00, 0x00, 0x00});
        // UPDATE BINARY with 40 bytes to slot 1: longer than one block
        byte[] update = new byte[45];
        // Byte 1 is the UPDATE BINARY instruction and byte 4 the length of 40, so indexes 5 to 44
        // carry the data; the other header bytes stay zero.
        update[1] = (byte) 0xD6;
        update[4] = 40;
        for (int i = 5; i < update.length; i++)
            update[i] = (byte) i;
        exchange(ct, ct.DSA_ICC1, update);

        System.out.println("CTDEORGT1_close: " + ct.CTDEORGT1_close());
    }

    private static void exchange(CTorgaos ct, int dad, byte[] command) {
        // DAD and SAD go in as one-element arrays because the call writes the answer's addresses
        // back into them, and lenResponse carries the buffer size in and the response length out.
        int[] iDAD = {dad};
        int[] iSAD = {ct.SDA_HOST};
        int[] lenResponse = {258};
        byte[] response = new byte[258];
        int result = ct.CTDEORGT1_data(iDAD, iSAD, command.length, command, lenResponse, response);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; result == ct.ERR_SUCCESS && i < lenResponse[0]; i++)
            hex.append(String.format("%02X ", response[i]));
        System.out.println("CTDEORGT1_data: " + result + ", length " + lenResponse[0] + ": " + hex
                + "(DAD " + iDAD[0] + ", SAD " + iSAD[0] + ")");
    }
}
