// Stand-in for the signature tablet (LCD and pen), for running the library without a device.
// It speaks the library's packet stream over TLS on 127.0.0.1 or over stdin/stdout (put behind a
// pseudo-terminal with socat), keeps the reports it is sent, draws images into a PNG, sends pen
// samples and events read from a text file, and does the version 1 (Diffie-Hellman) and
// version 2 (RSA) key exchanges for encrypted capture.
//
//   java stubs/TabletStandIn.java tls PORT [screen=FILE.png] [pen=FILE] [v2] [status=N]
//   java stubs/TabletStandIn.java serial [screen=FILE.png] [pen=FILE] [v2] [status=N]
//
// tls keeps its key pair in target/standin.p12 (password "standin"), made with keytool on first
// use. pen=FILE is followed like tail -f: each new line "X Y PRESSURE" is a pen sample,
// "keypad SCREEN KEY", "pinpad KEY PIN" or "signature KEY" an event. v2 offers version 2
// encryption (report 0x50); status=N starts the tablet busy with status N.

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.security.spec.RSAPublicKeySpec;
import java.util.*;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class TabletStandIn {
    static final int WIDTH = 320, HEIGHT = 200;
    static final String KEYSTORE = "target/standin.p12", PASSWORD = "standin";
    // Report lengths, by id: the reports this tablet serves.
    static final int[][] SIZES = { {0x03, 5}, {0x04, 2}, {0x06, 9}, {0x08, 17}, {0x09, 17}, {0x0A, 5}, {0x0B, 11},
        {0x0C, 3}, {0x0D, 2}, {0x0E, 2}, {0x0F, 14}, {0x13, 17}, {0x14, 17}, {0x15, 5}, {0x16, 2}, {0x1A, 17},
        {0x1B, 3}, {0x20, 2}, {0x21, 2}, {0x22, 5}, {0x23, 11}, {0x24, 11}, {0x25, 2}, {0x26, 256}, {0x27, 2},
        {0x28, 4}, {0x29, 3}, {0x2A, 9}, {0x2B, 3}, {0x2C, 3}, {0x2D, 5}, {0x2E, 4}, {0x2F, 2}, {0x32, 2},
        {0x40, 68}, {0x93, 13}, {0x94, 7}, {0x96, 20}, {0x97, 3}, {0x98, 9}, {0x9B, 3}, {0xFF, 512} };
    // Status codes (bit n = status n) in which a set is accepted; a set not listed is accepted in any.
    static final Map<Integer, Integer> SET_ALLOWED = new HashMap<>();
    static {
        for (int id : new int[] { 0x0A, 0x13, 0x15, 0x1A, 0x1B, 0x20, 0x22, 0x23, 0x24, 0x25, 0x40, 0x94 }) SET_ALLOWED.put(id, 1);
        for (int id : new int[] { 0x0E, 0x2B, 0x2C, 0x93, 0x96, 0x97, 0x9B }) SET_ALLOWED.put(id, 1 | 4);
        SET_ALLOWED.put(0x0D, 1 | 32);
        SET_ALLOWED.put(0x16, 4);
        SET_ALLOWED.put(0x26, 2);
        SET_ALLOWED.put(0x27, 2);
    }

    final boolean v2;
    final Path screenFile;
    final SecureRandom random = new SecureRandom();
    final long startTime = System.currentTimeMillis();
    final Map<Integer, byte[]> reports = new HashMap<>();
    final Map<String, byte[]> romSlots = new HashMap<>();
    final int[] sizes = new int[256];
    final byte[] prime = bytes16(BigInteger.probablePrime(128, random));
    BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    int status, lastResult, background, sessionId, sequence, firmwareUpdate, factoryReset;
    int[] imageArea, lastImageArea = { 0, 0, WIDTH - 1, HEIGHT - 1 };
    int imageMode;
    String romTarget, hashSlot;
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    byte[] sessionKey;
    // version 2
    int symmetricType, paddingType, keyType, rsacBlock;
    byte[] exponent, rsac;
    ByteArrayOutputStream modulus = new ByteArrayOutputStream();
    OutputStream out;

    TabletStandIn(boolean v2, Path screenFile, int startStatus) {
        this.v2 = v2;
        this.screenFile = screenFile;
        for (int[] s : SIZES) sizes[s[0]] = s[1];
        if (v2) sizes[0x50] = 18;
        startValues();
        status = startStatus;
    }

    void startValues() {
        reports.clear();
        put(0x06, 0, 0x0F, 0x0F, 0x00, 0xA5, 0x01, 0x00);
        byte[] info = report(0x08);
        System.arraycopy("STANDIN".getBytes(), 0, info, 1, 7);
        info[10] = 1; info[11] = 2;
        put(0x09, 0, 0x25, 0x80, 0x17, 0x70, 0x03, 0xFF, WIDTH >> 8, WIDTH & 0xFF, 0, HEIGHT, 200, 0x0B, 0xB8, 0x0E);
        put(0x0A, 0, 0x12, 0x34, 0x56, 0x78);
        text(0x0B, "SI00000001");
        text(0x0F, "ES0000000001");
        put(0x0C, 0, 1);
        put(0x0D, 0, 200);
        put(0x21, 0, 1);
        put(0x22, 0, 21, 0, 17, 0);
        put(0x28, 0, 0, 0, 1);
        put(0x29, 0, 0xFF, 0xFF);
        put(0x2A, 0, 0, 0, 0, 0, (WIDTH - 1) & 0xFF, (WIDTH - 1) >> 8, HEIGHT - 1, 0);
        put(0x2B, 0, 2, 0);
        put(0x2D, 0, 0, 0, 0, 1);
        put(0x2E, 0, 0xFF, 0xFF, 0xFF);
        System.arraycopy(prime, 0, report(0x1A), 1, 16);
        put(0x1B, 0, 0, 2);
        background = 0xFFFFFF;
        status = lastResult = sessionId = 0;
        sessionKey = null;
        exponent = rsac = null;
        modulus.reset();
    }

    byte[] report(int id) {
        return reports.computeIfAbsent(id, k -> { byte[] r = new byte[sizes[k]]; r[0] = (byte)(int)k; return r; });
    }

    void put(int id, int... values) {
        byte[] r = report(id);
        for (int i = 1; i < values.length; ++i) r[i] = (byte)values[i];
    }

    void text(int id, String s) {
        System.arraycopy(s.getBytes(), 0, report(id), 1, s.length());
    }

    static int u16le(byte[] b, int i) { return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8; }

    // ---- packets ----

    void serve(InputStream in, OutputStream out) throws IOException {
        synchronized (this) { this.out = out; }
        DataInputStream din = new DataInputStream(in);
        try {
            for (;;) {
                byte[] header = new byte[6];
                din.readFully(header);
                byte[] payload = new byte[ByteBuffer.wrap(header).getInt(2)];
                din.readFully(payload);
                int packetId = (header[0] & 0xFF) << 8 | (header[1] & 0xFF);
                byte[] answer;
                synchronized (this) { answer = packet(packetId, payload); }
                send(0x80, answer);
            }
        } catch (EOFException e) {
            // the host closed the link
        } finally {
            synchronized (this) { this.out = null; }
        }
    }

    /** Answers a packet: status (2 bytes) then data; bit 15 of the status means refused. */
    byte[] packet(int packetId, byte[] p) {
        int id = p.length > 0 ? p[0] & 0xFF : -1;
        byte[] data = null;
        boolean ok = true;
        switch (packetId) {
            case 0x0001: ok = p.length == 2 && p[1] == 1; break;
            case 0x0102: ok = id >= 0 && sizes[id] != 0; if (ok) data = get(id); break;
            case 0x0103: ok = id >= 0 && sizes[id] != 0; if (ok) set(p); break;
            case 0x0106: image.writeBytes(p); break;
            case 0x0202: data = getOOB(id); ok = data != null; break;
            case 0x0203: ok = setOOB(p); break;
            default: ok = false;
        }
        byte[] answer = new byte[2 + (data == null ? 0 : data.length)];
        if (!ok) { answer[0] = (byte)0x80; answer[1] = 1; }
        if (data != null) System.arraycopy(data, 0, answer, 2, data.length);
        return answer;
    }

    synchronized void send(int packetId, byte[] payload) throws IOException {
        if (out == null) return;
        ByteBuffer packet = ByteBuffer.allocate(6 + payload.length);
        packet.putShort((short)packetId).putInt(payload.length).put(payload);
        out.write(packet.array());
        out.flush();
    }

    byte[] getOOB(int id) {
        ByteBuffer r;
        switch (id) {
            case 1:
                r = ByteBuffer.allocate(26).put((byte)1).putInt(0).putShort((short)0x0F0F).putShort((short)0x00A5)
                    .putShort((short)1).putShort((short)2).put(new byte[2]).put("STANDIN".getBytes());
                break;
            case 2: r = ByteBuffer.allocate(7).put((byte)2).putShort((short)status).putInt(firmwareUpdate); break;
            case 15: r = ByteBuffer.allocate(5).put((byte)15).putInt(factoryReset); break;
            case 0xFF: return get(0xFF);
            default: return null;
        }
        return r.array();
    }

    boolean setOOB(byte[] p) {
        switch (p[0] & 0xFF) {
            case 3: startValues(); return true;
            case 15: factoryReset = ByteBuffer.wrap(p).getInt(1); return true;
            case 0x80: firmwareUpdate = ByteBuffer.wrap(p).getInt(1); return true;
            default: return false;
        }
    }

    // ---- reports ----

    byte[] get(int id) {
        switch (id) {
            case 0x03: return new byte[] { 3, (byte)status, (byte)lastResult, 0, 0 };
            case 0xFF: {
                byte[] r = new byte[512];
                r[0] = (byte)0xFF;
                for (int i = 1; i < 256; ++i) { r[2 * i] = (byte)(sizes[i] >> 8); r[2 * i + 1] = (byte)sizes[i]; }
                return r;
            }
            case 0x50: return encryptionStatus();
            case 0x40: {
                byte[] r = report(0x40).clone();
                r[1] = 4; r[2] = 2; r[3] = (byte)rsacBlock;
                if (rsac != null && rsacBlock * 64 < rsac.length)
                    System.arraycopy(rsac, rsacBlock * 64, r, 4, Math.min(64, rsac.length - rsacBlock * 64));
                return r;
            }
            case 0x96: {
                byte[] r = new byte[20];
                r[0] = (byte)0x96;
                byte[] slot = hashSlot == null ? null : romSlots.get(hashSlot);
                r[3] = (byte)(slot == null ? 1 : 0);
                if (slot != null) System.arraycopy(md5(slot), 0, r, 4, 16);
                return r;
            }
            case 0x98: {
                int[] a = lastImageArea;
                return new byte[] { (byte)0x98, (byte)a[0], (byte)(a[0] >> 8), (byte)a[1], (byte)(a[1] >> 8),
                                    (byte)a[2], (byte)(a[2] >> 8), (byte)a[3], (byte)(a[3] >> 8) };
            }
            default: return report(id).clone();
        }
    }

    void set(byte[] r) {
        int id = r[0] & 0xFF;
        if ((SET_ALLOWED.getOrDefault(id, ~0) & (1 << status)) == 0) { lastResult = 1; return; }
        lastResult = 0;
        switch (id) {
            case 0x04: startValues(); return;
            case 0x13: {
                reports.put(0x13, r.clone());
                BigInteger p = new BigInteger(1, Arrays.copyOfRange(report(0x1A), 1, 17));
                BigInteger g = new BigInteger(1, Arrays.copyOfRange(report(0x1B), 1, 3));
                BigInteger x = new BigInteger(127, random).add(BigInteger.TWO);
                System.arraycopy(bytes16(g.modPow(x, p)), 0, report(0x14), 1, 16);
                sessionKey = bytes16(new BigInteger(1, Arrays.copyOfRange(r, 1, 17)).modPow(x, p));
                inputReport(report(0x14).clone());
                return;
            }
            case 0x15:
                if (sessionKey == null) { lastResult = 2; return; }
                sessionId = ByteBuffer.wrap(r).getInt(1);
                status = 2;
                return;
            case 0x16: status = 0; return;
            case 0x20: fill(0, 0, WIDTH - 1, HEIGHT - 1); return;
            case 0x23: fill(u16le(r, 3), u16le(r, 5), u16le(r, 7), u16le(r, 9)); return;
            case 0x24: startImage(r[1], new int[] { u16le(r, 3), u16le(r, 5), u16le(r, 7), u16le(r, 9) }, null); return;
            case 0x25: startImage(r[1], new int[] { 0, 0, WIDTH - 1, HEIGHT - 1 }, null); return;
            case 0x94: startImage(r[1], new int[] { 0, 0, WIDTH - 1, HEIGHT - 1 }, slot(r[2], r[3])); return;
            case 0x26: image.write(r, 3, u16le(r, 1)); return;
            case 0x27: {
                status = 0;
                if (r[1] != 0) return; // abandon
                byte[] data = image.toByteArray();
                if (romTarget != null) romSlots.put(romTarget, data);
                else draw(imageMode, data, imageArea);
                return;
            }
            case 0x29: background = rgb565(u16le(r, 1)); break;
            case 0x2E: background = (r[3] & 0xFF) << 16 | (r[2] & 0xFF) << 8 | (r[1] & 0xFF); break;
            case 0x40: encryptionCommand(r); return;
            case 0x96: hashSlot = slot(r[1], r[2]); return;
            case 0x97: romSlots.remove(slot(r[1], r[2])); return;
            case 0x9B: {
                byte[] data = romSlots.get(slot(r[1], r[2]));
                if (data == null) { lastResult = 3; return; }
                draw(imageModes.getOrDefault(slot(r[1], r[2]), 0), data, new int[] { 0, 0, WIDTH - 1, HEIGHT - 1 });
                return;
            }
            default: break;
        }
        reports.put(id, Arrays.copyOf(r, sizes[id]));
    }

    final Map<String, Integer> imageModes = new HashMap<>();

    static String slot(byte operationModeType, byte image) { return operationModeType + "/" + (image & 0xFF); }

    void startImage(byte mode, int[] area, String rom) {
        status = 1;
        imageMode = mode;
        imageArea = area;
        romTarget = rom;
        if (rom != null) imageModes.put(rom, (int)mode);
        image.reset();
    }

    // ---- screen ----

    static int rgb565(int c) {
        return (c & 0xF800) << 8 | (c & 0x07E0) << 5 | (c & 0x001F) << 3;
    }

    void fill(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= Math.min(y1, HEIGHT - 1); ++y)
            for (int x = x0; x <= Math.min(x1, WIDTH - 1); ++x) screen.setRGB(x, y, background);
        saveScreen();
    }

    /** Decodes image data of the given encoding mode into the area. */
    void draw(int mode, byte[] data, int[] area) {
        int w = area[2] - area[0] + 1, h = area[3] - area[1] + 1;
        mode &= 0x0F;
        if (mode == 1) {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            byte[] plain = new byte[(w + 7) / 8 * h];
            try { inflater.inflate(plain); } catch (java.util.zip.DataFormatException e) { lastResult = 4; return; }
            data = plain;
            mode = 0;
        }
        int stride = mode == 0 ? (w + 7) / 8 : mode == 2 ? 2 * w : 3 * w;
        if (data.length < stride * h) { lastResult = 4; return; }
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int i = y * stride, c;
                if (mode == 0) c = (data[i + x / 8] >> (7 - x % 8) & 1) != 0 ? 0xFFFFFF : 0;
                else if (mode == 2) c = rgb565((data[i + 2 * x] & 0xFF) << 8 | (data[i + 2 * x + 1] & 0xFF));
                else c = (data[i + 3 * x + 2] & 0xFF) << 16 | (data[i + 3 * x + 1] & 0xFF) << 8 | (data[i + 3 * x] & 0xFF);
                if (area[0] + x < WIDTH && area[1] + y < HEIGHT) screen.setRGB(area[0] + x, area[1] + y, c);
            }
        }
        lastImageArea = area;
        saveScreen();
    }

    void saveScreen() {
        if (screenFile == null) return;
        try {
            Path tmp = screenFile.resolveSibling(screenFile.getFileName() + ".tmp");
            ImageIO.write(screen, "png", tmp.toFile());
            Files.move(tmp, screenFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("standin: cannot write " + screenFile + ": " + e);
        }
    }

    // ---- encryption ----

    static byte[] bytes16(BigInteger v) {
        byte[] b = v.toByteArray(), r = new byte[16];
        int n = Math.min(16, b.length);
        System.arraycopy(b, b.length - n, r, 16 - n, n);
        return r;
    }

    static byte[] md5(byte[] data) {
        try { return MessageDigest.getInstance("MD5").digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    byte[] encryptionStatus() {
        int keyBytes = 128 + 64 * keyType;
        byte rsae = (byte)(exponent == null ? 1 : 0), rsan = (byte)(modulus.size() == keyBytes ? 0 : 1), rsacStatus = (byte)(rsac == null ? 1 : 0);
        return new byte[] { 0x50, (byte)symmetricType, (byte)(paddingType << 6 | keyType), 0, rsae, rsan, rsacStatus,
                            (byte)lastResult, (byte)((rsae == 0 ? 4 : 0) | (rsan == 0 ? 2 : 0) | (rsacStatus == 0 ? 1 : 0)), 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    void encryptionCommand(byte[] r) {
        int length = r[3] & 0xFF;
        switch (r[1]) {
            case 1: // set encryption type
                symmetricType = r[2];
                paddingType = (r[3] >> 6) & 3;
                keyType = r[3] & 3;
                exponent = rsac = null;
                modulus.reset();
                break;
            case 2: // set parameter block
                if (r[2] == 0) exponent = Arrays.copyOfRange(r, 4, 4 + length);
                else if (r[2] == 1) modulus.write(r, 4, length);
                else lastResult = 1;
                break;
            case 3: // generate symmetric key
                try {
                    byte[] key = new byte[16 + 8 * symmetricType];
                    random.nextBytes(key);
                    java.security.PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, modulus.toByteArray()), new BigInteger(1, exponent)));
                    String[] paddings = { "NoPadding", "PKCS1Padding", "OAEPWithSHA-1AndMGF1Padding" };
                    Cipher cipher = Cipher.getInstance("RSA/ECB/" + paddings[paddingType]);
                    cipher.init(Cipher.ENCRYPT_MODE, rsa);
                    rsac = cipher.doFinal(key);
                    sessionKey = key;
                } catch (GeneralSecurityException | RuntimeException e) {
                    lastResult = 1;
                }
                inputReport(encryptionStatus());
                break;
            case 4: // get parameter block
                rsacBlock = length;
                break;
            default: lastResult = 1;
        }
    }

    byte[] aes(byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
            return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- pen ----

    void inputReport(byte[] report) {
        new Thread(() -> {
            try { send(0x0101, report); } catch (IOException e) { System.err.println("standin: " + e); }
        }).start();
    }

    /** Builds the input report of one line of the pen file. */
    synchronized byte[] penLine(String line) {
        String[] f = line.trim().split("\\s+");
        boolean encrypted = status == 2;
        int timeCount = (int)(System.currentTimeMillis() - startTime);
        ByteBuffer b = ByteBuffer.allocate(64);
        int id;
        if (f[0].equals("keypad") || f[0].equals("pinpad") || f[0].equals("signature")) {
            ByteBuffer event = ByteBuffer.allocate(16);
            if (f[0].equals("pinpad")) {
                event.put((byte)Integer.parseInt(f[1])).put((byte)f[2].length()).put(f[2].getBytes());
                id = 0x21;
            } else if (f[0].equals("keypad")) {
                event.put((byte)Integer.parseInt(f[1])).put((byte)Integer.parseInt(f[2]));
                id = 0x22;
            } else {
                event.put((byte)Integer.parseInt(f[1]));
                id = 0x23;
            }
            if (encrypted) b.put((byte)id).putInt(timeCount).putShort((short)0);
            b.put(event.array(), 0, event.position());
        } else {
            int x = Integer.parseInt(f[0]), y = Integer.parseInt(f[1]), pressure = Integer.parseInt(f[2]);
            byte[] pen = ByteBuffer.allocate(6).put((byte)(0x80 | (pressure >> 8 & 0x0F))).put((byte)pressure)
                .putShort((short)x).putShort((short)y).array();
            int mode = report(0x32)[1];
            ++sequence;
            if (!encrypted) {
                b.put(pen);
                if (mode == 1 || mode == 2) b.putShort((short)(mode == 1 ? timeCount : sequence));
                if (mode == 3) b.putShort((short)timeCount).putShort((short)sequence);
                id = mode == 0 ? 0x01 : mode == 3 ? 0x03 : 0x02;
            } else if (mode == 3) {
                b.put(pen).putShort((short)timeCount).putShort((short)sequence).putShort((short)0).putInt(sessionId);
                id = 0x13;
            } else {
                b.putInt(timeCount).put(pen).put(pen);
                if (mode != 0) b.putShort((short)pressure).putShort((short)0);
                id = mode == 0 ? 0x11 : 0x12;
            }
        }
        byte[] body = Arrays.copyOf(b.array(), b.position());
        if (encrypted) { body = aes(body); id |= 0x10; }
        byte[] report = new byte[1 + body.length];
        report[0] = (byte)id;
        System.arraycopy(body, 0, report, 1, body.length);
        return report;
    }

    void followPen(Path file) {
        long done = 0;
        StringBuilder partial = new StringBuilder();
        for (;;) {
            try {
                Thread.sleep(50);
                if (!Files.exists(file) || Files.size(file) <= done) continue;
                byte[] all = Files.readAllBytes(file);
                partial.append(new String(all, (int)done, all.length - (int)done));
                done = all.length;
                int nl;
                while ((nl = partial.indexOf("\n")) >= 0) {
                    String line = partial.substring(0, nl);
                    partial.delete(0, nl + 1);
                    if (!line.isBlank()) send(0x0101, penLine(line));
                }
            } catch (Exception e) {
                System.err.println("standin: pen: " + e);
            }
        }
    }

    // ---- start ----

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String a : args) { int eq = a.indexOf('='); opt.put(eq < 0 ? a : a.substring(0, eq), eq < 0 ? "" : a.substring(eq + 1)); }
        TabletStandIn tablet = new TabletStandIn(opt.containsKey("v2"), opt.containsKey("screen") ? Paths.get(opt.get("screen")) : null,
                                                 Integer.parseInt(opt.getOrDefault("status", "0")));
        tablet.saveScreen();
        if (opt.containsKey("pen")) {
            Thread pen = new Thread(() -> tablet.followPen(Paths.get(opt.get("pen"))));
            pen.setDaemon(true);
            pen.start();
        }
        if (args[0].equals("serial")) {
            System.err.println("standin: ready");
            tablet.serve(new FileInputStream(FileDescriptor.in), new FileOutputStream(FileDescriptor.out));
            return;
        }
        SSLServerSocket server = (SSLServerSocket)tlsContext().getServerSocketFactory()
            .createServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getLoopbackAddress());
        System.err.println("standin: ready on port " + server.getLocalPort());
        for (;;) {
            try (SSLSocket socket = (SSLSocket)server.accept()) {
                tablet.serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                System.err.println("standin: connection ended: " + e);
            }
        }
    }

    static SSLContext tlsContext() throws Exception {
        Path store = Paths.get(KEYSTORE);
        if (!Files.exists(store)) {
            Files.createDirectories(store.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
