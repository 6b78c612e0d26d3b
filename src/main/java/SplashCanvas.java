/*
 * Shows a centered logo on a white full-screen canvas for a fixed number of frames, then hands
 * control back to MoApp. The constructor loads the logo and makes the canvas current. startThread
 * runs the frame loop, which advances keyTable by one entry per shown frame. The logo bytes come
 * from a packed resource: readResource builds a 16-byte key, and decryptPayload checks the header,
 * derives an RC4 key with the built-in SHA-1 code, decrypts, verifies the embedded digest and
 * unpacks the payload. The RC4 and SHA-1 state live in shared instance fields, so these helpers
 * must run one at a time, in the order decryptPayload uses.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    /**
     * 一帧的耗时 50ms
     */
    private int frameDelay;
    /**
     * 闪屏加载的总耗时 2000ms
     */
    private long totalTime;
    /**
     * 从闪屏开始到现在的耗时 msec
     */
    private long elapsedTime;
    /**
     * MIDlet
     */
    public static MIDlet midlet;

    /**
     * Image Mark
     */
    private Image logo;

    private byte magic = 2;
    /**
     * RC4 permutation; rc4I and rc4J carry the stream position from one rc4Crypt call to the next.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;

    /**
     * Running SHA-1 state: five chaining words, the bits hashed so far in full blocks, and a
     * partial block waiting in blockBuffer.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long messageLength;
    private int bufferUsed;
    private byte[] blockBuffer;
    /**
     * sha1Finish sets blockBuffer and schedule to null, so initHashState must run before each new
     * hash.
     */
    private int[] schedule;


    /**
     * 资源文件列表
     */
    private static String[] resourceNames = new String[]{
            unmask(""),
            unmask(""),
            unmask("")
    };

    public static int[] keyTable = new int[]{
            -171893655, 1523651241, -787306217, -364185550, -311728871,
            396616142, 1768249171, -1025727100, -1260681537, 1466438667,
            -1260681537, 1696162550, -463125712, -208874291, 1660335323,
            122496602, -2079896282, -311728871, 336273651, -838223614
    };
    /**
     * keyTable 中下一个待解码的位置
     */
    private int keyIndex = 0;

    /**
     * 按 5 字节循环掩码异或解码字符串
     */
    private static String unmask(String src) {
        // Each char is XORed with a mask chosen by its index mod 5; index 7 uses the index-2 mask,
        // 50. Applying the method twice restores the input.
        char[] chars = src.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        System.out.println("good");
        return new String(chars);
    }

    /**
     * RC4 key setup: start from the identity permutation, then swap each slot with one picked by
     * the running sum of state and key bytes; the key repeats when shorter than 256 bytes.
     */
    private final void rc4KeySchedule(byte key[]) {
        int index = 0;
        for (index = 0; index < 256; ++index) {
            rc4State[index] = (byte) index;
        }
        index = 0;
        int swapIndex = 0;
        while (index < 256) {
            // + binds tighter than &, so the whole sum is reduced mod 256; signed byte values
            // still give the right residue.
            swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 0xFF;
            byte tmp = rc4State[index];
            rc4State[index] = rc4State[swapIndex];
            rc4State[swapIndex] = tmp;
            ++index;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * XORs one keystream byte into each input byte. Because it resumes from the saved rc4I and
     * rc4J, split calls give the same output as one call.
     */
    private final void rc4Crypt(byte input[], int inOffset, byte output[],
                                int outOffset, int length) {
        int rcI = rc4I;
        int rcJ = rc4J;
        for (int n = 0; n < length; ++n) {
            rcI = rcI + 1 & 0xFF;
            rcJ = rcJ + rc4State[rcI] & 0xFF;
            byte tmp = rc4State[rcI];
            rc4State[rcI] = rc4State[rcJ];
            rc4State[rcJ] = tmp;
            output[outOffset + n] = (byte) (input[inOffset + n]
                    ^ rc4State[rc4State[rcI] + rc4State[rcJ] & 0xFF]);
        }
        rc4I = rcI;
        rc4J = rcJ;
    }

    /**
     * Standard SHA-1 starting values; fresh block and schedule buffers are allocated here because
     * sha1Finish drops them.
     */
    private final void initHashState() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0xC3D2E1F0;
        messageLength = 0;
        bufferUsed = 0;
        hashE = 0xc3d2e1f0;
        blockBuffer = new byte[64];
        schedule = new int[80];
    }

    private final void sha1Update(byte data[], int offset, int length) {
        if (bufferUsed > 0) {
            int copyLen = 64 - bufferUsed;
            if (length >= copyLen) {
                System.arraycopy(data, offset, blockBuffer,
                        bufferUsed, copyLen);
                sha1Block(blockBuffer, 0);
                bufferUsed = 0;
                offset += copyLen;
                length -= copyLen;
            }
        }
        // Whole 64-byte blocks are hashed directly from the caller's array.
        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }
        // A tail under 64 bytes waits in blockBuffer for the next update or for sha1Finish.
        System.arraycopy(data, offset, blockBuffer, bufferUsed, length);
        bufferUsed += length;
    }

    private final byte[] sha1Result() {
        byte result[] = new byte[20];
        sha1Finish(result, 0);
        return result;
    }

    private final void sha1Finish(byte result[], int offset) {
        byte[] buffer = blockBuffer;
        if (buffer != null) {
            int usedBytes = bufferUsed;
            // Full blocks already counted 512 bits each; this adds 8 bits per buffered byte.
            long totalBits = messageLength + (usedBytes << 3);
            buffer[usedBytes++] = (byte) 0x80;
            // The length needs the last 8 bytes of a block, so more than 55 buffered bytes force
            // an extra block. For example, 60 bytes become 61 with the marker, are zero-filled to
            // 64 and hashed, and a fresh block then holds only zeros and the length.
            if (usedBytes > 56) {
                while (usedBytes < 64) {
                    buffer[usedBytes++] = 0;
                }
                sha1Block(buffer, 0);
                usedBytes = 0;
            }
            while (usedBytes < 56) {
                buffer[usedBytes++] = 0;
            }
            // The 64-bit big-endian bit count is written as two ints.
            writeInt(buffer, 56, (int) (totalBits >> 32));
            writeInt(buffer, 60, (int) totalBits);
            sha1Block(buffer, 0);
            blockBuffer = null;
            schedule = null;
        }
        writeInt(result, offset, hashA);
        writeInt(result, offset + 4, hashB);
        writeInt(result, offset + 8, hashC);
        writeInt(result, offset + 12, hashD);
        writeInt(result, offset + 16, hashE);
    }

    private final void sha1Block(byte[] buffer, int pos) {
        int a, b, c, d, e;
        int temp;
        int W[] = schedule;

        for (int t = 0; t < 16; ++t) {
            W[t] = (buffer[pos++] << 24)
                    | ((buffer[pos++] & 0xFF) << 16)
                    | ((buffer[pos++] & 0xFF) << 8)
                    | ((buffer[pos++] & 0xFF));
        }
        for (int t = 16; t < 80; ++t) {
            int wt = W[t - 3] ^ W[t - 8] ^ W[t - 14] ^ W[t - 16];
            W[t] = ((wt << 1) | (wt >>> 31));
        }

        a = hashA;
        b = hashB;
        c = hashC;
        d = hashD;
        e = hashE;

        // Four rounds of 20 steps, each round with its own boolean function and constant, rotate
        // the five working words.
        for (int t = 0; t < 20; ++t) {
            temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d))
                    + e + W[t] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 20; t < 40; ++t) {
            temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d)
                    + e + W[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 40; t < 60; ++t) {
            temp = ((a << 5) | (a >>> 27))
                    + ((b & c) | (b & d) | (c & d))
                    + e + W[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 60; t < 80; ++t) {
            temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d)
                    + e + W[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // Padding blocks also add 512 here, but sha1Finish has already taken totalBits, so the
        // digest is unaffected.
        messageLength += 512;
    }

    private static void writeInt(byte[] out, int n, int v) {
        out[n] = (byte) (v >>> 24);
        out[n + 1] = (byte) (v >>> 16);
        out[n + 2] = (byte) (v >>> 8);
        out[n + 3] = (byte) v;
    }

    /**
     * 构造器
     */
    public SplashCanvas() {
    }

    /**
     * 构造器
     *
     * @param midlet MIDlet
     */
    public SplashCanvas(MIDlet midlet) {
        // At 50 ms per frame against 2000 ms, the loop counts 41 frames, since it runs while
        // elapsedTime is at most totalTime (0, 50, ... 2000).
        this.frameDelay = 50;
        this.totalTime = 2000;
        this.elapsedTime = 0;
        // midlet is static, so the most recent splash sets it for all instances.
        this.midlet = midlet;
        loadLogo();
        this.setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * 开启闪屏线程 本线程将持续运行到闪屏加载结束
     */
    public final void startThread() {
        Thread splashThread = new Thread(this);
        splashThread.start();
    }

    /**
     * 线程入口
     */
    public final void run() {
        // Only shown frames add to elapsedTime, so time spent hidden lengthens the splash.
        while (elapsedTime <= totalTime) {
            if (!isShown()) {
                // Wait for the display to show the splash; the pause lets the loop see it change.
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                }
                continue;
            }
            long frameStart = System.currentTimeMillis();
            // After the first 20 frames, keyIndex keeps rising but no entry changes.
            updateKeyTable();
            repaint();
            serviceRepaints();
            int workTime = (int) (System.currentTimeMillis() - frameStart);
            // Sleeps for the rest of the frame: 12 ms of work leaves 38 ms. A frame slower than 50
            // ms still counts as 50 ms.
            if (workTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - workTime);
                } catch (Exception e) {
                }
            }
            elapsedTime += frameDelay;
        }
        onFrame();
        try {
            // An exception from rebuilding the game screen is swallowed, and the thread then ends.
            resumeApp();
        } catch (Exception e) {
        }
    }

    private final void onFrame() {
        // do nothing
    }

    /**
     * 屏幕刷新
     */
    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        // With no logo, only this white fill shows.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * 设置Logo图片
     */
    private final void loadLogo() {
        InputStream in = null;
        try {
            in = decodeString("")
                    .getClass().getResourceAsStream(decodeString(resourceNames[0]));
            // readResource returns null on any failure, so data.length throws here and the catch
            // leaves logo null.
            byte[] data = readResource(in);
            logo = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // in is null if the lookup failed; the NullPointerException from close is
                // swallowed.
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 读取资源文件
     *
     * @param in InputStream
     * @return byte[]
     */
    public final byte[] readResource(InputStream in) {
        ByteArrayOutputStream out = null;
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            out = new ByteArrayOutputStream();
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // The 16-byte key takes its first 8 bytes from decoded entry 2 and its last 8 from
            // entry 1. A decoded name shorter than 8 bytes makes arraycopy throw, and null is
            // returned.
            byte[] key = new byte[16];
            System.arraycopy(decodeString(resourceNames[2])
                    .getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(resourceNames[1])
                    .getBytes(), 0, key, 8, 8);
            buffer = decryptPayload(key, out.toByteArray());
            out = null;
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 校验 SHA-1 摘要并用 RC4 解密资源数据
     */
    private final byte[] decryptPayload(byte[] secretKey, byte[] encrypted) {
        // Byte 0 is the magic value. Bytes 1 to 7 are hashed with secretKey to form the 20-byte
        // RC4 key, and everything from byte 8 on is encrypted. Decrypted, that part holds a 4-byte
        // size, 4-byte flags, the payload and a trailing SHA-1 digest over the 8 header bytes plus
        // everything decrypted before it.
        int totalSize = encrypted.length;
        // 36 is the smallest accepted length: 8 header bytes, 8 size and flag bytes and the
        // 20-byte digest, with an empty payload.
        if (totalSize < 36) {
            throw new IllegalArgumentException();
        }
        if (encrypted[0] != magic) {
            throw new IllegalArgumentException();
        }
        initHashState();
        sha1Update(encrypted, 1, 7);
        sha1Update(secretKey, 0, secretKey.length);
        rc4KeySchedule(sha1Result());
        byte[] dataBuf = new byte[totalSize - 8];
        rc4Crypt(encrypted, 8, dataBuf, 0, totalSize - 8);
        initHashState();
        sha1Update(encrypted, 0, 8);
        // With 100 bytes in, dataBuf holds 92, the digest covers dataBuf[0..72), and it is
        // compared with dataBuf[72..92).
        sha1Update(dataBuf, 0, totalSize - 28);
        byte[] digest = sha1Result();
        for (int i = 0; i < 20; ++i) {
            if (digest[i] != dataBuf[totalSize - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The copy takes totalSize - 36 bytes (64 in the example above). A smaller unpackedSize
        // makes arraycopy throw, and a larger one leaves zeros at the end.
        int unpackedSize = readInt(dataBuf, 0);
        int flags = readInt(dataBuf, 4);
        byte unpackedResource[] = new byte[unpackedSize];
        // Any flags value other than all ones is rejected.
        if (flags == 0xffffffff) {
            System.arraycopy(dataBuf, 8, unpackedResource, 0, totalSize - 36);
        } else {
            throw new IllegalArgumentException();
        }
        return unpackedResource;
    }

    private static int readInt(byte[] buffer, int pos) {
        return ((buffer[pos] & 0xFF) << 24)
                | ((buffer[pos + 1] & 0xFF) << 16)
                | ((buffer[pos + 2] & 0xFF) << 8)
                | ((buffer[pos + 3] & 0xFF));
    }

    public static String decodeString(String src) {
        char[] chars = new char[src.length()];
        src.getChars(0, src.length(), chars, 0);
        char delta = 0;
        for (int i = 0; i < chars.length; i++) {
            // Subtraction binds tighter than XOR, so char i becomes (code - 1) XOR i; code 100 at
            // index 2 gives 99 XOR 2 = 97.
            chars[i] = (char) ((int) chars[i] - 1 ^ (int) delta++);
        }
        return new String(chars);
    }

    /**
     * 每帧解码 keyTable 中的一项
     */
    private final void updateKeyTable() {
        // For a one-char string the index is 0, so the entry becomes its low 16 bits minus one: 66
        // becomes 65.
        if (keyIndex < 20) {
            char ch = (char) keyTable[keyIndex];
            keyTable[keyIndex] = decodeString("" + ch).charAt(0);
        }
        keyIndex++;
    }

    /**
     * 闪屏绘制完成，恢复程序继续执行
     */
    public final void resumeApp() {
        ((MoApp) midlet).rebuildScreen();
        ((MoApp) midlet).restoreState();
    }
}
