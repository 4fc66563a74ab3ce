/*
 * Runs the host side of a block-based T1 exchange with a card terminal reached over a Bluetooth
 * socket or a USB bulk interface. Callers use the public CTDEORGT1_init, CTDEORGT1_data and
 * CTDEORGT1_close methods; data and close return ERR_HOST until init has succeeded. T1_Block
 * parses and builds single frames of address byte, control byte, length, up to 254 information
 * bytes and an XOR checksum. HTSIT1CB holds the protocol state that lives across blocks and across
 * calls: sequence bits, chaining progress, the information field size and the assembled response.
 * htsi_ct_init and htsi_ct_data move raw bytes over the chosen transport and feed each reply to
 * T1Handler, which returns the next block to send or null when the exchange is over.
 */
package de.obletra.ctorgaoslib;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  T1 protocol API for card terminals connected via Bluetooth or USB
 */
public class CTorgaos {

    private static final String TAG = "CTorgaos";

    /**
     * Internal receive results, kept apart from the public ERR_ codes: -257 for an I/O failure and
     * -258 for an interrupted wait. The receive paths also use ERR_RECEIVEIOEXCEP+1, that is -256,
     * to mean that no block arrived in time.
     */
    private final  int ERR_RECEIVEIOEXCEP =  -257;
    private final  int ERR_RECEIVEINTERRUPTEXCEP =  -258;

    /**
     * Transport selectors stored in HTSIT1CB by the constructors; htsi_ct_init and htsi_ct_data
     * switch on them to choose between bulk transfers and socket streams.
     */
    private final int USED_DEVICE_BT = 1;
    private final int USED_DEVICE_USB_VC = 2;
    /**
     * Set only after the handshake in CTDEORGT1_init succeeds; CTDEORGT1_data and htsi_ct_close
     * answer ERR_HOST while it is false.
     */
    private boolean mInitCT = false;
    /**
     * The Bluetooth constructor sets both USB fields to null and the USB constructor sets the
     * socket to null, so a non-null mBTSocket is what selects the Bluetooth branch in
     * CTDEORGT1_init.
     */
    private final UsbDevice mUSBDevice;
    private final UsbDeviceConnection mUSBDevConnection;
    private final BluetoothSocket mBTSocket;

    /**
     * Created in each constructor and kept for the life of the object, so sequence bits and the
     * information field size carry over from one CTDEORGT1_data call to the next.
     */
    private T1Handler mT1Handler;

    /**
     * Result codes of the public methods; ERR_SUCCESS is zero and the failure codes listed here
     * are all negative.
     */
    public final int ERR_SUCCESS = 0;            /**<  Command successfully executed */
    public final int ERR_INVALID= -1;           /**<   function parameter wrong */
    public final int ERR_CT= -8;                 /**<   Card Terminal error */
    public final int ERR_TRANS= -10;              /**<   Communication Error */
    public final int ERR_MEMORY= -11;             /**<   Not enough memory available */
    public final int ERR_HOST= -127;              /**<  Application error */

    /**
     * The only values accepted for iSAD[0] in CTDEORGT1_data; any other source address gives
     * ERR_INVALID.
     */
    public final int SDA_HOST = 0x02;     /**<  Source/Destination: Host */
    public final int SDA_REMOTE_HOST = 0x05;    /**<  Source/Destination: Remote Host */

    /**
     * CTDEORGT1_data accepts any iDAD[0] from DSA_ICC1 to DSA_ICC14 inclusive, so every value from
     * 0 to 14, not only the named ones.
     */
    public final int DSA_ICC1 = 0x00;     /**<  Destination/Source: Slot 1 */
    public final int DSA_CARDTERMINAL = 0x01;
    public final int DSA_ICC2 = 0x02;     /**<  Destination/Source: Slot 2 */
    public final int DSA_ICC3 = 0x03;     /**<  Destination/Source: Slot 3 */
    public final int DSA_ICC4 = 0x04;     /**<  Destination/Source: Slot 4 */
    public final int DSA_ICC14 = 0x0E;    /**<  Destination/Source: Slot 14 */


    /**
     * One T1 frame: a NAD byte with the destination in the high nibble and the source in the low
     * nibble, a PCB control byte, LEN, up to 254 INF bytes and an EDC that is the XOR of all
     * preceding bytes. A block is either built from received bytes, which the constructor
     * validates, or built from null as an empty block that callers fill through the setters before
     * getT1LRCBlock serialises it.
     */
    private static class T1_Block {
        /**
         * A frame without INF is 4 bytes (NAD, PCB, LEN, EDC), so the largest frame is 254 + 4 =
         * 258 bytes, the size of the receive buffers in htsi_ct_init and htsi_ct_data.
         */
        private final int T1BLOCKMINSIZE = 4;
        private final int INFFIELDSIZE = 254;
        /**
         * Results of getError: a negative value means the input was not used and the fields were
         * reset; the positive EDC warning means the fields were parsed but the checksum did not
         * match.
         */
        public final int WARNING_CREATE_RAW_BLOCK = -1;
        public final int ERROR_BLOCK_LEN = -2;
        public final int WARNING_IN_BLOCK_EDC_ERROR = 1;

        private byte mbNAD;
        private byte mbPCB;
        private int miLEN;
        /**
         * Fixed 254-byte INF storage; only the first miLEN bytes belong to the frame.
         */
        private byte mbt1InfBlock[] = new byte[INFFIELDSIZE];
        private byte mbEDC;
        private int iError;
        private byte mbDAD;
        private byte mbSAD;

        /**
         * Validates in order: a non-null array, an array length from 4 to 258, a LEN byte of at
         * most 254, and LEN equal to irealBlockLen minus 4, the count of bytes actually received.
         * For example, 7 received bytes must carry LEN 3. Only then are the fields copied and the
         * EDC checked.
         */
        public T1_Block(byte[] isbT1Block, int irealBlockLen)
        {
            iError = 0;
            // A null array is how callers ask for an empty block to fill in; it takes the reset
            // path at the end, which leaves miLEN at 254 until setInfLen is called.
            if(isbT1Block == null)
                iError = WARNING_CREATE_RAW_BLOCK;
            if(iError == 0) {
                int len = isbT1Block.length;

                if ((len < T1BLOCKMINSIZE) || (len > (INFFIELDSIZE + T1BLOCKMINSIZE)))
                    iError = ERROR_BLOCK_LEN;
            }
            if(iError == 0)
            {
                // LEN is read unsigned, so a byte 0xFE gives 254 rather than -2.
                miLEN = (isbT1Block[2]&0x00FF);

                if(miLEN > INFFIELDSIZE)
                    iError = ERROR_BLOCK_LEN;
            }
            // The receive buffers are 258 bytes long, so the array length check alone cannot catch
            // a short read; comparing LEN with the received byte count does.
            if((iError == 0) && (miLEN != (irealBlockLen - T1BLOCKMINSIZE)))
                iError = ERROR_BLOCK_LEN;
            if(iError == 0)
            {
                setNAD(isbT1Block[0]);
                mbPCB = isbT1Block[1];
                System.arraycopy(isbT1Block,3,mbt1InfBlock,0,miLEN);
                // The EDC sits right after the INF bytes, at index 3 + LEN; for LEN 3 that is
                // index 6, the last of 7 bytes.
                mbEDC = isbT1Block[(T1BLOCKMINSIZE	+ miLEN - 1)];
                // Both sides are masked to eight bits. A mismatch only warns, so the parsed fields
                // stay readable and the caller decides to send a NAK.
                if((calculateEDC() & 0x00FF) != (mbEDC&0x00FF))
                    iError = WARNING_IN_BLOCK_EDC_ERROR;
            }
            // On any negative error the header is cleared and LEN is set to the maximum, so a
            // builder created from null starts with LEN 254.
            if(iError < 0){
                mbNAD = 0;
                mbPCB = 0;
                miLEN = INFFIELDSIZE;
                mbEDC = 0;
            }
        }

        /**
         * Serialises the block as NAD, PCB, LEN, INF, EDC and also stores the freshly computed EDC
         * in mbEDC. With miLEN 0 the result is 4 bytes and the EDC is NAD ^ PCB ^ 0.
         */
        private byte[] prepareT1LRCBlock(){
            byte bT1LRCBlock[] = null;
            if(miLEN > 0 )
                bT1LRCBlock = new byte[(T1BLOCKMINSIZE + miLEN)];
            else
                bT1LRCBlock = new byte[T1BLOCKMINSIZE];
            bT1LRCBlock[0] = mbNAD;
            bT1LRCBlock[1] = mbPCB;
            // The cast keeps the low eight bits; setInfLen already caps miLEN at 254, so no length
            // is lost.
            bT1LRCBlock[2] = (byte)miLEN;
            System.arraycopy(mbt1InfBlock,0,bT1LRCBlock,3,miLEN);
            mbEDC = 0x00;
            // XOR over the miLEN + 3 header and INF bytes; the last slot of the array, still zero,
            // then receives the result.
            for(int ii= 0 ; ii<(miLEN+3) ; ii++){
                mbEDC ^= bT1LRCBlock[ii];
            }
            bT1LRCBlock[bT1LRCBlock.length-1] = mbEDC;
            return bT1LRCBlock;
        }

        /**
         * Recomputes the EDC from the parsed fields in the order the sender covered them; the
         * constructor compares it with the received EDC byte.
         */
        public byte calculateEDC(){
            byte bEDC = 0;

            bEDC = (byte) (mbNAD ^ bEDC);
            bEDC = (byte) (mbPCB ^ bEDC);
            bEDC = (byte) (miLEN ^ bEDC);

            for(int index = 0 ; index < miLEN ; index++){
                bEDC = (byte) (mbt1InfBlock[index] ^ bEDC);
            }

            return bEDC;
        }

        /**
         * Replaces only the low nibble of NAD and keeps the destination nibble.
         */
        public void setSAD(byte bSAD){
            mbSAD = bSAD;
            mbNAD = (byte) ((mbSAD & 0x0F) | (mbNAD & 0xF0));
        }

