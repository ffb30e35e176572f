/*
 * Answers the app over a socket through one acceptor thread and one reader thread per connection.
 * Each new connection replaces and closes the one before, so replies always go to the newest. The
 * reader keeps any unfinished line or file portion for the next read and passes whole text lines
 * to answer and $PASHS,FIL,WRT,DAT portions to writePortion; both read and change the shared board
 * state. Replies go through send, which is synchronized because the reader and restart threads can
 * both write to the current client.
 */
package com.renveren.gnssloader.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the handheld's internal MB2 GNSS board, a device this machine lacks. It serves
 * $GNSS_DEV_DIR/ttyHSL3 as a UNIX-domain socket, reads the $PASHS/$PASHQ sentences the app sends
 * and answers "$PASHR,...*hh" lines. Its state (serial number, firmware version, installed options,
 * Teriasat) is given by whoever starts it. It knows no option unlock code: every install is
 * refused (NAK); removing an option it holds works.
 */
public class Mb2Board implements AutoCloseable {
    private static final byte[] DAT_HEADER = "$PASHS,FIL,WRT,DAT,".getBytes(StandardCharsets.US_ASCII);
    private static final int DEFAULT_RATE = 9;
    /** Baud rate by $PASHS,PRT rate code (9 is 115,200, 12 is 921,600). */
    private static final int[] BAUD_RATES = {300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200,
            230400, 460800, 921600};
    private static final long RESTART_MS = 1000;

    public final String serialNumber;
    public volatile String firmwareVersion;
    /** Option ID to expiry ddmmyyyy, or "" for a permanent option. */
    public final Map<String, String> options = new LinkedHashMap<>();
    /** Teriasat version, null when Teriasat is not installed. */
    public final String teriasatVersion;
    /** Files the board holds, by name. */
    public final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
    /** Names of the files whose last portion has been written. */
    private final Set<String> whole = new HashSet<>();
    public volatile int rateCode = DEFAULT_RATE;
    public volatile int resets = 0;

    private final Path path;
    private final ServerSocketChannel server;
    private volatile SocketChannel client;
    private String openFile;

