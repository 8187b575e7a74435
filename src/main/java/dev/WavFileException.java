package dev;

/**
 * Error while creating or writing a WAV file.
 */
public class WavFileException extends Exception {
    public WavFileException(String message) {
        super(message);
    }

    public WavFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
