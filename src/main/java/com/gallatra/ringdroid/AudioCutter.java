package com.gallatra.ringdroid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Cuts a span out of a WAV file (by its PCM frames, under a new 44-byte header) or an MP3 file (by
 * whole MPEG layer III frames, after any ID3v2 tag). A frame is kept when its start time lies
 * within [start, end). No Android classes: the editor screen calls it.
 */
public final class AudioCutter {
    /** Times this close to a bound count as on it, so 0.1 s is 4410 frames at 44100 Hz, not 4411. */
    private static final double EPSILON = 1e-6;
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private AudioCutter() {
    }

    /** The length of a WAV or MP3 file in seconds, or -1 when it is of another kind. */
    public static double duration(File in) throws IOException {
        return cut(in, null, 0, Double.MAX_VALUE);
    }

    /**
     * Writes the part [startSec, endSec) of in to out and returns its length in seconds; returns
     * -1, writing nothing, when in is neither a WAV nor an MP3 file. A null out only measures.
     */
    public static double cut(File in, File out, double startSec, double endSec) throws IOException {
        RandomAccessFile file = new RandomAccessFile(in, "r");
        try {
            long[] wav = wavInfo(file);
            if (wav != null) {
                return cutWav(file, wav, out, startSec, endSec);
            }
            if (!in.getName().toLowerCase(Locale.US).endsWith(".mp3")) {
                return -1;
            }
            byte[] data = new byte[(int) file.length()];
            file.seek(0);
            file.readFully(data);
            return cutMp3(data, out, startSec, endSec);
        } finally {
            file.close();
        }
    }

    /**
     * The bytes of a WAV data chunk that hold the frames starting within [startSec, endSec):
     * {from, to}, offsets into the chunk, whole frames of blockAlign bytes, at most dataSize.
     */
    public static long[] wavByteSpan(int blockAlign, int byteRate, long dataSize, double startSec, double endSec) {
        long frames = dataSize / blockAlign;
        double framesPerSecond = (double) byteRate / blockAlign;
        long from = Math.min(frames, (long) Math.ceil(startSec * framesPerSecond - EPSILON));
        long to = Math.min(frames, (long) Math.ceil(endSec * framesPerSecond - EPSILON));
        from = Math.max(0, from);
        return new long[]{from * blockAlign, Math.max(from, to) * blockAlign};
    }