    /** options: "J:31122027,3:" (an empty date is permanent). */
    public Mb2Board(String serialNumber, String firmwareVersion, String options, String teriasatVersion) throws IOException {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.teriasatVersion = teriasatVersion;
        for (String option : options.split(",")) {
            if (!option.isEmpty()) {
                String[] parts = option.split(":", -1);
                this.options.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        String dir = System.getenv("GNSS_DEV_DIR");
        if (dir == null) {
            throw new IllegalStateException("GNSS_DEV_DIR is not set");
        }
        Files.createDirectories(Paths.get(dir));
        path = Paths.get(dir, "ttyHSL3");
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread acceptor = new Thread(this::accept, "Mb2Board");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel channel = server.accept();
                SocketChannel old = client;
                client = channel;
                if (old != null) {
                    old.close();
                }
                Thread reader = new Thread(() -> serve(channel), "Mb2Board-port");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(SocketChannel channel) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        try {
            while (channel.read(buffer) >= 0) {
                buffer.flip();
                pending.write(buffer.array(), 0, buffer.limit());
                buffer.clear();
                byte[] data = pending.toByteArray();
                int used = process(data);
                pending.reset();
                pending.write(data, used, data.length - used);
            }
        } catch (IOException e) {
            // port closed by the app
        }
    }

    /** Handles every whole sentence in data; returns how many bytes were used. */
    private int process(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] != '$') {
                pos++;
                continue;
            }
            if (startsWith(data, pos, DAT_HEADER)) {
                int head = pos + DAT_HEADER.length;
                if (data.length < head + 7) {
                    return pos;
                }
                int length = ((data[head] & 0xff) << 8) | (data[head + 1] & 0xff);
                int end = head + 7 + length + 1 + 2;
                if (data.length < end) {
                    return pos;
                }
                carry(end - pos);
                writePortion(data, head, length);
                pos = end;
                continue;
            }
            int lineEnd = indexOf(data, pos, (byte) '\n');
            if (lineEnd < 0) {
                return pos;
            }
            String line = new String(data, pos, lineEnd - pos, StandardCharsets.US_ASCII).trim();
            answer(line);
            pos = lineEnd + 1;
        }
        return pos;
    }

    /** Waits as long as a serial link at the current rate takes to carry these bytes, 10 bits a byte. */
    private void carry(int bytes) {
        // A socket delivers bytes at once, while a serial line with one start bit, eight data bits
        // and one stop bit spends 10 bits on each byte, so this sleeps for that time instead. For
        // example, 1,000 bytes at rate code 9 (115,200 baud) wait about 86.8 ms.
        long nanos = bytes * 10L * 1_000_000_000L / BAUD_RATES[rateCode];
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void writePortion(byte[] data, int head, int length) {
        int flag = data[head + 2];
        int offset = ((data[head + 3] & 0xff) << 24) | ((data[head + 4] & 0xff) << 16)
                | ((data[head + 5] & 0xff) << 8) | (data[head + 6] & 0xff);
        int sum = 0;
        for (int i = head; i < head + 7 + length; i++) {
            sum += data[i];
        }
        ByteArrayOutputStream file = openFile == null ? null : files.get(openFile);
        if (file == null) {
            send("$PASHR,FIL,WRT,6");
        } else if ((byte) sum != data[head + 7 + length]) {
            send("$PASHR,FIL,WRT,5");
        } else if (offset != file.size()) {
            send("$PASHR,FIL,WRT,8");
        } else {
            file.write(data, head + 7, length);
            if (flag == 0) {
                whole.add(openFile);
                openFile = null;
            }
            send("$PASHR,FIL,WRT,0");
        }
    }

    private void answer(String line) {
        String[] f = line.split("[,]", -1);
        if (line.equals("$PASHQ,PRT")) {
            send("$PASHR,PRT,A," + rateCode);
        } else if (line.startsWith("$PASHS,PRT,") && f.length > 3) {
            rateCode = Integer.parseInt(f[3]);
            send("$PASHR,ACK");
        } else if (line.startsWith("$PASHQ,TRS")) {
            send(teriasatVersion == null ? "$PASHR,TRS,0" : "$PASHR,TRS,1," + teriasatVersion + ",01/01/2025,1");
        } else if (line.equals("$PASHQ,OPTION,EXP")) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                send("$PASHR,OPTION," + option.getKey() + ",OPT,"
                        + (option.getValue().isEmpty() ? "PERM" : "EXP," + option.getValue()));
            }
        } else if (line.startsWith("$PASHQ,RID")) {
            send("$PASHR,RID,MB2," + firmwareVersion + ",,,-,," + serialNumber);
        } else if (line.startsWith("$PASHS,OPTION,") && f.length == 4) {
            if (f[3].equals("0") && options.remove(f[2]) != null) {
                send("$PASHR,ACK");
            } else {
                send("$PASHR,NAK");
            }
        } else if (line.equals("$PASHS,RST")) {
            rateCode = DEFAULT_RATE;
            restart(1);
        } else if (line.equals("$PASHS,INI,1")) {
            restart(1);
        } else if (line.startsWith("$PASHS,FIL,WRT,OPN,") && f.length > 5) {
            openFile = f[5];
            files.put(openFile, new ByteArrayOutputStream());
            whole.remove(openFile);
            send("$PASHR,FIL,WRT,0");
        } else if (line.startsWith("$PASHS,FIL,DEL,") && f.length > 5) {
            files.remove(f[5]);
            whole.remove(f[5]);
            send("$PASHR,ACK");
        } else if (line.startsWith("$PASHS,UPL,UPG,") && f.length > 3) {
            String name = f[3];
            if (whole.contains(name)) {
                send("$PASHR,UPL,OK");
                firmwareVersion = name.replaceFirst(".*mb2_upgrade_", "").replaceFirst("\\.tar$", "");
                restart(2);
            } else {
                send("$PASHR,UPL,FAIL");
            }
        } else if (line.startsWith("$PASHS,")) {
            send("$PASHR,ACK");
        }
    }

    /** Restarts: the board is back after a moment, and says so by $PMGNGO (count times). */
    private void restart(int count) {
        resets++;
        Thread thread = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                try {
                    Thread.sleep(RESTART_MS);
                } catch (InterruptedException e) {
                    return;
                }
                send("$PMGNGO");
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The sentence with its NMEA checksum (XOR of the bytes after '$') and CR LF. */
    public static String withChecksum(String sentence) {
        int sum = 0;
        for (int i = 1; i < sentence.length(); i++) {
            sum ^= sentence.charAt(i);
        }
        return String.format("%s*%02X\r\n", sentence, sum);
    }

    /** Sends one sentence with its NMEA checksum and CR LF. */
    public synchronized void send(String sentence) {
        String line = withChecksum(sentence);
        SocketChannel channel = client;
        if (channel == null) {
            return;
        }
        try {
            channel.write(ByteBuffer.wrap(line.getBytes(StandardCharsets.US_ASCII)));
        } catch (IOException e) {
            // the app has closed the port
        }
    }

    private static boolean startsWith(byte[] data, int pos, byte[] prefix) {
        if (data.length - pos < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, int from, byte b) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        server.close();
        SocketChannel channel = client;
        if (channel != null) {
            channel.close();
        }
        Files.deleteIfExists(path);
    }
}