        /**
         * Moves the destination into the high nibble of NAD and keeps the source nibble; calling
         * setDAD(0x00) and then setSAD(0x02) on a fresh block gives NAD 0x02.
         */
        public void setDAD(byte bDAD){
            mbDAD = bDAD;
            mbNAD = (byte) (((mbDAD << 4) & 0xF0) | (mbNAD & 0x0F));
        }

        /**
         * Splits a full NAD: SAD takes the low four bits and DAD is the byte shifted right by
         * four.
         */
        public void setNAD(byte bNAD) {
            mbNAD = bNAD;
            mbSAD = (byte) (bNAD & 0x0F);
            mbDAD = (byte) (bNAD >> 4);
        }
        public void setPCB(byte bPCB) { mbPCB = bPCB; }
        /**
         * Caps LEN at 254 without touching the INF bytes, so setINF has to be called separately
         * with the same length.
         */
        public void setInfLen(int iLEN) {
            miLEN =  iLEN;
            if(miLEN > INFFIELDSIZE)
            { miLEN = INFFIELDSIZE; }
        }

        /**
         * Copies INF bytes into the block without changing LEN. An iLEN of 0 means the whole
         * source array, and more than 254 bytes are cut to 254.
         */
        public void setINF(byte[] bINF, int iLEN) {
            if(iLEN == 0) iLEN = bINF.length;
            int liLEN =  iLEN;
            if(iLEN > INFFIELDSIZE)
            { liLEN = INFFIELDSIZE; }
            System.arraycopy(bINF,0,mbt1InfBlock,0,liLEN);
        }

        public byte getDAD()    { return mbDAD;  }
        public byte getSAD()    { return mbSAD;	 }
        public byte getNAD()    { return mbNAD;	 }
        public byte getPCB()    { return mbPCB;	 }
        public int getLEN()    { return miLEN;	 }
        public byte[] getT1LRCBlock(){ return prepareT1LRCBlock(); }
        /**
         * Returns the internal 254-byte array itself, not a copy; only the first getLEN bytes are
         * frame content.
         */
        public byte[] getT1InfBlock(){ return mbt1InfBlock; }

        /**
         * Swaps source and destination so a reply goes back to the sender, then rebuilds NAD. For
         * a received NAD 0x12, SAD 2 and DAD 1 become SAD 1 and DAD 2, which gives NAD 0x21.
         */
        public void toggleSADDAD(){
            byte bTemp = mbSAD;
            mbSAD = mbDAD;
            mbDAD = bTemp;
            mbNAD = (byte) (((mbDAD & 0x0F)  << 4) | mbSAD);
        }

        /**
         * 0 when the frame was parsed and its checksum matched, otherwise one of the codes
         * declared at the top of the class.
         */
        public int getError(){
            return iError;
        }
    };

    /**
     * Protocol control block shared by T1Handler and the transport code: transport handles, the
     * response being assembled, the command being sent in pieces, sequence bits, chaining flags
     * and retry counters. T1Handler keeps a single instance for its whole life, so this state
     * persists across exchanges until initT1Prot resets the protocol fields.
     */
    private static class HTSIT1CB {
        private int mUsedDeviceType;

        private OutputStream mBTOutStream;
        private InputStream mBTInStream;

        private UsbEndpoint mUSBendpointin;
        private UsbEndpoint mUSBendpointout;

        /**
         * mResponseOffset is the count of INF bytes appended so far in the current exchange, and
         * mResponseLenTotal is the fixed capacity.
         */
        private byte[] mResponseBuffer;
        private int mResponseOffset;
        private int mResponseLenTotal;

        /**
         * mCommandBuffer is replaced by the caller's command array for each exchange.
         * mCommandOffset marks how far into it the chain has been sent, and mCommandbufferlength
         * keeps the size allocated at construction, used as the upper limit for a command.
         */
        private byte[] mCommandBuffer;
        private int mCommandOffset;
        private int mCommandbufferlength;

        /**
         * Set from the caller before sending and overwritten with the addresses of the final
         * response block, which CTDEORGT1_data hands back.
         */
        private int mDAD;
        private int mSAD;
        private int mMoreBit;
        private int mInfLen;
        private int mError;
        /**
         * Bytes of the command not yet sent in a chain.
         */
        private int mCommandrestlen;
        /**
         * PCB of the block most recently sent, kept in 0 to 255 by setLastBlocksend so T1Handler
         * can compare it with values such as 0xC0 or 0xE2.
         */
        private int mlastBlocksend;
        /**
         * Send sequence bit for the next I-block, the receive bit expected next, and the bit of
         * the last I-block accepted from the terminal.
         */
        private boolean msendseqcnt;
        private boolean mreceiveseqcnt;
        private boolean mlastreceiveseqcnt;
        /**
         * Pending chain-abort result (ERROR_CHAIN_ABORT_SEN or ERROR_CHAIN_ABORT_REC) set when the
         * terminal asks for an abort. It becomes the result when the final I-block arrives, and
         * htsi_ct_data clears it at the start of each exchange.
         */
        private int mchainabort;
        private boolean mflagsenderofchain;
        private boolean mflagreceiverofchain;
        /**
         * Set to 2 by handleBlockError when it repeats an R-block; a timeout right after that
         * makes htsi_ct_data give up.
         */
        private int nrblocksends;
        /**
         * Error bits placed in the low two bits of outgoing R-blocks.
         */
        private int mRBlockErrorCode;
        /**
         * Resync attempts; handleT1Response stops asking for resyncs once this reaches 3.
         */
        private int mtrytoResynchCT;
        /**
         * Information field size: the largest INF length the host puts into one I-block before
         * chaining. It is 32 after initT1Prot and is changed by IFS requests.
         */
        private int mIFSByte;

        /**
         * Allocates both buffers and starts mCommandrestlen and the two length fields at the
         * capacities; T1Handler passes 8192 for each.
         */
        public HTSIT1CB(int iRespoBufferMaxSize, int iCommandBufferMaxSize)
        {
            mCommandBuffer = new byte[iCommandBufferMaxSize];
            mCommandrestlen = mCommandBuffer.length;
            mCommandbufferlength = mCommandBuffer.length;
            mResponseBuffer =  new byte[iRespoBufferMaxSize];
            mResponseLenTotal = mResponseBuffer.length;
        }

        public int getUsedDeviceType() {
            return mUsedDeviceType;
        }

        public void setUsedDeviceType(int mUsedDeviceType) {
            this.mUsedDeviceType = mUsedDeviceType;
        }

        public void setBTOutStream(OutputStream mBTOutStream) {
            this.mBTOutStream = mBTOutStream;
        }

        public OutputStream getBTOutStream() {
            return mBTOutStream;
        }

        public void setBTInStream(InputStream mBTInStream) {
            this.mBTInStream = mBTInStream;
        }

        public InputStream getBTInStream() {
            return mBTInStream;
        }

        public void setUSBendpointout(UsbEndpoint mUSBendpointout) {
            this.mUSBendpointout = mUSBendpointout;
        }

        public UsbEndpoint getUSBendpointout() {
            return mUSBendpointout;
        }

        public void setUSBendpointin(UsbEndpoint mUSBendpointin) {
            this.mUSBendpointin = mUSBendpointin;
        }

        public UsbEndpoint getUSBendpointin() {
            return mUSBendpointin;
        }

        public int getmResponseOffset() {
            return mResponseOffset;
        }

        public void setmResponseOffset(int mResponseOffset) {
            this.mResponseOffset = mResponseOffset;
        }

        /**
         * Copies iLen bytes starting at iOffsetAddBytes into a new array; getResponse uses it with
         * offset 0 and the current response length.
         */
        public byte[] getmResponseBuffer(int iLen, int iOffsetAddBytes) {
            byte bBuffer[] = new byte[iLen];
            System.arraycopy(mResponseBuffer,iOffsetAddBytes,bBuffer,0,iLen);
            return bBuffer;
        }

        /**
         * Writes iLen bytes from bResponse into the response buffer at iOffsetAddBytes;
         * handleT1Response checks the free space before calling.
         */
        public void setmResponseBuffer(byte[] bResponse, int iOffsetAddBytes, int iLen) {
            System.arraycopy(bResponse,0,mResponseBuffer,iOffsetAddBytes,iLen);
        }

        public byte[] getmCommandBuffer(int iLen, int iOffsetAddBytes) {
            byte bBuffer[] = new byte[iLen];
            System.arraycopy(mCommandBuffer,iOffsetAddBytes,bBuffer,0,iLen);
            return bBuffer;
        }

        /**
         * Stores the caller's array by reference; the chaining code later reads command slices
         * straight from it.
         */
        public void setmCommandBuffer(byte[] bCommand) {
            mCommandBuffer = bCommand;
        }

        public int getmCommandOffset() {
            return mCommandOffset;
        }

        public void setmCommandOffset(int mCommandOffset) {
            this.mCommandOffset = mCommandOffset;
        }

        public int getmCommandbufferlength() {
            return mCommandbufferlength;
        }

        public int getmResponseLenTotal() {
            return mResponseLenTotal;
        }

        public int getmDAD() {
            return mDAD;
        }

        public void setmDAD(int mDAD) {
            this.mDAD = mDAD;
        }

        public int getmSAD() {
            return mSAD;
        }

        public void setmSAD(int mSAD) {
            this.mSAD = mSAD;
        }

        public int getmMoreBit() {
            return mMoreBit;
        }

        public void setmMoreBit(int mMoreBit) {
            this.mMoreBit = mMoreBit;
        }

        public int getmInfLen() {
            return mInfLen;
        }

        public void setmInfLen(int mInfLen) {
            this.mInfLen = mInfLen;
        }

        public int getError() {
            return mError;
        }

        public void setError(int mError) {
            this.mError = mError;
        }

        public int getCommandrestlen() {
            return mCommandrestlen;
        }

        public void setCommandrestlen(int mCommandrestlen) {
            this.mCommandrestlen = mCommandrestlen;
        }

        public int getLastBlocksend() {
            return mlastBlocksend;
        }

