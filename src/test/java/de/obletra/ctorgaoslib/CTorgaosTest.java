/*
 * Tests CTorgaos over a Robolectric Bluetooth socket whose shadow exposes both ends of the link. A
 * test either starts a T1Terminal thread as the far end or runs a scripted peer that records each
 * block the library writes and replies with prepared T=1 blocks. Each test gets a fresh connected
 * socket and CTorgaos from connect, and data succeeds only after CTDEORGT1_init. The assertions
 * pin down return codes, the swapped DAD and SAD, the reported response length and the S- and
 * R-blocks the library sends.
 */
package de.obletra.ctorgaoslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CTorgaosTest {

    /**
     * What the peer answers to the one block CTDEORGT1_init sends, so every script starts with it;
     * block gives FF E0 00 1F, since FF XOR E0 XOR 00 is 1F.
     */
    private static final byte[] RESYNCH_RESPONSE = block(0xFF, 0xE0);

    private BluetoothSocket socket;
    private CTorgaos ct;

    @Before
    public void connect() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        ct = new CTorgaos(socket);
    }

    private void startTerminal() {
        // The output sink yields what the library writes and the input feeder supplies what it
        // reads, so the terminal listens on the one and answers on the other.
        ShadowBluetoothSocket farEnd = Shadows.shadowOf(socket);
        new T1Terminal(farEnd.getOutputStreamSink(), farEnd.getInputStreamFeeder()).start();
    }

    /** A peer that answers each block the library sends with the next block of the script, then no more; returns what it was sent. */
    private List<byte[]> script(byte[]... answers) {
        ShadowBluetoothSocket farEnd = Shadows.shadowOf(socket);
        List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());
        Thread peer = new Thread(() -> {
            try {
                InputStream in = farEnd.getOutputStreamSink();
                for (byte[] answer : answers) {
                    byte[] buffer = new byte[258];
                    sent.add(Arrays.copyOf(buffer, in.read(buffer)));
                    farEnd.getInputStreamFeeder().write(answer);
                }
                // Once the script runs out the peer keeps draining the link without answering,
                // which is how terminalWithoutAnswerFails gets its missing answers.
                while (in.read(new byte[258]) > 0) {
                    // it still reads, so that the link stays up
                }
            } catch (IOException e) {
                // the link is gone
            }
        });
        peer.setDaemon(true);
        peer.start();
        return sent;
    }

    /**
     * Lays out a T=1 block as NAD, PCB, LEN, the INF bytes and a final EDC that is the XOR of
     * every byte before it; the last slot starts at zero, so the loop can XOR into it.
     */
    private static byte[] block(int nad, int pcb, int... inf) {
        byte[] block = new byte[inf.length + 4];
        block[0] = (byte) nad;
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        for (int i = 0; i < inf.length; i++)
            block[3 + i] = (byte) inf[i];
        for (int i = 0; i < block.length - 1; i++)
            block[block.length - 1] ^= block[i];
        return block;
    }

    private int data(int dad, byte[] command, int[] lenResponse, byte[] response, int[] sad) {
        return ct.CTDEORGT1_data(new int[] {dad}, sad, command.length, command, lenResponse, response);
    }

    /**
     * Unlike data, this asserts success, returns the response cut to lenResponse[0] and copies the
     * addresses the call wrote back into dadSad as {DAD, SAD}.
     */
    private byte[] exchange(int dad, byte[] command, int[] dadSad) {
        int[] iDAD = {dad};
        int[] iSAD = {ct.SDA_HOST};
        int[] lenResponse = {258};
        byte[] response = new byte[258];
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_data(iDAD, iSAD, command.length, command, lenResponse, response));
        dadSad[0] = iDAD[0];
        dadSad[1] = iSAD[0];
        return Arrays.copyOf(response, lenResponse[0]);
    }

    private static byte[] withStatus(byte[] command) {
        // Arrays.copyOf fills the two new bytes with zero, so only 0x90 needs setting to get the
        // status 90 00 the terminal appends.
        byte[] answer = Arrays.copyOf(command, command.length + 2);
        answer[command.length] = (byte) 0x90;
        return answer;
    }

    @Test
    public void initOverBluetoothOpensTheTerminal() {
        startTerminal();
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
    }

    @Test
    public void initOverUsbKeepsTheDeviceCheck() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // A bare Robolectric UsbDevice makes init report ERR_INVALID, while a null device or a
        // null connection gives ERR_TRANS.
        CTorgaos usb = new CTorgaos(usbManager.openDevice(device), device);
        assertEquals(usb.ERR_INVALID, usb.CTDEORGT1_init());
        assertEquals(usb.ERR_TRANS, new CTorgaos(null, device).CTDEORGT1_init());
        assertEquals(usb.ERR_TRANS, new CTorgaos(usbManager.openDevice(device), null).CTDEORGT1_init());
    }

    @Test
    public void dataExchangesShortAndChainedCommands() {
        startTerminal();
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
        int[] dadSad = new int[2];

        byte[] resetCT = {0x20, 0x11, 0x00, 0x00, 0x00};
        assertArrayEquals(withStatus(resetCT), exchange(ct.DSA_CARDTERMINAL, resetCT, dadSad));
        // The addresses come back swapped: DAD now names the host and SAD the unit that answered.
        assertArrayEquals(new int[] {ct.SDA_HOST, ct.DSA_CARDTERMINAL}, dadSad);

        byte[] longCommand = new byte[70]; // three blocks each way
        for (int i = 0; i < longCommand.length; i++)
            longCommand[i] = (byte) i;
        // The terminal sends at most 32 bytes per block, so the 72-byte answer arrives as 32, 32
        // and 8.
        assertArrayEquals(withStatus(longCommand), exchange(ct.DSA_ICC1, longCommand, dadSad));
        assertArrayEquals(new int[] {ct.SDA_HOST, ct.DSA_ICC1}, dadSad);
    }

    @Test
    public void closeEndsTheSession() {
        startTerminal();
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_close());
        // After close the session needs a new init: both data and a second close report ERR_HOST.
        assertEquals(ct.ERR_HOST, data(ct.DSA_CARDTERMINAL, new byte[5], new int[] {258}, new byte[258], new int[] {ct.SDA_HOST}));
        assertEquals(ct.ERR_HOST, ct.CTDEORGT1_close());
    }

    @Test
    public void dataChecksItsParameters() {
        byte[] command = {0x20, 0x11, 0x00, 0x00, 0x00};
        int[] host = {ct.SDA_HOST};
        byte[] response = new byte[258];
        assertEquals(ct.ERR_HOST, data(ct.DSA_CARDTERMINAL, command, new int[] {258}, response, host));

        // A null or empty DAD array, a 3-byte command, a SAD other than the host and a DAD past
        // DSA_ICC14 each give ERR_INVALID.
        assertEquals(ct.ERR_INVALID, ct.CTDEORGT1_data(null, host, 5, command, new int[] {258}, response));
        assertEquals(ct.ERR_INVALID, ct.CTDEORGT1_data(new int[0], host, 5, command, new int[] {258}, response));
        assertEquals(ct.ERR_INVALID, data(ct.DSA_CARDTERMINAL, new byte[3], new int[] {258}, response, host));
        assertEquals(ct.ERR_INVALID, data(ct.DSA_CARDTERMINAL, command, new int[] {258}, response, new int[] {ct.DSA_ICC1}));
        assertEquals(ct.ERR_INVALID, data(ct.DSA_ICC14 + 1, command, new int[] {258}, response, host));

        startTerminal();
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
        int[] lenResponse = {4};
        // A capacity of 4 is too small for the 7-byte answer (5 command bytes plus 90 00): the
        // call gives ERR_MEMORY and writes the needed 7 into lenResponse[0].
        assertEquals(ct.ERR_MEMORY, data(ct.DSA_CARDTERMINAL, command, lenResponse, response, host));
        assertEquals(command.length + 2, lenResponse[0]);
    }

    @Test
    public void terminalRequestsForWaitingTimeAndBlockSizeAreAnswered() {
        List<byte[]> sent = script(RESYNCH_RESPONSE,
                block(0x20, 0xC3, 0x02),        // S(WTX request)
                block(0x20, 0xC1, 0x10),        // S(IFS request): 16 bytes
                block(0x20, 0x00, 0x90, 0x00),  // the answer
                block(0x20, 0x80),              // R-block for the first chained block
                block(0x20, 0x40, 0x90, 0x00)); // the answer
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
        int[] dadSad = new int[2];
        exchange(ct.DSA_ICC1, new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x00}, dadSad);
        // sent holds, in order, the init block, the READ BINARY I-block, then the host's WTX and
        // IFS responses; each repeats the request's INF, adds 0x20 to the PCB (C3 to E3, C1 to E1)
        // and uses NAD 02 in place of 20.
        assertArrayEquals(block(0x02, 0xE3, 0x02), sent.get(2));
        assertArrayEquals(block(0x02, 0xE1, 0x10), sent.get(3));

        exchange(ct.DSA_ICC1, new byte[20], dadSad);
        // With IFS 16 the 20-byte command goes as 16 bytes then 4; the first block's PCB 0x60 is
        // N(S) 1, since the READ BINARY block used 0, plus the more-data bit 0x20.
        assertEquals(0x60, sent.get(4)[1]); // N(S) 1, more to come
        assertEquals(16, sent.get(4)[2]);
        assertEquals(4, sent.get(5)[2]);
    }

    @Test
    public void answerWithWrongEdcIsAskedForAgain() {
        byte[] answer = block(0x20, 0x00, 0x90, 0x00);
        byte[] corrupted = answer.clone();
        // XOR with 0x55 changes the last byte, so the EDC no longer matches the rest.
        corrupted[corrupted.length - 1] ^= 0x55;
        List<byte[]> sent = script(RESYNCH_RESPONSE, corrupted, answer);
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, exchange(ct.DSA_ICC1, new byte[5], new int[2]));
        assertArrayEquals(block(0x02, 0x81), sent.get(2)); // R-block, N(R) 0, EDC error
    }

    @Test
    public void terminalWithoutAnswerFails() {
        script(RESYNCH_RESPONSE, block(0x20, 0x00, 0x90, 0x00), block(0x20, 0x60, 0x90)); // then no more answers
        assertEquals(ct.ERR_SUCCESS, ct.CTDEORGT1_init());
        exchange(ct.DSA_ICC1, new byte[5], new int[2]);
        // no answer to the R-block for the first chained block, sent twice
        assertEquals(ct.ERR_TRANS, data(ct.DSA_ICC1, new byte[5], new int[] {258}, new byte[258], new int[] {ct.SDA_HOST}));
        // no answer three times in a row
        assertEquals(ct.ERR_TRANS, data(ct.DSA_ICC1, new byte[5], new int[] {258}, new byte[258], new int[] {ct.SDA_HOST}));
        // With the peer silent, init fails as well.
        assertEquals(ct.ERR_TRANS, ct.CTDEORGT1_init());
    }
}