    /**
     * The length in bytes of the MPEG-1/2/2.5 layer III frame whose header starts at b[off], or
     * -1 when no such header is there.
     */
    public static int mp3FrameLength(byte[] b, int off) {
        if (off < 0 || off + 4 > b.length || (b[off] & 0xFF) != 0xFF || (b[off + 1] & 0xE0) != 0xE0) {
            return -1;
        }
        int version = (b[off + 1] >> 3) & 3;
        int layer = (b[off + 1] >> 1) & 3;
        int bitrateIndex = (b[off + 2] >> 4) & 15;
        int rateIndex = (b[off + 2] >> 2) & 3;
        // Version 1 is reserved; layer bits 01 mean layer III; bitrate 0 is "free", 15 invalid.
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return -1;
        }
        int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
        int padding = (b[off + 2] >> 1) & 1;
        // Samples per frame / 8 bytes per bit: 1152 / 8 = 144 for MPEG-1, 576 / 8 = 72 otherwise.
        return (version == 3 ? 144 : 72) * bitrate / sampleRate(b, off) + padding;
    }

    /** The duration in seconds of the frame whose header starts at b[off] (a valid header). */
    public static double mp3FrameDuration(byte[] b, int off) {
        int samples = ((b[off + 1] >> 3) & 3) == 3 ? 1152 : 576;
        return (double) samples / sampleRate(b, off);
    }

    /**
     * The whole length of the ID3v2 tag at the start of b (10-byte header, syncsafe size, and a
     * 10-byte footer when its flag is set), or 0 when b does not start with one.
     */
    public static int id3v2Size(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return 0;
        }
        int size = (b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F);
        return 10 + size + ((b[5] & 0x10) != 0 ? 10 : 0);
    }

    /** MPEG-1 rates; MPEG-2 has half of them (version bits 2), MPEG-2.5 a quarter (bits 0). */
    private static int sampleRate(byte[] b, int off) {
        int version = (b[off + 1] >> 3) & 3;
        return MPEG1_SAMPLE_RATES[(b[off + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static double cutMp3(byte[] data, File out, double startSec, double endSec) throws IOException {
        // The first frame sync after the tag whose frame is followed by another frame (or the end).
        int off = id3v2Size(data);
        while (off + 4 <= data.length) {
            int length = mp3FrameLength(data, off);
            if (length > 0 && (off + length == data.length || mp3FrameLength(data, off + length) > 0)) {
                break;
            }
            off++;
        }
        if (off + 4 > data.length) {
            return -1;
        }
        if (isXingFrame(data, off)) {
            // Its frame count and size describe the whole file, so it is not part of any cut.
            off += mp3FrameLength(data, off);
        }
        OutputStream os = out == null ? null : new BufferedOutputStream(new FileOutputStream(out));
        double time = 0, kept = 0;
        try {
            for (int length; (length = mp3FrameLength(data, off)) > 0 && off + length <= data.length; off += length) {
                double frameDuration = mp3FrameDuration(data, off);
                if (time + EPSILON >= startSec && time + EPSILON < endSec) {
                    if (os != null) os.write(data, off, length);
                    kept += frameDuration;
                }
                time += frameDuration;
            }
        } finally {
            if (os != null) os.close();
        }
        return kept;
    }

    /** A frame carrying a "Xing" or "Info" tag (LAME's header frame) after its side information. */
    private static boolean isXingFrame(byte[] b, int off) {
        boolean mono = ((b[off + 3] >> 6) & 3) == 3;
        int sideInfo = ((b[off + 1] >> 3) & 3) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        int at = off + 4 + sideInfo;
        return startsWith(b, at, "Xing") || startsWith(b, at, "Info");
    }

    private static double cutWav(RandomAccessFile file, long[] wav, File out, double startSec, double endSec) throws IOException {
        int blockAlign = (int) wav[0], byteRate = (int) wav[1];
        long[] span = wavByteSpan(blockAlign, byteRate, wav[3], startSec, endSec);
        long size = span[1] - span[0];
        if (out != null) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put(ascii("RIFF")).putInt((int) (36 + size)).put(ascii("WAVEfmt ")).putInt(16)
                    .putShort((short) wav[4]).putShort((short) wav[5]).putInt((int) wav[6])
                    .putInt(byteRate).putShort((short) blockAlign).putShort((short) wav[7])
                    .put(ascii("data")).putInt((int) size);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
            try {
                os.write(header.array());
                file.seek(wav[2] + span[0]);
                byte[] buffer = new byte[8192];
                for (long left = size; left > 0; ) {
                    int n = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    os.write(buffer, 0, n);
                    left -= n;
                }
            } finally {
                os.close();
            }
        }
        return (double) size / byteRate;
    }

    /**
     * Walks the RIFF chunks: {blockAlign, byteRate, data offset, data size, format, channels,
     * sample rate, bits per sample}, or null when the file is no RIFF WAVE with fmt and data.
     */
    private static long[] wavInfo(RandomAccessFile file) throws IOException {
        byte[] chunk = new byte[12];
        if (file.length() < 12) return null;
        file.seek(0);
        file.readFully(chunk);
        if (!startsWith(chunk, 0, "RIFF") || !startsWith(chunk, 8, "WAVE")) return null;
        byte[] fmt = null;
        long pos = 12;
        while (pos + 8 <= file.length()) {
            file.seek(pos);
            file.readFully(chunk, 0, 8);
            long size = le(chunk, 4, 4);
            if (startsWith(chunk, 0, "fmt ") && size >= 16) {
                fmt = new byte[(int) Math.min(size, 40)];
                file.readFully(fmt);
            } else if (startsWith(chunk, 0, "data") && fmt != null) {
                long format = le(fmt, 0, 2);
                if (format == 0xFFFE && fmt.length >= 26) {
                    format = le(fmt, 24, 2); // WAVE_FORMAT_EXTENSIBLE: the sub-format's tag
                }
                return new long[]{le(fmt, 12, 2), le(fmt, 8, 4), pos + 8,
                        Math.min(size, file.length() - pos - 8),
                        format, le(fmt, 2, 2), le(fmt, 4, 4), le(fmt, 14, 2)};
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    private static long le(byte[] b, int off, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) value = value << 8 | (b[off + i] & 0xFF);
        return value;
    }

    private static boolean startsWith(byte[] b, int off, String text) {
        if (off + text.length() > b.length) return false;
        for (int i = 0; i < text.length(); i++) {
            if (b[off + i] != text.charAt(i)) return false;
        }
        return true;
    }

    private static byte[] ascii(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) text.charAt(i);
        return bytes;
    }
}