        public void setLastBlocksend(int mlastBlocksend) {
            // Masking removes the sign extension of a byte PCB, so 0xC2 passed as a byte is stored
            // as 194 instead of -62.
            this.mlastBlocksend = mlastBlocksend & 0x000000FF;
        }

        public int getIFSByte() {
            return mIFSByte & 0x000000FF;
        }

        public void setIFSByte(int mIFSByte) {
            // Stored unsigned, so an IFS byte above 0x7F read from a block keeps its value; 0xFE
            // stays 254.
            this.mIFSByte = mIFSByte & 0x000000FF;
        }

        public boolean getSendseqcnt() {
            return msendseqcnt;
        }

        public void setSendseqcnt(boolean msendseqcnt) {
            this.msendseqcnt = msendseqcnt;
        }

        public boolean getReceiveseqcnt() {
            return mreceiveseqcnt;
        }

        public void setReceiveseqcnt(boolean mreceiveseqcnt) {
            this.mreceiveseqcnt = mreceiveseqcnt;
        }

        public boolean getLastreceiveseqcnt() {
            return mlastreceiveseqcnt;
        }

        public void setLastreceiveseqcnt(boolean mlastreceiveseqcnt) {
            this.mlastreceiveseqcnt = mlastreceiveseqcnt;
        }

        public int getChainabort() {
            return mchainabort;
        }

        public void setChainabort(int mchainabort) {
            this.mchainabort = mchainabort;
        }

        public boolean getFlagsenderofchain() {
            return mflagsenderofchain;
        }

        public void setFlagsenderofchain(boolean mflagsenderofchain) {
            this.mflagsenderofchain = mflagsenderofchain;
        }

        public boolean getFlagreceiverofchain() {
            return mflagreceiverofchain;
        }

        public void setFlagreceiverofchain(boolean mflagreceiverofchain) {
            this.mflagreceiverofchain = mflagreceiverofchain;
        }

        public int getNrblocksends() {
            return nrblocksends;
        }

        public void setNrblocksends(int nrblocksends) {
            this.nrblocksends = nrblocksends;
        }

        public int getmRBlockErrorCode() {
            return mRBlockErrorCode;
        }

        public void setmRBlockErrorCode(int mRBlockErrorCode) {
            this.mRBlockErrorCode = mRBlockErrorCode;
        }

        public int getmtrytoResynchCT() {
            return mtrytoResynchCT;
        }

        public void setmtrytoResynchCT(int mtrytoResynchCT) {
            this.mtrytoResynchCT = mtrytoResynchCT;
        }
    };

    /**
     * Turns received T1 blocks into the next block to send, following sequence numbering,
     * chaining, S-block requests and resynchronisation, and records the outcome in the control
     * block's error field. Callers build the first I-block with createT1IBlock2send, then loop:
     * send a block, hand the reply to handleT1Response or a reception fault to handleBlockError,
     * and send whatever comes back until handleT1Response returns null.
     */
    private class T1Handler {
        public T1_Block sendT1_Block;

        /**
         * The top two PCB bits give the block type: 0x00 or 0x40 for I-blocks, 0x80 for R-blocks,
         * 0xC0 for S-blocks. In S-blocks 0x20 marks a response; in I-blocks the same bit is the
         * more bit and 0x40 is the send sequence bit.
         */
        private final int I_BLOCK = 0x00;
        private final int R_BLOCK = 0x80;
        private final int S_BLOCK = 0xC0;
        private final int S_BLOCK_RESPONSE = 0x20;
        private final int MOREBIT = 0x20;
        private final int SEQUENZTOGGLEBIT = 0x40;
        /**
         * Millisecond timeouts: a receive waits myWTX, 1100 ms by default, and a WTX request with
         * factor n sets it to n * 1000 + 100.
         */
        private final int BLOCKWAITINGTIME = 1000;
        private final int CHARACTERWAITINGTIME = 100;

        /**
         * myLastWTX keeps the last extended timeout so it can be applied again while a chained
         * response is being acknowledged.
         */
        public int myWTX = BLOCKWAITINGTIME + CHARACTERWAITINGTIME;
        public int myLastWTX = BLOCKWAITINGTIME + CHARACTERWAITINGTIME;

        /**
         * Non-negative outcomes left in the error field by handleT1Response; htsi_ct_data accepts
         * 0 and PASS_ABORTREQ as success.
         */
        public static final int PASS_ABORTREQ = 1;
        public static final int PASS_IFSREQ = 2;
        public static final int PASS_RESYNC = 3;
        public static final int SEND_ABORT = 4;

        /**
         * Negative outcomes; any negative result makes handleT1Response return null.
         */
        public static final int ERROR_CHAIN_ABORT_SEN = -1;
        public static final int ERROR_CHAIN_ABORT_REC = -2;
        public static final int ERROR_CHAIN_ABORT_CT = -3;
        public static final int ERROR_RESYNC = -4;

        private HTSIT1CB mHTSIT1CB;
        /**
         * Creates the control block with 8192-byte response and command buffers and sets the
         * protocol defaults, IFS 32 and both sequence bits cleared.
         */
        public T1Handler()
        {
            mHTSIT1CB = new HTSIT1CB(8192,8192);
            initT1Prot(mHTSIT1CB);
        }

        /**
         * Prepares the first I-block of an exchange and stores it in sendT1_Block. A command
         * longer than the IFS is chained: the first block carries IFS bytes with the more bit set,
         * and handleT1Response sends the rest. For a 70-byte command with IFS 32, the first block
         * carries 32 bytes, mCommandOffset becomes 32 and 38 bytes remain. Returns -1 when the
         * command exceeds the command buffer capacity, which htsi_ct_data reports as ERR_MEMORY.
         */
        public int createT1IBlock2send(int iDAD,int iSAD, int iCommandLen,byte[] bT1InfBlockCommand)
        {
            int iError = 0;
            mHTSIT1CB.setError(0);
            mHTSIT1CB.setmDAD(iDAD);
            mHTSIT1CB.setmSAD(iSAD);
            // Each exchange starts its response at offset 0, so earlier responses are overwritten.
            mHTSIT1CB.setmResponseOffset(0);

            if(iCommandLen <= mHTSIT1CB.getmCommandbufferlength())
                mHTSIT1CB.setmCommandBuffer(bT1InfBlockCommand);
            else	iError = -1;

            if(iCommandLen > mHTSIT1CB.getIFSByte())// command does not fit into one block, send it chained
            {
                mHTSIT1CB.setFlagsenderofchain(true);
                mHTSIT1CB.setmMoreBit(1);
                mHTSIT1CB.setmInfLen(mHTSIT1CB.getIFSByte());
                mHTSIT1CB.setmCommandOffset(mHTSIT1CB.getIFSByte());
                mHTSIT1CB.setCommandrestlen(iCommandLen - mHTSIT1CB.getIFSByte());
            }
            else
            {
                mHTSIT1CB.setFlagsenderofchain(false);
                mHTSIT1CB.setmMoreBit(0);
                mHTSIT1CB.setmInfLen(iCommandLen);
                mHTSIT1CB.setmCommandOffset(iCommandLen);
                mHTSIT1CB.setCommandrestlen(0);
            }

            // Built from null so it starts empty; DAD and then SAD fill the two nibbles of NAD.
            T1_Block lsendT1Block = new T1_Block(null,0);
            lsendT1Block.setDAD((byte)iDAD);
            lsendT1Block.setSAD((byte)iSAD);
            // An I-block PCB is 0x00, plus 0x40 for send sequence 1, plus 0x20 when more blocks
            // follow, so a first chained block with sequence 1 gets 0x60.
            lsendT1Block.setPCB((byte)0x00);
            if(mHTSIT1CB.getSendseqcnt() == true)
            { lsendT1Block.setPCB((byte)(lsendT1Block.getPCB() | SEQUENZTOGGLEBIT)); }
            if(mHTSIT1CB.getmMoreBit() == 1)
            { lsendT1Block.setPCB((byte)(lsendT1Block.getPCB() | MOREBIT)); }
            lsendT1Block.setInfLen(mHTSIT1CB.getmInfLen());
            lsendT1Block.setINF(bT1InfBlockCommand,mHTSIT1CB.getmInfLen());

            // Remembered so that a later R-block asking for a repeat, or an acknowledgement in a
            // chain, can rebuild this block.
            mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());

            sendT1_Block = lsendT1Block;

            return iError;
        }

