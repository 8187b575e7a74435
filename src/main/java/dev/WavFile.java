/*
 * Streams integer samples into a PCM WAV file. newWavFile checks the format and opens the file,
 * and the 44-byte header is written at once for the announced frame count. writeFrames packs each
 * sample low byte first into bytesPerSample bytes and appends it through a buffered stream. close
 * pads the data to an even length and, if the frames written differ from those announced, rewrites
 * the header in place. header and put build the header bytes for both writes.
 */
package dev;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a PCM WAV file (RIFF, format 1). Samples are given as ints, interleaved by channel.
 */
public class WavFile {
    private final File file;
    private final OutputStream out;
    private final int numChannels;
    private final long numFrames;
    private final int validBits;
    private final int bytesPerSample;
    private final long sampleRate;
    /**
     * Counts frames passed to writeFrames; close compares it with numFrames to decide whether the
     * header must be rewritten.
     */
    private long framesWritten = 0;

    private WavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate)
            throws IOException {
        this.file = file;
        this.numChannels = numChannels;
        this.numFrames = numFrames;
        this.validBits = validBits;
        // Whole bytes per sample, rounded up: 12 valid bits take 2 bytes, 24 take 3, 8 take 1.
        this.bytesPerSample = (validBits + 7) / 8;
        this.sampleRate = sampleRate;
        this.out = new BufferedOutputStream(new FileOutputStream(file), 65536);
        // The header goes first with the announced count, so the data starts at byte 44; close may
        // overwrite it later.
        out.write(header(numFrames));
    }

    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits,
                                     long sampleRate) throws WavFileException {
        if (numChannels < 1) throw new WavFileException("Illegal number of channels: " + numChannels);
        if (numFrames < 0) throw new WavFileException("Number of frames must be positive");
        if (validBits < 2 || validBits > 32) throw new WavFileException("Illegal number of valid bits: " + validBits);
        if (sampleRate < 1) throw new WavFileException("Sample rate must be positive");
        // Failures while opening the file are wrapped, so callers only ever catch WavFileException
        // from here.
        try {
            return new WavFile(file, numChannels, numFrames, validBits, sampleRate);
        } catch (IOException e) {
            throw new WavFileException("Cannot create " + file + ": " + e.getMessage(), e);
        }
    }

    /** Writes numFramesToWrite frames (numFramesToWrite * channels samples) from sampleBuffer. */
    public void writeFrames(int[] sampleBuffer, int numFramesToWrite) throws WavFileException {
        // sampleBuffer must hold at least numFramesToWrite * numChannels values, interleaved: with
        // 2 channels, indexes 0 and 1 are the two channels of the first frame.
        int samples = numFramesToWrite * numChannels;
        byte[] bytes = new byte[samples * bytesPerSample];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            int value = sampleBuffer[i];
            // 8-bit WAV samples are unsigned.
            if (bytesPerSample == 1) value += 128;
            for (int b = 0; b < bytesPerSample; b++) {
                // Lowest byte first, keeping only the low bytesPerSample bytes: a 16-bit value of
                // -2 (0xFFFFFFFE) becomes FE FF.
                bytes[pos++] = (byte) (value >> (8 * b));
            }
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new WavFileException("Cannot write " + file + ": " + e.getMessage(), e);
        }
        // Counted only after the write succeeded, so a failed call leaves the count unchanged.
        framesWritten += numFramesToWrite;
    }

    /** Closes the file; if another number of frames than announced was written, the header is set to it. */
    public void close() throws IOException {
        long dataSize = framesWritten * numChannels * bytesPerSample;
        // RIFF chunks must have an even length, so an odd data size gets one zero pad byte; header
        // adds the same pad to the RIFF size but not to the data size.
        if (dataSize % 2 == 1) out.write(0);
        // The buffered stream must be closed, and so flushed, before the header is rewritten;
        // otherwise the original header still held in its buffer could be written over the
        // corrected one.
        out.close();
        if (framesWritten != numFrames) {
            // Opens at offset 0 and overwrites only the first 44 bytes; the sample data stays as
            // it is.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.write(header(framesWritten));
            } finally {
                raf.close();
            }
        }
    }

    private byte[] header(long frames) {
        long dataSize = frames * numChannels * bytesPerSample;
        int blockAlign = numChannels * bytesPerSample;
        byte[] h = new byte[44];
        // Chunk IDs are packed low byte first, so put lays the letters down in reading order.
        put(h, 0, 'R' | 'I' << 8 | 'F' << 16 | 'F' << 24, 4);
        // Counts everything after this field: 36 header bytes plus data plus pad. For 2 channels
        // of 16 bits and 44100 frames, dataSize is 176400 and this field is 176436.
        put(h, 4, 36 + dataSize + (dataSize % 2), 4);
        put(h, 8, 'W' | 'A' << 8 | 'V' << 16 | 'E' << 24, 4);
        put(h, 12, 'f' | 'm' << 8 | 't' << 16 | ' ' << 24, 4);
        // A fmt chunk of 16 bytes, followed by format tag 1 for uncompressed PCM.
        put(h, 16, 16, 4);
        put(h, 20, 1, 2);
        put(h, 22, numChannels, 2);
        put(h, 24, sampleRate, 4);
        // Byte rate: 44100 Hz with a blockAlign of 4 gives 176400.
        put(h, 28, sampleRate * blockAlign, 4);
        put(h, 32, blockAlign, 2);
        put(h, 34, validBits, 2);
        put(h, 36, 'd' | 'a' << 8 | 't' << 16 | 'a' << 24, 4);
        put(h, 40, dataSize, 4);
        return h;
    }

    /**
     * Writes the low count bytes of value, least significant first; any higher bytes are dropped.
     */
    private static void put(byte[] buf, int pos, long value, int count) {
        for (int i = 0; i < count; i++) {
            buf[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
