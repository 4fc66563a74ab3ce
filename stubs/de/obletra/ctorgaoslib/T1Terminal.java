// Stand-in for the card terminal (a device that isn't here): the terminal's side of T=1 over a stream pair,
// on its own thread. It answers each command with the command's own bytes followed by 90 00.
package de.obletra.ctorgaoslib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class T1Terminal extends Thread {

    private static final int IFS = 32;

    private final InputStream mInStream;
    private final OutputStream mOutStream;
    private int mReceiveSeq;        // N(S) expected in the host's next I-block
    private int mSendSeq;           // N(S) of the terminal's next I-block
    private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    private byte[] mAnswer = new byte[0];
    private int mAnswerOffset;
    private byte[] mLastBlock = new byte[0];

    public T1Terminal(InputStream inStream, OutputStream outStream) {
        mInStream = inStream;
        mOutStream = outStream;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] head = readFully(3);
                int nad = head[0] & 0xFF;
                int pcb = head[1] & 0xFF;
                int len = head[2] & 0xFF;
                int answerNad = ((nad & 0x0F) << 4) | (nad >> 4); // swap DAD and SAD
                if (len > 254) {
                    mInStream.skip(mInStream.available());
                    send(answerNad, 0x80 | (mReceiveSeq << 4) | 0x02, new byte[0]);
                    continue;
                }
                byte[] rest = readFully(len + 1);
                byte[] inf = new byte[len];
                System.arraycopy(rest, 0, inf, 0, len);
                byte edc = (byte) (head[0] ^ head[1] ^ head[2]);
                for (byte b : inf)
                    edc ^= b;
                if (edc != rest[len])
                    send(answerNad, 0x80 | (mReceiveSeq << 4) | 0x01, new byte[0]);
                else if ((pcb & 0x80) == 0)
                    receiveIBlock(answerNad, pcb, inf);
                else if ((pcb & 0xC0) == 0x80) {
                    if (mAnswerOffset < mAnswer.length && ((pcb >> 4) & 1) == mSendSeq)
                        sendAnswerBlock(answerNad);
                    else
                        write(mLastBlock); // asked again
                } else if (pcb == 0xC0 || (pcb == 0xC1 && nad == 0xFF && len == 0)) {
                    // RESYNCH request, or the init block
                    mReceiveSeq = 0;
                    mSendSeq = 0;
                    mCommand.reset();
                    mAnswer = new byte[0];
                    mAnswerOffset = 0;
                    send(answerNad, 0xE0, new byte[0]);
                } else if (pcb == 0xC1 || pcb == 0xC2 || pcb == 0xC3) {
                    // IFS, ABORT and WTX requests
                    if (pcb == 0xC2)
                        mAnswerOffset = mAnswer.length;
                    // An S(IFS request) is only mirrored back here: answer blocks stay capped at
                    // the fixed 32 bytes, whereas under ISO 7816-3 the side that accepts an S(IFS
                    // request) afterwards keeps its blocks within the size it announced.
                    send(answerNad, pcb | 0x20, inf);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private void receiveIBlock(int answerNad, int pcb, byte[] inf) throws IOException {
        if (((pcb >> 6) & 1) != mReceiveSeq) {
            send(answerNad, 0x80 | (mReceiveSeq << 4) | 0x02, new byte[0]);
            return;
        }
        mReceiveSeq ^= 1;
        mCommand.write(inf);
        if ((pcb & 0x20) != 0) {
            send(answerNad, 0x80 | (mReceiveSeq << 4), new byte[0]); // acknowledge the chained block
            return;
        }
        mCommand.write(new byte[] {(byte) 0x90, 0x00});
        mAnswer = mCommand.toByteArray();
        mAnswerOffset = 0;
        mCommand.reset();
        sendAnswerBlock(answerNad);
    }

    private void sendAnswerBlock(int answerNad) throws IOException {
        int len = Math.min(IFS, mAnswer.length - mAnswerOffset);
        boolean more = mAnswerOffset + len < mAnswer.length;
        byte[] inf = new byte[len];
        System.arraycopy(mAnswer, mAnswerOffset, inf, 0, len);
        mAnswerOffset += len;
        send(answerNad, (mSendSeq << 6) | (more ? 0x20 : 0), inf);
        mSendSeq ^= 1;
    }

    private void send(int nad, int pcb, byte[] inf) throws IOException {
        byte[] block = new byte[inf.length + 4];
        block[0] = (byte) nad;
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        for (int i = 0; i < block.length - 1; i++)
            block[block.length - 1] ^= block[i];
        mLastBlock = block;
        write(block);
    }

    private void write(byte[] block) throws IOException {
        mOutStream.write(block);
        mOutStream.flush();
    }

    private byte[] readFully(int len) throws IOException {
        byte[] buffer = new byte[len];
        for (int off = 0; off < len; ) {
            int n = mInStream.read(buffer, off, len - off);
            if (n < 0)
                throw new IOException("end of stream");
            off += n;
        }
        return buffer;
    }
}
