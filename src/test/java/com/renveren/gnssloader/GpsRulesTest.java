/*
 * Robolectric unit tests that drive the parsing and sending rules directly. feed pushes a line
 * byte by byte into Gps.getLocation, and the assertions read what the parser stored: option dates,
 * version fields, preferences or transfer state. setUp replaces GpsThread's static command list
 * with one that records each outgoing buffer in sent, so the firmware-portion test can inspect
 * exact frames. tearDown sets the static to null again so it does not carry into other tests. Each
 * test gets a fresh Gps on a GpsService built by Robolectric.
 */
package com.renveren.gnssloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renveren.gnssloader.host.Mb2Board.withChecksum;

import android.content.Intent;
import android.location.Location;

import com.renveren.gnssloader.Fragment.FirmwareLoadingFragment;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: reply parsing, the NMEA checksum, option dates, firmware portions. */
@RunWith(RobolectricTestRunner.class)
public class GpsRulesTest {
    private Gps gps;
    private final List<byte[]> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // Points the static application instance at the Robolectric application before any Gps or
        // GpsService is created.
        GnssLoaderApplication.INSTANCE = (GnssLoaderApplication) RuntimeEnvironment.getApplication();
        // putCommand copies exactly size bytes of each buffer, so later reuse of the buffer cannot
        // change what was recorded.
        GpsThread.mListOfGpsCommands = new ListOfBlazeCommands('A', new BluetoothSocketExt(BluetoothSocketExt.serialPortInterface)) {
            @Override
            public void putCommand(byte[] buffer, int size) {
                sent.add(Arrays.copyOf(buffer, size));
            }
        };
        gps = new Gps(Robolectric.setupService(GpsService.class));
    }

    @After
    public void tearDown() {
        GpsThread.mListOfGpsCommands = null;
    }

    private void feed(String line) {
        Location location = new Location("gps");
        for (byte b : line.getBytes()) {
            // b & 0xff passes each byte as 0 to 255, so bytes above 127, as in binary replies,
            // never arrive as negative values.
            gps.getLocation(b & 0xff, location);
        }
    }

    @Test
    public void optionRepliesGiveDatesPermanentAndBadChecksumsAreDropped() {
        // Dates arrive as DDMMYYYY and come out as MM/DD/YYYY, e.g. 31122027 as 12/31/2027, and
        // PERM gives "permanent". The F line has a wrong checksum and the 7 line has none, so both
        // are dropped and their fields stay null, which the info text turns into "".
        feed(withChecksum("$PASHR,OPTION,J,OPT,EXP,31122027"));
        feed(withChecksum("$PASHR,OPTION,3,OPT,PERM"));
        feed(withChecksum("$PASHR,OPTION,C,OPT,EXP,01022028"));
        feed("$PASHR,OPTION,F,OPT,EXP,01012030*00\r\n");
        feed("$PASHR,OPTION,7,OPT,EXP,01012030\r\n");
        assertEquals("12/31/2027", Options.getDateTxt(gps.getDateRtkOptions().mFullRtk));
        assertEquals("permanent", Options.getDateTxt(gps.getDateRtkOptions().m30x30Rtk));
        assertEquals("CenterPoint RTX 02/01/2028", Options.getInfoOptionCPRTX(gps.getDateRtxOptions().mCPRtx));
        assertNull(gps.getDateRtkOptions().mFlyingRtk);
        assertNull(gps.getDateRtkOptions().m7x2Rtk);
        assertEquals("", Options.getInfoOptionFlyingRtk(null));
    }

    @Test
    public void nmeaChecksumIsTheXorBetweenDollarAndStar() {
        // withChecksum appends the XOR of the bytes between $ and *. The *00 frame fails that
        // comparison, and a frame with no * at all also fails.
        byte[] good = withChecksum("$PASHR,ACK").getBytes();
        byte[] bad = "$PASHR,ACK*00\r\n".getBytes();
        assertTrue(gps.CheckNmeaMsg(good, good.length));
        assertFalse(gps.CheckNmeaMsg(bad, bad.length));
        assertFalse(gps.CheckNmeaMsg("$PASHR,ACK\r\n".getBytes(), 12));
    }

    @Test
    public void ridReplyGivesFirmwareAndSerialWithoutTheChecksum() {
        // A zero timeout returning true shows that the feed already marked the RID reply as
        // processed.
        feed(withChecksum("$PASHR,RID,MB2,46.0,,,-,,5123A00456"));
        assertEquals("46.0", gps.getMslFwVersion());
        assertEquals("5123A00456", gps.getProductSerialNumber());
        assertTrue(gps.waitEndingPashqRid1Processing(0));
    }

    @Test
    public void anOptionLetterAtTheEndOfTheOptionStringCountsAndAMarkerNearTheEndIsRead() {
        // In the options field NNC the last letter C still counts, filling the same date field
        // that the C option reply fills. The ABC@ reply checks that parsing carries on through to
        // the serial number.
        feed(withChecksum("$PASHR,RID,MB2,46.0,,,NNC,,5123A00456"));
        assertNotNull(gps.getDateRtxOptions().mCPRtx);
        feed(withChecksum("$PASHR,RID,MB2,46.0,,,ABC@,,5123A00457"));
        assertEquals("5123A00457", gps.getProductSerialNumber());
    }

    @Test
    public void positionBandRecordingAndAntennaSentencesReachTheirParsers() {
        // 4807.038 N is 48 degrees plus 7.038 minutes: 48 + 7.038 / 60 = 48.1173.
        feed(withChecksum("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
        assertEquals(48.1173, gps.pos.mLat, 0.0001);
        feed(withChecksum("$PASHR,GL1,ON"));
        assertEquals(1, gps.getRadioFrequenceband(Gps.TypeRadioFrequenceBand.RF_L1));
        feed(withChecksum("$PASHR,REC,Y"));
        assertEquals(Gps.RawDataRecordingMode.Y_MODE, gps.getRawDataRecordingMode());
        feed(withChecksum("$PASHR,AST,EXT,CON,45"));
        assertEquals(45, gps.getExternalAntennaRfSignalLevel());
    }

    @Test
    public void aBinaryFileBlockReplyIsWrittenToTheTransferFile() throws Exception {
        File out = File.createTempFile("atl", ".log");
        // A path under a regular file cannot be opened, so the first start returns false, while
        // the temp file itself succeeds.
        assertFalse(gps.startFileTransfer(new File(out, "x").getPath(), 4));
        assertTrue(gps.startFileTransfer(out.getPath(), 4));
        // length 4, last block, index 0, the data (a '$' and a line end among it), one byte after
        feed("$PASHR,FIL,GET,\0\4\0\0\0\0\0$\n\1\2\0");
        // The data holds '$' and '\n' yet is read whole, so the block is taken by its length
        // field, not by line ends. The output is exactly the four data bytes.
        assertTrue(gps.isEndTransferFile());
        assertArrayEquals(new byte[] {'$', '\n', 1, 2}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aDcolPacketWithTheLargestBodyStatesItsDataCount() {
        Trimble.DCOLPacketWriter writer = new Trimble.DCOLPacketWriter(Trimble.DCOLPacketWriter.Subtype.RTX, Trimble.DCOLPacketWriter.Command.RTCM_BINARY);
        writer.setBody(new byte[writer.getMaxBodySize()], writer.getMaxBodySize());
        byte[] packet = new byte[262];
        // read returns the packet length, and that length minus 6 must equal the unsigned byte at
        // index 3. The & 0xff keeps a count above 127 positive.
        assertEquals(writer.read(packet, packet.length) - 6, packet[3] & 0xff);
    }

    @Test
    public void anAntennaNameCommandBeforeTheStartCommandIsIgnored() {
        // The test passes if onStartCommand returns without throwing when the antenna-name command
        // reaches a service that never got its start command.
        Robolectric.setupService(GpsService.class).onStartCommand(new Intent()
                .putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_SEND_EXTERNAL_ANTENNA_NAME), 0, 1);
    }

    @Test
    public void trsReplyStoresTeriasatInstalledWithVersionOrNotInstalled() {
        // A first field of 1 stores "installed" plus version 2.1.0; a later reply with 0 clears
        // the installed flag.
        feed(withChecksum("$PASHR,TRS,1,2.1.0,01/01/2025,1"));
        assertTrue(PreferenceStore.getStatusTeriasat(RuntimeEnvironment.getApplication()));
        assertEquals("2.1.0", PreferenceStore.getTeriasatVersionNumber(RuntimeEnvironment.getApplication()));
        feed(withChecksum("$PASHR,TRS,0"));
        assertFalse(PreferenceStore.getStatusTeriasat(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void filWrtReplyCodesMapToTransferErrors() {
        // Code 0 maps to no error, 5 to a bad checksum and 8 to a bad file position, and a reply
        // with no code gives an unknown error.
        gps.ParseFilWrtMessage(withChecksum("$PASHR,FIL,WRT,0"));
        assertEquals(Gps.ErrorTransferFileData.NO_ERROR, gps.getErrorTransferData());
        gps.ParseFilWrtMessage(withChecksum("$PASHR,FIL,WRT,5"));
        assertEquals(Gps.ErrorTransferFileData.BAD_CHECKSUM, gps.getErrorTransferData());
        gps.ParseFilWrtMessage(withChecksum("$PASHR,FIL,WRT,8"));
        assertEquals(Gps.ErrorTransferFileData.BAD_FILE_POSITION, gps.getErrorTransferData());
        gps.ParseFilWrtMessage(withChecksum("$PASHR,FIL,WRT"));
        assertEquals(Gps.ErrorTransferFileData.UNKNOWN_ERROR, gps.getErrorTransferData());
    }

    @Test
    public void firmwareIsSentInPortionsWithLengthFlagOffsetAndChecksum() throws Exception {
        File file = File.createTempFile("firmware", ".tar");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);
        WriteFirmwareFile writer = new WriteFirmwareFile(file.getPath());
        // The 3000 bytes go out as two portions: 2048 bytes with flag 1 at offset 0, then the last
        // 952 bytes with flag 0 at offset 2048 (2048 + 952 = 3000).
        assertEquals(WriteFirmwareFile.Error.NO_ERRORS, writer.sendPortionFile(WriteFirmwareFile.Operation.STANDART));
        assertEquals(WriteFirmwareFile.Error.NO_ERRORS, writer.sendPortionFile(WriteFirmwareFile.Operation.STANDART));
        assertTrue(writer.isEndFile());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        int[][] expected = {{2048, 1, 0}, {952, 0, 2048}};
        for (int p = 0; p < 2; p++) {
            byte[] frame = sent.get(p);
            int head = "$PASHS,FIL,WRT,DAT,".length();
            assertEquals("$PASHS,FIL,WRT,DAT,", new String(frame, 0, head));
            // After the text header each frame holds a 2-byte big-endian length, one flag byte, a
            // 4-byte big-endian offset, the data, one checksum byte, then CR LF.
            int length = ((frame[head] & 0xff) << 8) | (frame[head + 1] & 0xff);
            int offset = ((frame[head + 3] & 0xff) << 24) | ((frame[head + 4] & 0xff) << 16) | ((frame[head + 5] & 0xff) << 8) | (frame[head + 6] & 0xff);
            assertArrayEquals(expected[p], new int[] {length, frame[head + 2], offset});
            // The checksum is the low byte of the signed sum from the length field through the
            // data; the header text is not included.
            int sum = 0;
            for (int i = head; i < head + 7 + length; i++) {
                sum += frame[i];
            }
            assertEquals((byte) sum, frame[head + 7 + length]);
            assertEquals("\r\n", new String(frame, frame.length - 2, 2));
            copy.write(frame, head + 7, length);
        }
        assertArrayEquals(data, copy.toByteArray());
    }

    @Test
    public void firmwareFilesAreFoundByTarExtensionInAnyCase() throws Exception {
        File dir = Files.createTempDirectory("downloads").toFile();
        // An empty folder gives null rather than an empty array, and so does a folder that does
        // not exist. The extension match ignores case and skips other extensions.
        assertNull(FirmwareLoadingFragment.findFiles(dir.getPath(), ".tar"));
        new File(dir, "sp20_upgrade_1.TAR").createNewFile();
        new File(dir, "sp20_upgrade_2.zip").createNewFile();
        assertArrayEquals(new String[] {"sp20_upgrade_1.TAR"}, FirmwareLoadingFragment.findFiles(dir.getPath(), ".tar"));
        assertNull(FirmwareLoadingFragment.findFiles(new File(dir, "missing").getPath(), ".tar"));
    }
}
