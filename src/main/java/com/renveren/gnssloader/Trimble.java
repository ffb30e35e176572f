/*
 * Builds DCOL packets: STX, a status byte, a type byte, a length byte, the data, a checksum and
 * ETX. Dcol holds the layout constants and a checksum for a packet already in a buffer.
 * DCOLPacketWriter fills a fixed buffer with a subtype, an optional command and a body. The caller
 * then copies the finished packet out with read, or writes it to a stream with copyTo.
 */
package com.renveren.gnssloader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;

public class Trimble {
    public static class Dcol {
        public static final byte STX = 2;
        public static final byte ETX = 3;
        public static final byte EFILE_PACKET = -107;
        public static final int STX_OFFSET = 0;
        public static final int STATUS_OFFSET = 1;
        public static final int TYPE_OFFSET = 2;
        public static final int LENGTH_OFFSET = 3;
        public static final int DATA_OFFSET = 4;
        public static final int MIN_PACKET_SIZE = 6;
        public static final int MAX_PACKET_SIZE = 262;
        public static final int TAIL_SIZE = 2;

        /**
         * Sums the bytes from the status byte up to, but not including, the checksum and ETX, and
         * keeps the low 8 bits. For a 6-byte packet with status 0, type 0x99 and length 0, the sum
         * is -103, which is returned as 0x99.
         */
        public static byte buildChecksum(byte[] buffer, int packetSize) {
            int checkSum = 0;
            for (int i = 1; i < packetSize - TAIL_SIZE; i++) {
                checkSum += buffer[i];
            }
            return (byte) checkSum;
        }
    }
    public static class DCOLPacketWriter {
        private static final int MAX_PACKET_LENGTH = 262;
        private static final int TAIL_SIZE = 2;
        /**
         * 262 - 2 - 4 - 1 = 255 bytes, the most the length byte holds, and the subtype and command
         * bytes count against it.
         */
        private static final int MAX_DATA = MAX_PACKET_LENGTH - TAIL_SIZE - 4 - 1;
        private static final int STX_OFFSET = 0;
        private static final int STATUS_OFFSET = 1;
        private static final int TYPE_OFFSET = 2;
        private static final int LENGTH_OFFSET = 3;
        private static final int DATA_OFFSET = 4;

        public enum Type {
            GENERAL_MSG((byte) 0x99);
            private final byte mValue;

            Type(byte value) {
                mValue = value;
            }
        }

        public enum Subtype {
            RTX((byte) 11),
            GPS_OUTPUT((byte) 6),
            SPECTRA_OEM((byte) 10);
            private final byte mValue;

            Subtype(int value) {
                mValue = (byte) value;
            }

        }
        public enum Command {
            RTCM_BINARY((byte) 3),
            RE_ROUTE((byte) 0xb9);

            private final byte mValue;

            Command(int value) {
                mValue = (byte) value;
            }
        }

        /**
         * 262 bytes leave room for the largest packet: 4 header bytes + 255 data bytes + 2 tail
         * bytes = 261.
         */
        private int mSize = Dcol.MAX_PACKET_SIZE;
        private byte[] mBuffer = new byte[mSize];
        private int mDataCount;
        private int mHeaderSize;

        public DCOLPacketWriter(Subtype type, Command command) {
            mBuffer[STX_OFFSET] = Dcol.STX;
            mBuffer[STATUS_OFFSET] = 0;
            mBuffer[TYPE_OFFSET] = Type.GENERAL_MSG.mValue;
            mBuffer[DATA_OFFSET] = type.mValue;
            // mHeaderSize counts the subtype byte and the optional command byte; both sit at the
            // start of the data area and are included in the length byte.
            mHeaderSize = 1;
            if(command != null){
                mBuffer[DATA_OFFSET + mHeaderSize] = command.mValue;
                mHeaderSize++;
            }
            mDataCount = mHeaderSize;
        }

        public int getMaxBodySize() {
            return MAX_DATA - mHeaderSize;
        }

        /**
         * Set message body.  Overwrites the previous contents of this buffer.
         * @param body content to be set
         * @param dataLength size of the data content to be set
         */
        public void setBody(byte[] body, int dataLength) throws BufferOverflowException{
            // Resets to the header first, so each call replaces the previous body instead of
            // appending to it. With a command the header is 2 bytes and at most 253 body bytes
            // fit. A 10-byte body gives length 12, the checksum at index 16, ETX at 17 and an
            // 18-byte packet.
            mDataCount = mHeaderSize;
            if (dataLength > MAX_DATA - mDataCount) {
                throw new BufferOverflowException();
            }
            System.arraycopy(body, 0, mBuffer, DATA_OFFSET + mDataCount, dataLength);
            mDataCount += dataLength;
            // The length byte must be set before getChecksum runs, because it lies inside the
            // summed range.
            mBuffer[LENGTH_OFFSET] = (byte) mDataCount;
            byte checkSum = getChecksum();
            mBuffer[DATA_OFFSET + mDataCount] = checkSum;
            mBuffer[DATA_OFFSET + mDataCount + 1] = Dcol.ETX;
        }

        /**
         * Copy the packet to the start of out.
         * @param out destination buffer
         * @param maxLength available space in the destination buffer
         */
        public int read(byte[] out, int maxLength) throws BufferOverflowException {
            // Valid only after setBody; before it, the length, checksum and ETX bytes are not yet
            // written.
            int dataLength = mDataCount+ DATA_OFFSET+ TAIL_SIZE;
            if (dataLength > maxLength) {
                throw new BufferOverflowException();
            }
            System.arraycopy(mBuffer, 0, out, 0, dataLength);
            return dataLength;
        }

        public int copyTo(OutputStream os) throws IOException {
            int dataLength = mDataCount +DATA_OFFSET+ TAIL_SIZE;
            // Locking on the stream keeps this packet from interleaving with other writers that
            // lock the same stream object.
            synchronized (os) {
                os.write(mBuffer, 0, dataLength);
            }
            return dataLength;
        }

        private byte getChecksum() {
            int checkSum = 0;
            // Covers the same range as Dcol.buildChecksum for a packet of mDataCount + 6 bytes.
            for (int i = 1; i < mDataCount + DATA_OFFSET; i++) {
                checkSum += mBuffer[i];
            }
            return (byte) checkSum;
        }
    }
}