        /**
         * Central state machine: given one intact received block, it chooses the reply, updates
         * sequence bits, chaining progress and the response buffer, and records the outcome with
         * setError. Returns the block to send next, or null when the exchange is finished or has
         * failed; callers tell the two apart through getError.
         */
        private T1_Block handleT1Response(T1_Block bT1InfBlockResponse)
        {
            T1_Block lrecT1Block = null;
            // Reply builder; the branches that end the exchange set it to null.
            T1_Block lsendT1Block = new T1_Block(null,0);
            byte iByteResponsePCB = bT1InfBlockResponse.getPCB();
            // Every reply sets the timeout back to the default unless it is a WTX request or part
            // of a chained response.
            myWTX = BLOCKWAITINGTIME + CHARACTERWAITINGTIME;
            int lastBlocksend = mHTSIT1CB.getLastBlocksend();
            int iBlockType = iByteResponsePCB & 0xC0;
            // Starts as ERROR_RESYNC so that, when the resync limit is reached at the end, the
            // result stays negative and no block is returned.
            int iError = ERROR_RESYNC;
            // Default result; it survives only in the IFS response branch, which does not assign
            // iErrorCodeT1.
            int iErrorCodeT1 = PASS_IFSREQ;
            boolean bResync;

            if(iBlockType != R_BLOCK && iBlockType != S_BLOCK)
            {
                //I-Block
                boolean bMoreBit = (iByteResponsePCB & MOREBIT) == MOREBIT;
                boolean bSeqNr = (iByteResponsePCB & SEQUENZTOGGLEBIT) == SEQUENZTOGGLEBIT;
                // An I-block whose sequence bit differs from the expected one is out of step and
                // leads to a resync request at the end.
                bResync = bSeqNr != mHTSIT1CB.getReceiveseqcnt();
                if(!bResync)
                {
                    // Accepting the block flips the expected receive bit. The send bit flips only
                    // when the terminal's bit has changed and this is its last block, because that
                    // reply acknowledges the host's I-block.
                    mHTSIT1CB.setReceiveseqcnt(!mHTSIT1CB.getReceiveseqcnt());
                    if(bSeqNr != mHTSIT1CB.getLastreceiveseqcnt())
                    {
                        mHTSIT1CB.setLastreceiveseqcnt(bSeqNr);
                        if(!bMoreBit)
                            mHTSIT1CB.setSendseqcnt(!mHTSIT1CB.getSendseqcnt());
                    }

                    // Appends this block's INF after the bytes already collected in this exchange;
                    // iFree is what is left of the 8192-byte buffer.
                    int lastI = mHTSIT1CB.getmResponseOffset();
                    int iLen = bT1InfBlockResponse.getLEN();
                    int iFree = mHTSIT1CB.getmResponseLenTotal() - lastI;
                    if(iLen > iFree) // intern fehler
                    {
                        // setze Zeichen in ResponsBuffer und hänge zwei Zeichen an (intern Fehlercode=Speicherfehler und Länge = 0)
                        byte bIntErrorMemory[] = {0x61,0x00};
                        // Fills the buffer up to two bytes short of the end, then writes the
                        // two-byte marker 0x61 0x00. With offset 8180 and 20 incoming bytes, iFree
                        // is 12: 10 bytes are copied, the marker lands at 8190 and the offset
                        // becomes 8192. With iFree 1 or 0 the marker steps back over bytes already
                        // stored.
                        if(iFree > 2)
                        {
                            mHTSIT1CB.setmResponseBuffer(bT1InfBlockResponse.getT1InfBlock(), lastI, iFree - 2);
                            lastI += iFree - 2;
                        }
                        else if(iFree == 1)
                            lastI--;
                        else if(iFree != 2)
                            lastI -= 2;
                        mHTSIT1CB.setmResponseBuffer(bIntErrorMemory, lastI, 2);
                        mHTSIT1CB.setmResponseOffset(lastI + 2);

                        if(bMoreBit)
                        {
                            // abort the rest of the chain
                            lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                            lsendT1Block.toggleSADDAD();
                            // S(ABORT request), PCB 0xC2; the send bit is toggled and SEND_ABORT
                            // is returned together with the block.
                            lsendT1Block.setPCB((byte)(S_BLOCK | 0x02));
                            lsendT1Block.setInfLen(0);
                            mHTSIT1CB.setSendseqcnt(!mHTSIT1CB.getSendseqcnt());
                            mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());
                            iErrorCodeT1 = SEND_ABORT;
                        }
                        else
                        {
                            // Last block of the response: a pending chain abort becomes the
                            // result, and the response addresses are kept for the caller.
                            mHTSIT1CB.setFlagreceiverofchain(false);
                            iErrorCodeT1 = 0;

                            if(mHTSIT1CB.getChainabort() != 0)
                            { iErrorCodeT1 = mHTSIT1CB.getChainabort(); }

                            mHTSIT1CB.setmDAD(bT1InfBlockResponse.getDAD());
                            mHTSIT1CB.setmSAD(bT1InfBlockResponse.getSAD());
                            lsendT1Block = null;
                        }
                    }
                    else // save response
                    {
                        mHTSIT1CB.setmResponseBuffer(bT1InfBlockResponse.getT1InfBlock(),lastI,iLen);
                        mHTSIT1CB.setmResponseOffset(lastI + iLen);

                        if(bMoreBit)
                        {
                            // acknowledge the chained block with an R-block
                            mHTSIT1CB.setFlagreceiverofchain(true);
                            mHTSIT1CB.setmRBlockErrorCode(0);

                            lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                            lsendT1Block.toggleSADDAD();

                            // R-block PCB: 0x80, plus 0x10 when the next expected receive bit is
                            // 1, plus the two error bits, cleared here. After a block with
                            // sequence 0 is accepted the expected bit is 1, which gives 0x90.
                            int iRBlockPCB = (mHTSIT1CB.getReceiveseqcnt() ? (R_BLOCK | 0x10) : R_BLOCK) | (mHTSIT1CB.getmRBlockErrorCode() & 0x03);
                            lsendT1Block.setPCB((byte)iRBlockPCB);
                            lsendT1Block.setInfLen(0);
                            mHTSIT1CB.setLastBlocksend(iRBlockPCB);
                            // Applies again any timeout extension a WTX request granted during
                            // this chain.
                            myWTX = myLastWTX;
                            iErrorCodeT1 = 0;
                        }
                        else
                        {
                            mHTSIT1CB.setFlagreceiverofchain(false);
                            iErrorCodeT1 = 0;

                            if(mHTSIT1CB.getChainabort() != 0)
                            { iErrorCodeT1 = mHTSIT1CB.getChainabort(); }

                            mHTSIT1CB.setmDAD(bT1InfBlockResponse.getDAD());
                            mHTSIT1CB.setmSAD(bT1InfBlockResponse.getSAD());
                            lsendT1Block = null;
                        }
                    }
                }
                else
                { iErrorCodeT1 = 0; }
            }
            else if(iBlockType == R_BLOCK)
            {
                //R-Block
                if(((lastBlocksend & R_BLOCK) == 0) || (mHTSIT1CB.getFlagreceiverofchain() && mHTSIT1CB.getChainabort() == 0))
                {
                    // Reached when the host's last block was an I-block, or while receiving a
                    // chain with no abort pending. An R-block whose 0x10 bit differs from the
                    // host's send bit acknowledges the host's block and asks for the next one; an
                    // equal bit asks for a repeat.
                    if(((iByteResponsePCB & 0x10) == 0x10) ^ mHTSIT1CB.getSendseqcnt())
                    {
                        mHTSIT1CB.setSendseqcnt(!mHTSIT1CB.getSendseqcnt());
                        if(mHTSIT1CB.getFlagsenderofchain())
                        {
                            // send the next block of the chain
                            int sendleni = 0;
                            // Blocks before the last keep the length of the first one (mInfLen,
                            // the IFS when the chain started); the last carries whatever remains
                            // and has the more bit removed. For 70 bytes with IFS 32 the blocks
                            // carry 32, 32 and 6 bytes.
                            if(mHTSIT1CB.getCommandrestlen() > mHTSIT1CB.getIFSByte())
                            {
                                mHTSIT1CB.setFlagsenderofchain(true);
                                mHTSIT1CB.setmMoreBit(1);
                                sendleni = mHTSIT1CB.getmInfLen();
                            }
                            else
                            {
                                mHTSIT1CB.setFlagsenderofchain(false);
                                mHTSIT1CB.setmMoreBit(0);
                                lastBlocksend = lastBlocksend & (~MOREBIT);
                                sendleni = mHTSIT1CB.getCommandrestlen();
                                mHTSIT1CB.setmInfLen(sendleni);
                            }

                            lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                            lsendT1Block.toggleSADDAD();

                            // Reuses the previous I-block's PCB, with its more bit already
                            // adjusted, and replaces only the sequence bit.
                            if(mHTSIT1CB.getSendseqcnt())
                            { lsendT1Block.setPCB((byte)((lastBlocksend & (~SEQUENZTOGGLEBIT)) | SEQUENZTOGGLEBIT)); }
                            else
                            { lsendT1Block.setPCB((byte)(lastBlocksend & (~SEQUENZTOGGLEBIT))); }
                            lsendT1Block.setInfLen(sendleni);
                            lsendT1Block.setINF(mHTSIT1CB.getmCommandBuffer(sendleni,mHTSIT1CB.getmCommandOffset()),sendleni);
                            // Advances through the caller's command array; a repeat later reads
                            // the mInfLen bytes just before this offset.
                            mHTSIT1CB.setmCommandOffset(mHTSIT1CB.getmCommandOffset() + sendleni);
                            mHTSIT1CB.setCommandrestlen(mHTSIT1CB.getCommandrestlen() - sendleni);

                            mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());
                        }
                        else
                        {
                            // Not sending a chain, so the reply is an R-block; the stored 0x20
                            // contributes no error bits once masked with 0x03.
                            mHTSIT1CB.setmRBlockErrorCode(0x20);
                            lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                            lsendT1Block.toggleSADDAD();

                            int iRBlockPCB = (mHTSIT1CB.getReceiveseqcnt() ? (R_BLOCK | 0x10) : R_BLOCK) | (mHTSIT1CB.getmRBlockErrorCode() & 0x03);
                            lsendT1Block.setPCB((byte)iRBlockPCB);
                            lsendT1Block.setInfLen(0);
                            mHTSIT1CB.setLastBlocksend(iRBlockPCB);
                        }
                    }
                    else
                    {
                        //resend last block
                        lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                        lsendT1Block.toggleSADDAD();

                        // Rebuilds the previous block from its remembered PCB and the mInfLen
                        // command bytes ending at mCommandOffset; after a 6-byte last block that
                        // moved the offset from 64 to 70, it copies bytes 64 to 69 again.
                        lsendT1Block.setPCB((byte)lastBlocksend);
                        lsendT1Block.setInfLen(mHTSIT1CB.getmInfLen());
                        lsendT1Block.setINF(mHTSIT1CB.getmCommandBuffer(mHTSIT1CB.getmInfLen(),mHTSIT1CB.getmCommandOffset() - mHTSIT1CB.getmInfLen()),mHTSIT1CB.getmInfLen());
                    }
                    // Every R-block handled in this branch ends without a resync and with result
                    // 0.
                    bResync = false;
                    iErrorCodeT1 = 0;
                }
                else if((lastBlocksend & 0xC0) == R_BLOCK)
                {
                    // The host's last block was an R-block: a differing bit repeats that R-block,
                    // an equal bit sends the previous block data again.
                    if(((iByteResponsePCB & 0x10) == 0x10) ^ mHTSIT1CB.getSendseqcnt())
                    {
                        lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                        lsendT1Block.toggleSADDAD();

                        int iRBlockPCB = (mHTSIT1CB.getReceiveseqcnt() ? (R_BLOCK | 0x10) : R_BLOCK) | (mHTSIT1CB.getmRBlockErrorCode() & 0x03);
                        lsendT1Block.setPCB((byte)iRBlockPCB);
                        lsendT1Block.setInfLen(0);
                        mHTSIT1CB.setLastBlocksend(iRBlockPCB);
                    }
                    else
                    {
                        //resend last block
                        lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                        lsendT1Block.toggleSADDAD();

                        lsendT1Block.setPCB((byte)lastBlocksend);
                        lsendT1Block.setInfLen(mHTSIT1CB.getmInfLen());
                        lsendT1Block.setINF(mHTSIT1CB.getmCommandBuffer(mHTSIT1CB.getmInfLen(),mHTSIT1CB.getmCommandOffset() - mHTSIT1CB.getmInfLen()),mHTSIT1CB.getmInfLen());
                        mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());
                    }
                    bResync = false;
                    iErrorCodeT1 = 0;
                }
                else if((lastBlocksend & 0xC0) == S_BLOCK)
                {
                    // 0xE2 is an S(ABORT response) sent by the host; any other S-block followed by
                    // an R-block leads to a resync request.
                    if(lastBlocksend == 0xE2)
                    {
                        // terminal confirmed the abort of the chain
                        mHTSIT1CB.setSendseqcnt((iByteResponsePCB & 0x10) == 0x10);
                        // The send bit has been taken from the R-block; ERROR_CHAIN_ABORT_CT is
                        // negative, so no block is returned.
                        iErrorCodeT1 = ERROR_CHAIN_ABORT_CT;
                        bResync = false;
                    }
                    else
                    {
                        iErrorCodeT1 = 0;
                        bResync = true;
                    }
                }
                else
                {
                    bResync = false;
                    iErrorCodeT1 = 0;
                }
            }
            else
            {
                //S-Block
                if((iByteResponsePCB & S_BLOCK_RESPONSE) != S_BLOCK_RESPONSE)
                {
                    // S-request of the terminal, answer with the S-response
                    lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                    lsendT1Block.toggleSADDAD();
                    // The response uses the request's PCB with 0x20 added, so 0xC3 becomes 0xE3,
                    // and goes back with source and destination swapped.
                    lsendT1Block.setPCB((byte)(iByteResponsePCB | S_BLOCK_RESPONSE));
                    // The low three bits select the request type.
                    switch(iByteResponsePCB & 0x07)
                    {
                        case 1: //IFS
                            // An IFS request must carry exactly one byte; it is echoed back and
                            // becomes the IFS for the host's following I-blocks.
                            if(bT1InfBlockResponse.getLEN() == 1)
                            {
                                mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());
                                lsendT1Block.setInfLen(0x01);
                                lsendT1Block.setINF(bT1InfBlockResponse.getT1InfBlock(),0x01);
                                mHTSIT1CB.setIFSByte(bT1InfBlockResponse.getT1InfBlock()[0]);
                                bResync = false;
                                iErrorCodeT1 = 0;
                            }
                            else
                            {
                                iErrorCodeT1 = 0;
                                bResync = true;
                            }
                            break;
                        case 2: //ABORT
                            iErrorCodeT1 = 0;
                            // An abort during a received chain records ERROR_CHAIN_ABORT_REC and
                            // during a sent chain ERROR_CHAIN_ABORT_SEN, the latter taking over
                            // when both apply. An abort with no chain in progress leads to a
                            // resync. The recorded code becomes the result when the final I-block
                            // arrives.
                            if(mHTSIT1CB.getFlagreceiverofchain() == true)
                            {
                                mHTSIT1CB.setChainabort(ERROR_CHAIN_ABORT_REC);
                                iErrorCodeT1 = PASS_ABORTREQ;
                            }
                            if(mHTSIT1CB.getFlagsenderofchain() == true)
                            {
                                mHTSIT1CB.setChainabort(ERROR_CHAIN_ABORT_SEN);
                                iErrorCodeT1++;
                            }
                            if(iErrorCodeT1 == 0)
                            {
                                bResync = true;
                            }
                            else	{
                                // Answers with an S(ABORT response) without INF and continues with
                                // result 0.
                                mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());
                                lsendT1Block.setInfLen(0x00);
                                bResync = false;
                                iErrorCodeT1 = 0;
                            }
                            break;
                        case 3: //WTX
                            // A WTX request must carry one byte: the factor is echoed and the next
                            // receive waits factor * 1000 + 100 ms, for example 3100 ms for factor
                            // 3.
                            if(bT1InfBlockResponse.getLEN() == 1)
                            {
                                mHTSIT1CB.setLastBlocksend(lsendT1Block.getPCB());
                                lsendT1Block.setInfLen(0x01);
                                int iWTXFactor = (bT1InfBlockResponse.getT1InfBlock()[0])&0xFF;
                                lsendT1Block.setINF(bT1InfBlockResponse.getT1InfBlock(),0x01);

                                myWTX = iWTXFactor * BLOCKWAITINGTIME + CHARACTERWAITINGTIME;
                                myLastWTX = myWTX;
                                bResync = false;
                                iErrorCodeT1 = 0;
                            }
                            else
                            {
                                iErrorCodeT1 = 0;
                                bResync = true;
                            }
                            break;
                        default:
                            iErrorCodeT1 = 0;
                            bResync = true;
                            break;
                    }
                }
                else
                {
                    //S-Response-Block
                    switch(iByteResponsePCB & 0x07)
                    {
                        case 0: // RESYNC
                            // The terminal answered a resync request (0xC0): the protocol state is
                            // reset and PASS_RESYNC ends the exchange, which is what htsi_ct_init
                            // waits for. Otherwise another resync is requested while fewer than
                            // three attempts were made.
                            if(lastBlocksend == S_BLOCK)
                            {
                                initT1Prot(mHTSIT1CB);
                                lsendT1Block = null;
                                bResync = false;
                                iErrorCodeT1 = PASS_RESYNC;
                            }
                            else if(mHTSIT1CB.getmtrytoResynchCT() < 3)
                            {
                                iErrorCodeT1 = 0;
                                bResync = true;
                            }
                            else
                            {
                                bResync = false;
                                iErrorCodeT1 = ERROR_RESYNC;
                            }
                            break;
                        case 1: //IFS
                            // Accepted only after the host's own IFS request (0xC1) and when the
                            // INF byte is 0x01; the result then keeps its initial PASS_IFSREQ
                            // value.
                            if(lastBlocksend == 0xC1 && bT1InfBlockResponse.getT1InfBlock()[0] == 0x01)
                            {
                                mHTSIT1CB.setIFSByte(bT1InfBlockResponse.getT1InfBlock()[0]);
                                lsendT1Block = null;
                                bResync = false;
                            }
                            else
                            {
                                iErrorCodeT1 = 0;
                                bResync = true;
                            }
                            break;
                        case 2: //ABORT
                            // Confirms an abort the host requested with 0xC2; the exchange ends
                            // with PASS_ABORTREQ.
                            if(mHTSIT1CB.getLastBlocksend() == 0xC2)
                            {
                                lsendT1Block = null;
                                bResync = false;
                                iErrorCodeT1 = PASS_ABORTREQ;
                            }
                            else
                            {
                                iErrorCodeT1 = 0;
                                bResync = true;
                            }
                            break;
                        default:
                            iErrorCodeT1 = 0;
                            bResync = true;
                            break;
                    }
                }
            }

            // While fewer than three resyncs have been tried, a wanted resync sends an S(RESYNCH
            // request), PCB 0xC0, and counts the try. Once the counter has reached three, the
            // protocol state is reset, which zeroes the counter, and the result stays ERROR_RESYNC
            // even when no resync was wanted.
            if(bResync && (mHTSIT1CB.getmtrytoResynchCT() < 3))
            {
                // request a resynchronisation
                lsendT1Block.setNAD(bT1InfBlockResponse.getNAD());
                lsendT1Block.toggleSADDAD();
                lsendT1Block.setPCB((byte) S_BLOCK);
                lsendT1Block.setInfLen(0x00);
                mHTSIT1CB.setLastBlocksend(S_BLOCK);
                mHTSIT1CB.setmtrytoResynchCT(mHTSIT1CB.getmtrytoResynchCT() + 1) ;
                iError = iErrorCodeT1;
            }
            else if(mHTSIT1CB.getmtrytoResynchCT() >=3)
            {
                initT1Prot(mHTSIT1CB);
            }
            else
            {
                iError = iErrorCodeT1;
            }

            // Only non-negative results return a block; that block may still be null when the
            // exchange is complete.
            if(iError >= 0)
                lrecT1Block = lsendT1Block;
            mHTSIT1CB.setError(iError);
            return lrecT1Block;
        }

        /**
         * Builds the block to send after a reception fault: iError is 1 for an EDC error and 2 for
         * other faults or a timeout. The block goes to the stored exchange addresses.
         */
        private T1_Block handleBlockError(int iError)
        {
            T1_Block lsendT1BlockTemp = new T1_Block(null,0);
            lsendT1BlockTemp.setDAD((byte)mHTSIT1CB.getmDAD());
            lsendT1BlockTemp.setSAD((byte)mHTSIT1CB.getmSAD());
            lsendT1BlockTemp.setInfLen(0);
            int lastsendrespperror = mHTSIT1CB.getLastBlocksend();
            int irerrorRBlock = R_BLOCK | 0x10;
            // The reply depends on the last block sent. A repeated R-block keeps its error bits
            // and sets the repeat counter to 2. After an S-response the host sends a NAK; after an
            // S-request its PCB is kept, so the request goes out again without INF. After an
            // I-block the host sends a NAK: 0x81 for an EDC error with expected receive bit 0,
            // 0x92 for another fault with bit 1.
            switch(lastsendrespperror & 0xC0){
                case R_BLOCK:
                    // repeat the R-block
                    if(!mHTSIT1CB.getReceiveseqcnt())  irerrorRBlock = R_BLOCK;
                    lastsendrespperror = irerrorRBlock | (mHTSIT1CB.getmRBlockErrorCode() & 0x03);
                    mHTSIT1CB.setNrblocksends(2);
                    break;
                case S_BLOCK:
                    if((lastsendrespperror & S_BLOCK_RESPONSE)!= 0)
                    {
                        // my S-Blockresponse was not recognize from terminal
                        // set error code and say nak
                        mHTSIT1CB.setmRBlockErrorCode(iError);
                        if(!mHTSIT1CB.getReceiveseqcnt())
                        {irerrorRBlock = R_BLOCK; }
                        lastsendrespperror = irerrorRBlock | (mHTSIT1CB.getmRBlockErrorCode() & 0x03);
                    }
                    break;
                default:
                    //send NAK, set Block-Error-Response
                    mHTSIT1CB.setmRBlockErrorCode(iError);
                    if(!mHTSIT1CB.getReceiveseqcnt())  irerrorRBlock = R_BLOCK;
                    lastsendrespperror = irerrorRBlock | (mHTSIT1CB.getmRBlockErrorCode() & 0x03);
                    break;
            }
            // Stored as the last block sent, so a further fault or an R-block reply is judged
            // against this block.
            mHTSIT1CB.setLastBlocksend(lastsendrespperror);
            lsendT1BlockTemp.setPCB((byte)lastsendrespperror);
            lsendT1BlockTemp.setInfLen(0x00);
            return lsendT1BlockTemp;
        }

        /**
         * Resets the protocol fields to their start values; the response offset, the chain-abort
         * code and the stored addresses are left as they are.
         */
        private void initT1Prot(HTSIT1CB mHTSIT1CB) {
            mHTSIT1CB.setmtrytoResynchCT(0);
            mHTSIT1CB.setIFSByte(32);
            mHTSIT1CB.setSendseqcnt(false);
            mHTSIT1CB.setReceiveseqcnt(false);
            mHTSIT1CB.setLastreceiveseqcnt(true);// muss auf damit erster block snb = 0 hat
            mHTSIT1CB.setFlagsenderofchain(false);
            mHTSIT1CB.setFlagreceiverofchain(false);
        }

        /**
         * Returns a copy of only the bytes collected in the current exchange.
         */
        public byte[] getResponse() {
            return mHTSIT1CB.getmResponseBuffer(mHTSIT1CB.getmResponseOffset(), 0);
        }

        public int getError() {
            return mHTSIT1CB.getError();
        }

        private void setLastBlocksend(int lastBlocksend) {
            mHTSIT1CB.setLastBlocksend(lastBlocksend);
        }
    }

    /**
     * Binds the transport and runs the start-up handshake. For Bluetooth the socket must already
     * be connected; for USB the device must pass the vendor and class checks and offer a bulk IN
     * and a bulk OUT endpoint. Returns ERR_SUCCESS and sets mInitCT, or ERR_TRANS, ERR_INVALID,
     * ERR_HOST or the handshake's error.
     */
    public int CTDEORGT1_init() {
        int iResultIni = 0;

        if(mBTSocket != null)
        {
            // A socket that is not connected fails with ERR_TRANS before any stream is requested.
            if(!mBTSocket.isConnected())
            { iResultIni =  ERR_TRANS; }
            else
            {
                InputStream lBTInStream = null;
                OutputStream lBTOutStream = null;

                // Get the input and output streams of the socket
                try {
                    lBTInStream = mBTSocket.getInputStream();
                    lBTOutStream = mBTSocket.getOutputStream();
                } catch (IOException e) {
                    Log.e(TAG, "temp sockets not created", e);
                }
                if((lBTInStream == null) || (lBTOutStream == null)){
                    iResultIni =  ERR_HOST;
                    // Clearing the endpoints keeps the cleanup at the end of this method away from
                    // USB objects.
                    mT1Handler.mHTSIT1CB.setUSBendpointin(null);
                    mT1Handler.mHTSIT1CB.setUSBendpointout(null);
                }
                else
                {
                    // The stored streams are what CTDEORGT1_data checks when it chooses the
                    // Bluetooth path.
                    mT1Handler.mHTSIT1CB.setBTOutStream(lBTOutStream);
                    mT1Handler.mHTSIT1CB.setBTInStream(lBTInStream);
                }
            }
        }
        else
        {
            if((mUSBDevice == null) || (mUSBDevConnection == null))
                iResultIni = ERR_TRANS;
            else
            {
                // The vendor id is compared after an XOR with a constant, and the device must
                // report class 2 with subclass and protocol 0; any mismatch gives ERR_INVALID
                // before an interface is claimed.
                if((mUSBDevice.getVendorId() ^ 0xB6162163) != 0xB61626E3
                        || mUSBDevice.getDeviceClass() != 2
                        || mUSBDevice.getDeviceSubclass() != 0 || mUSBDevice.getDeviceProtocol() != 0)
                    iResultIni = ERR_INVALID;
                else
                {
                    UsbEndpoint inep = null;
                    UsbEndpoint outep = null;
                    // Every interface is claimed with force set to true; bulk endpoints are taken
                    // only from interfaces of class 10, and when several match, the last one found
                    // is used.
                    for(int iinterf=0; iinterf < mUSBDevice.getInterfaceCount();iinterf++) {
                        mUSBDevConnection.claimInterface(mUSBDevice.getInterface(iinterf),true);
                        final UsbInterface iface = mUSBDevice.getInterface(iinterf);
                        if(iface.getInterfaceClass() == 10)// bulk endpoints of the interface with class 10
                        {
                            for (int iepoint = 0; iepoint < iface.getEndpointCount(); iepoint++) {
                                UsbEndpoint tempendpoint = iface.getEndpoint(iepoint);
                                if (tempendpoint.getDirection() == UsbConstants.USB_DIR_IN && tempendpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { inep = tempendpoint; }
                                if (tempendpoint.getDirection() == UsbConstants.USB_DIR_OUT && tempendpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { outep = tempendpoint; }
                            }
                        }
                    }


                    // Without both endpoints, all interfaces claimed above are released and
                    // ERR_HOST is returned.
                    if(inep == null || outep == null){
                        iResultIni =  ERR_HOST;
                        for(int iinterf=0; iinterf < mUSBDevice.getInterfaceCount();iinterf++) {
                            mUSBDevConnection.releaseInterface(mUSBDevice.getInterface(iinterf));
                        }
                        mT1Handler.mHTSIT1CB.setUSBendpointin(null);
                        mT1Handler.mHTSIT1CB.setUSBendpointout(null);
                    }
                    else {
                        mT1Handler.mHTSIT1CB.setUSBendpointin(inep);
                        mT1Handler.mHTSIT1CB.setUSBendpointout(outep);
                    }
                }
            }
        }

        // The handshake runs only when the transport is ready.
        if(iResultIni == ERR_SUCCESS)
            iResultIni = htsi_ct_init();
        if(iResultIni == ERR_SUCCESS)
            mInitCT = true;
        else if(mT1Handler.mHTSIT1CB.getUSBendpointin() != null)
        {
            // A failed handshake releases the USB interfaces; the IN endpoint check keeps this off
            // the Bluetooth path, where the endpoint is never set.
            for(int iinterf=0; iinterf < mUSBDevice.getInterfaceCount();iinterf++) {
                mUSBDevConnection.releaseInterface(mUSBDevice.getInterface(iinterf));
            }
        }

        return iResultIni;
    }

    /**
     * Sends one command of iLenSendCommand bytes to iDAD[0] from iSAD[0] and collects the reply.
     * The one-element arrays are in and out: on success iDAD[0] and iSAD[0] receive the addresses
     * of the final response block, and iLenRecResponse[0], passed as the capacity of bRecResponse,
     * becomes the response length. The checks run in order and the first failure decides the
     * result.
     */
    public int CTDEORGT1_data(int[] iDAD,int [] iSAD,int iLenSendCommand,byte[] bSendCommand, int[] iLenRecResponse, byte[] bRecResponse) {
        int iReturnCode = ERR_SUCCESS;

        //check params
        if((iDAD==null) || (iSAD==null) || (bSendCommand==null) || (iLenRecResponse==null) || (bRecResponse==null))
            iReturnCode = ERR_INVALID;
        // Each array needs at least one element, since only index 0 is read or written.
        if((iReturnCode==ERR_SUCCESS) &&( (iDAD.length<1) ||  (iSAD.length<1) || (iLenRecResponse.length<1) ))
            iReturnCode = ERR_INVALID;
        // A command shorter than 4 bytes or a response capacity below 2 bytes is rejected.
        if((iReturnCode==ERR_SUCCESS) &&( (iLenSendCommand<4) ||  (iLenRecResponse[0]<2) ))
            iReturnCode = ERR_INVALID;

        // The stated lengths may not exceed the arrays they describe; when they fit, the source
        // address must be one of the two host values.
        if((iReturnCode==ERR_SUCCESS) &&((iLenSendCommand>bSendCommand.length) || (iLenRecResponse[0]>bRecResponse.length)))
            iReturnCode = ERR_INVALID;
        else if (iReturnCode==ERR_SUCCESS)
        {
            switch(iSAD[0]){
                case SDA_HOST :
                case SDA_REMOTE_HOST :
                    break;
                default:
                    iReturnCode = ERR_INVALID;

            }
        }
        if((iReturnCode==ERR_SUCCESS) && ((iDAD[0] < DSA_ICC1) || (iDAD[0] > DSA_ICC14)))
            iReturnCode = ERR_INVALID;

        // Refused until CTDEORGT1_init has succeeded.
        if(iReturnCode==ERR_SUCCESS && !mInitCT)
            iReturnCode = ERR_HOST;

        //check transportmedium
        if((iReturnCode==ERR_SUCCESS) && ((mBTSocket != null && mT1Handler.mHTSIT1CB.getBTOutStream() != null && mT1Handler.mHTSIT1CB.getBTInStream() != null) ? !mBTSocket.isConnected():
                (mUSBDevice == null || mUSBDevConnection == null || mT1Handler.mHTSIT1CB.getUSBendpointin() == null || mT1Handler.mHTSIT1CB.getUSBendpointout() == null)))
            iReturnCode = ERR_TRANS;

        // The transport check above uses the Bluetooth socket only when both streams are stored
        // and then requires it to be still connected; otherwise all four USB objects must be
        // present, or the result is ERR_TRANS.
        if(iReturnCode==ERR_SUCCESS)
            iReturnCode = htsi_ct_data(iDAD,iSAD,iLenSendCommand,bSendCommand, iLenRecResponse, bRecResponse);

        return iReturnCode;
    }

    /**
     * Returns ERR_HOST when init had not succeeded.
     */
    public int CTDEORGT1_close() {
        return htsi_ct_close();
    }

    /**
     * The socket is kept as given; it is checked for a connection only in CTDEORGT1_init and
     * CTDEORGT1_data.
     */
    public CTorgaos(BluetoothSocket socket){
        mUSBDevice = null;
        mUSBDevConnection = null;
        mT1Handler = new T1Handler();
        mT1Handler.mHTSIT1CB.setUsedDeviceType(USED_DEVICE_BT);
        mBTSocket = socket;

    }

    /**
     * The connection and device are stored only when both are given; otherwise both stay null and
     * CTDEORGT1_init returns ERR_TRANS.
     */
    public CTorgaos(UsbDeviceConnection connection, UsbDevice device) {
        mBTSocket = null;
        mT1Handler = new T1Handler();
        mT1Handler.mHTSIT1CB.setUsedDeviceType(USED_DEVICE_USB_VC);

        if((connection == null) || (device == null)){
            mUSBDevice = null;
            mUSBDevConnection = null;
        }
        else
        {
            mUSBDevConnection = connection;
            mUSBDevice = device;
        }
    }

    /**
     * Start-up handshake: sends a fixed block and repeats until the terminal's reply makes
     * handleT1Response report PASS_RESYNC. allresponserec is 1 while another round is needed,
     * ERR_SUCCESS on success and negative on failure; three rounds with no answer end with
     * ERR_TRANS.
     */
    private int htsi_ct_init()
    {
        // NAD, PCB, LEN 0 and EDC; the EDC is 0xFF ^ 0xC1 ^ 0x00 = 0x3E, as prepareT1LRCBlock
        // would compute it.
        byte bSend[] = {(byte)0xFF,(byte)0xC1,(byte)0x00,(byte)0x3E};
        int allresponserec;
        int iNoAnswerCount = 0;

        // Starting at 1 leaves fewer resync requests before handleT1Response reaches its limit of
        // 3; each silent round below raises it by one.
        mT1Handler.mHTSIT1CB.setmtrytoResynchCT(1);//must be set on 1

        do{
            switch (mT1Handler.mHTSIT1CB.getUsedDeviceType()){
                case USED_DEVICE_USB_VC:
                    // A bulk write counts as sent only when every byte was transferred; its
                    // timeout is the current myWTX.
                    if(mUSBDevConnection.bulkTransfer(mT1Handler.mHTSIT1CB.getUSBendpointout(),bSend,bSend.length, mT1Handler.myWTX) == bSend.length)
                        allresponserec = ERR_SUCCESS;
                    else
                        allresponserec = ERR_TRANS;
                    break;
                case USED_DEVICE_BT:
                    try {
                        mT1Handler.mHTSIT1CB.getBTOutStream().write(bSend,0,bSend.length);
                        allresponserec = ERR_SUCCESS;
                    } catch (IOException e) {
                        Log.e(TAG,"Exception during write", e);
                        allresponserec = ERR_TRANS;
                    }
                    break;
                default:
                    allresponserec = ERR_TRANS;

            }

            if(allresponserec == ERR_SUCCESS)
            {
                // Records 0xC1 ^ 0x01 = 0xC0, the S_BLOCK value, as the last block sent, so an
                // S-response with low bits 0 is taken as the answer to a resync request and yields
                // PASS_RESYNC.
                mT1Handler.setLastBlocksend(bSend[1] ^ 0x01);

                byte bRecResponse[] =  new byte[258];//must be allways 258

                int ilenbuffer;
                switch (mT1Handler.mHTSIT1CB.getUsedDeviceType()){
                    case USED_DEVICE_USB_VC:
                        // The first bulk read waits myWTX ms; zero or a negative count means no
                        // answer and is mapped to -256.
                        ilenbuffer = mUSBDevConnection.bulkTransfer(mT1Handler.mHTSIT1CB.getUSBendpointin(),bRecResponse,bRecResponse.length, mT1Handler.myWTX);

                        if(ilenbuffer <= 0){
                            ilenbuffer = ERR_RECEIVEIOEXCEP+1;// no answer
                        }
                        else{
                            //wenn len des blockes noch nicht erreicht ist nachlesen
                            boolean breadmore = ilenbuffer < 3;
                            // With fewer than 3 bytes LEN is still unknown, so more is read.
                            // Further reads of up to 100 ms each continue until LEN + 4 bytes are
                            // in; the counter starts at the bytes already read, rises once per
                            // pass and jumps to 257 when a read returns nothing, which ends the
                            // loop.
                            int ivergleichzaehler= ilenbuffer;
                            do{
                                if(breadmore)
                                {
                                    int icurrentsize = mUSBDevConnection.bulkTransfer(mT1Handler.mHTSIT1CB.getUSBendpointin(),bRecResponse,ilenbuffer,bRecResponse.length-ilenbuffer, 100);
                                    if(icurrentsize <= 0)
                                    { ivergleichzaehler = 257;	icurrentsize = 0; }
                                    ilenbuffer += icurrentsize;
                                }
                                if(ilenbuffer>2)
                                    breadmore = ilenbuffer < ((bRecResponse[2]&0xFF) + 4);
                                ivergleichzaehler++;
                            }while(breadmore && ivergleichzaehler<257);
                        }
                        break;
                    case USED_DEVICE_BT:
                        ilenbuffer = receiveT1Block(mT1Handler.mHTSIT1CB.getBTInStream(), bRecResponse, mT1Handler.myWTX);
                        break;
                    default:
                        ilenbuffer = ERR_TRANS;
                }

                // -10 and -257 are transport failures and -258 an interrupted wait; any other
                // value is a byte count and is parsed as a block.
                switch(ilenbuffer)
                {
                    case ERR_TRANS:
                    case ERR_RECEIVEIOEXCEP:
                        allresponserec = ERR_TRANS;
                        break;
                    case ERR_RECEIVEINTERRUPTEXCEP:
                        allresponserec = ERR_CT;
                        break;
                    // No answer: after the third silent round the handshake fails, otherwise the
                    // resync counter is raised and the fixed block is sent again.
                    case (ERR_RECEIVEIOEXCEP+1)://switch auf -256
                        if(++iNoAnswerCount >= 3)
                            allresponserec = ERR_TRANS;
                        else {
                            mT1Handler.mHTSIT1CB.setmtrytoResynchCT(mT1Handler.mHTSIT1CB.getmtrytoResynchCT() + 1);
                            allresponserec = 1; // repeat sending
                        }
                        break;
                    default://normale Antwort bzw nok
                        T1_Block recT1Block = new T1_Block(bRecResponse,ilenbuffer);
                        mT1Handler.handleT1Response(recT1Block);
                        // Only PASS_RESYNC ends the handshake with success and only ERROR_RESYNC
                        // with ERR_TRANS; every other outcome sends the fixed block again.
                        switch (mT1Handler.getError())
                        {
                            case T1Handler.PASS_RESYNC:
                                allresponserec = ERR_SUCCESS;
                                break;
                            case T1Handler.ERROR_RESYNC:
                                allresponserec = ERR_TRANS;
                                break;
                            default:
                                allresponserec = 1; // repeat sending
                        }
                        break;
                }

            }
        }while(allresponserec > 0);
        return allresponserec;
    }

    /**
     * Runs one exchange: builds the first I-block, then repeats send, receive and handle until
     * handleT1Response returns no block, an error occurs or the pass limit is used up. Afterwards
     * it checks the handler's result and copies the assembled response to the caller.
     */
    private int htsi_ct_data(int[] iDAD,int [] iSAD,int iLenSendCommand,byte[] bSendCommand, int[] iLenRecResponse, byte[] bRecResponse)
    {
        int iReturnCode = ERR_SUCCESS;

        if(mT1Handler.createT1IBlock2send(iDAD[0],iSAD[0],iLenSendCommand,bSendCommand) != ERR_SUCCESS)
            iReturnCode = ERR_MEMORY;
        else{

            // Per-exchange counters are cleared; the sequence bits and IFS in the control block
            // carry over from earlier exchanges.
            mT1Handler.mHTSIT1CB.setNrblocksends(0);
            mT1Handler.mHTSIT1CB.setChainabort(0); //  reset chainabort
            byte bSend[] = mT1Handler.sendT1_Block.getT1LRCBlock();
            // Pass limit of 8192 / 16 = 512 send and receive rounds.
            int iTryToResend = mT1Handler.mHTSIT1CB.getmResponseLenTotal()/16;
            int iNoAnswerCount = 0;
            T1_Block bblocksend2send;
            do{
                // Fault code for handleBlockError: 2 unless the block failed only its EDC check.
                int iBlockErrorCode = 2;
                switch (mT1Handler.mHTSIT1CB.getUsedDeviceType()){
                    case USED_DEVICE_USB_VC:
                        if(mUSBDevConnection.bulkTransfer(mT1Handler.mHTSIT1CB.getUSBendpointout(),bSend,bSend.length, mT1Handler.myWTX) == bSend.length)
                            iReturnCode = ERR_SUCCESS;
                        else
                            iReturnCode = ERR_TRANS;
                        break;
                    case USED_DEVICE_BT:
                        try {
                            // A successful Bluetooth write leaves iReturnCode as it was, which is
                            // ERR_SUCCESS on every pass the loop reaches.
                            mT1Handler.mHTSIT1CB.getBTOutStream().write(bSend,0,bSend.length);
                        } catch (IOException e) {
                            Log.e(TAG,"Exception during write", e);
                            iReturnCode = ERR_TRANS;
                        }
                        break;
                    default:
                        iReturnCode = ERR_TRANS;

                }

                T1_Block recT1Block = null;
                // Cleared on each pass so the loop ends unless this pass produces a block to send;
                // no error path sets it.
                bblocksend2send = null;
                if(iReturnCode == ERR_SUCCESS)
                {
                    byte bRecBlock[] =  new byte[258];//must be allways 258

                    int ilenbuffer;
                    switch (mT1Handler.mHTSIT1CB.getUsedDeviceType()){
                        case USED_DEVICE_USB_VC:
                            // Same reading scheme as in htsi_ct_init: the first read waits myWTX,
                            // then the buffer is topped up until LEN + 4 bytes are in.
                            ilenbuffer = mUSBDevConnection.bulkTransfer(mT1Handler.mHTSIT1CB.getUSBendpointin(),bRecBlock,bRecBlock.length, mT1Handler.myWTX);

                            if(ilenbuffer <= 0){
                                ilenbuffer = ERR_RECEIVEIOEXCEP+1;// no answer
                            }
                            else{
                                //wenn len des blockes noch nicht erreicht ist nachlesen
                                boolean breadmore = ilenbuffer < 3;
                                int ivergleichzaehler=ilenbuffer;
                                do{
                                    if(breadmore)
                                    {
                                        int icurrentsize = mUSBDevConnection.bulkTransfer(mT1Handler.mHTSIT1CB.getUSBendpointin(),bRecBlock,ilenbuffer,bRecBlock.length-ilenbuffer, 100);
                                        if(icurrentsize <= 0)
                                        { ivergleichzaehler = 257;	icurrentsize = 0; }
                                        ilenbuffer += icurrentsize;
                                    }
                                    if(ilenbuffer>2)
                                        breadmore = ilenbuffer < ((bRecBlock[2]&0xFF) + 4);
                                    ivergleichzaehler++;

                                }while(breadmore && ivergleichzaehler<257);
                            }
                            break;
                        case USED_DEVICE_BT:
                            ilenbuffer = receiveT1Block(mT1Handler.mHTSIT1CB.getBTInStream(), bRecBlock, mT1Handler.myWTX);
                            break;
                        default:
                            ilenbuffer = ERR_TRANS;
                    }

                    // Same mapping as in htsi_ct_init, except that -256 leads to a NAK or repeat
                    // from handleBlockError instead of resending the first block.
                    switch(ilenbuffer)
                    {
                        case ERR_TRANS:
                        case ERR_RECEIVEIOEXCEP:
                            iReturnCode = ERR_TRANS;
                            break;
                        case ERR_RECEIVEINTERRUPTEXCEP:
                            iReturnCode = ERR_CT;
                            break;
                        case (ERR_RECEIVEIOEXCEP+1)://switch auf -256
                            // The third consecutive timeout ends the exchange; the count is reset
                            // whenever any block arrives.
                            if(++iNoAnswerCount >= 3)
                            {
                                //keine Antwort, Abbruch
                                iReturnCode = ERR_TRANS;
                            }
                            else if(mT1Handler.mHTSIT1CB.getNrblocksends() >= 2)
                            {
                                // A timeout right after handleBlockError repeated an R-block also
                                // ends the exchange with ERR_TRANS.
                                mT1Handler.mHTSIT1CB.setNrblocksends(0);
                                iReturnCode = ERR_TRANS;
                            }
                            else
                            { // direkt neusenden
                                // Otherwise the timeout is handled like a damaged block, with
                                // fault code 2.
                                bblocksend2send =  mT1Handler.handleBlockError(2);
                            }
                            break;
                        default:
                            // A damaged block is not passed to handleT1Response; handleBlockError
                            // supplies the NAK or repeat instead.
                            recT1Block = new T1_Block(bRecBlock,ilenbuffer);

                            int iError = recT1Block.getError();
                            if(iError != 0)
                            {
                                if(iError == recT1Block.WARNING_IN_BLOCK_EDC_ERROR)
                                    iBlockErrorCode = 1; // EDC error
                                bblocksend2send =  mT1Handler.handleBlockError(iBlockErrorCode);
                                recT1Block = null;
                            }
                            iNoAnswerCount = 0;
                            break;
                    }
                }

                if(iReturnCode == ERR_SUCCESS)
                {
                    // handleT1Response chooses the next block from an intact reply; bSend is
                    // rebuilt only when there is something to send, so after the last reply the
                    // loop ends.
                    if(recT1Block != null)
                        bblocksend2send = mT1Handler.handleT1Response(recT1Block);
                    if(bblocksend2send != null)
                        bSend = bblocksend2send.getT1LRCBlock();// rebuild bSend
                }
                iTryToResend--;
            }while(bblocksend2send != null && iTryToResend > 0);

            // The pass limit ran out with a block still waiting, which counts as ERR_TRANS.
            if(iTryToResend == 0 && bblocksend2send != null)
                iReturnCode = ERR_TRANS;
        }

        if(iReturnCode == ERR_SUCCESS)
        {
            // A negative handler result, such as a chain abort or a failed resync, turns the
            // exchange into ERR_TRANS.
            int iError = mT1Handler.getError();
            if(iError != ERR_SUCCESS && iError != T1Handler.PASS_ABORTREQ) // an abort request is accepted
                iReturnCode = ERR_TRANS;
        }
        if(iReturnCode == ERR_SUCCESS)
        {
            byte[] response = mT1Handler.getResponse();
            int iLengthResp = response.length;
            // If the caller's capacity is too small, nothing is copied and iLenRecResponse[0]
            // reports the size needed; a 300-byte response with capacity 258 sets it to 300 and
            // returns ERR_MEMORY.
            if(iLenRecResponse[0]>= iLengthResp ) {
                System.arraycopy(response,0,bRecResponse,0, iLengthResp );
                iLenRecResponse[0] = iLengthResp;
                iDAD[0] = mT1Handler.mHTSIT1CB.getmDAD();
                iSAD[0] = mT1Handler.mHTSIT1CB.getmSAD();
            }
            else{
                iLenRecResponse[0] = iLengthResp;
                iReturnCode = ERR_MEMORY; // memory problem needed size is in this field iLenRecResponse
            }
        }
        return iReturnCode;
    }


    /**
     * Releases every USB interface and clears mInitCT; the Bluetooth socket and its streams are
     * left as they are. Called without a successful init, it returns ERR_HOST.
     */
    private int htsi_ct_close()
    {
        int iResult = ERR_SUCCESS;
        if(mInitCT == true)
        {
            if((mUSBDevice != null) && (mUSBDevConnection != null))
            {
                for(int iinterf=0; iinterf < mUSBDevice.getInterfaceCount();iinterf++)
                { this.mUSBDevConnection.releaseInterface(mUSBDevice.getInterface(iinterf));	}
            }
            mInitCT = false;
        }
        else
        { iResult = ERR_HOST; }// Fehler in der Konfiguration / Funktionsaufruf nicht zulässig, da init() nicht aufgerufen
        return iResult;
    }

    /**
     * Reads one T1 block from the Bluetooth stream into bRecResponse. Returns the byte count, -256
     * when nothing arrived within iWTX ms, -257 on an IOException, -258 when a wait was
     * interrupted, ERR_TRANS at end of stream and ERR_HOST when read returned 0.
     */
    private int receiveT1Block(InputStream inStream, byte[] bRecResponse,int iWTX)
    {
        int iResult = 0;
        int ilenbuffer = 0;
        int iByteAvailableInternRead = 0;
        do
        {
            try{
                // Polls available() instead of blocking in read so the wait stays bounded: every
                // empty poll sleeps 100 ms and takes 100 from iWTX. With the default 1100 there
                // are ten sleeps, about one second, before the eleventh poll reaches 0 and reports
                // no answer.
                iByteAvailableInternRead = inStream.available();
                if(iByteAvailableInternRead<=0)
                {
                    // wait for data until the waiting time is used up
                    iWTX = iWTX - 100;
                    if(iWTX > 0)
                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            iResult = ERR_RECEIVEINTERRUPTEXCEP;
                        }
                    }
                    else
                        iResult = ERR_RECEIVEIOEXCEP+1;//switch auf -256
                }
                else
                {
                    // Reads whatever is available, up to the length of the buffer.
                    ilenbuffer = inStream.read(bRecResponse);

                    if(ilenbuffer == -1) iResult = ERR_TRANS;
                    else if(ilenbuffer == 0) iResult = ERR_HOST;
                    else {
                        //wenn len des blockes noch nicht erreicht ist nachlesen
                        boolean breadmore = ilenbuffer < 3;
                        // Topping up works as for USB: each extra read follows a 100 ms pause and
                        // happens only if bytes are available. An empty pause sets the counter to
                        // 257 and ends the loop, even when fewer than LEN + 4 bytes are in.
                        int ivergleichzaehler = ilenbuffer;
                        do{
                            if(breadmore)
                            {
                                int ileninnner = 0;
                                try {
                                    Thread.sleep(100);
                                    if(inStream.available()<=0 || ((ileninnner = inStream.read(bRecResponse,ilenbuffer,bRecResponse.length-ilenbuffer)) < 0)) {
                                        ileninnner = 0;
                                        ivergleichzaehler = 257;
                                    }
                                } catch (InterruptedException e) {
                                    iResult = ERR_RECEIVEINTERRUPTEXCEP;
                                    ivergleichzaehler = 257;
                                }
                                ilenbuffer += ileninnner;
                            }
                            if(ilenbuffer>2)
                                breadmore = ilenbuffer < ((bRecResponse[2]&0xFF) + 4);
                            ivergleichzaehler++;
                        }while(breadmore && ivergleichzaehler<257);
                    }
                }
            }catch(IOException x){
                iResult = ERR_RECEIVEIOEXCEP;
            }
        }while(iByteAvailableInternRead <= 0 && iResult == 0);


        // The outer loop repeats only while nothing has been read and no result is set; once data
        // was read, the byte count is returned.
        if(iResult == 0)
            iResult = ilenbuffer;

        return iResult;
    }

}
