/*
 * Reads an exit record's trace stream into a string, caps how much is kept, and reports whether
 * data was cut off. readTrace opens and closes the stream and returns null when there is no stream
 * or reading fails; readBounded does the capped copy.
 */
package com.syvabex;

import android.app.ApplicationExitInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

abstract class ExitTraceReader {
    static @Nullable TraceResult readTrace(ApplicationExitInfo item, int charLimit) {
        try (InputStream traceStream = item.getTraceInputStream()) {
            if (traceStream != null) return readBounded(traceStream, charLimit);
        } catch (IOException ignored) {
        }
        return null;
    }

    private static @NonNull TraceResult readBounded(@NonNull InputStream stream, int byteLimit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int total = 0;
        boolean truncated = false;
        int bytesRead;
        while ((bytesRead = stream.read(chunk)) != -1) {
            // The limit counts bytes: with a limit of 5000, a first 4096-byte read is kept whole
            // and a second keeps only 904, which sets truncated.
            int bytesToWrite = Math.min(bytesRead, byteLimit - total);
            if (bytesToWrite > 0) {
                buffer.write(chunk, 0, bytesToWrite);
                total += bytesToWrite;
            }

            if (bytesToWrite < bytesRead) {
                truncated = true;
                break;
            }

            if (total >= byteLimit) {
                // Reaching the limit exactly, say 4096 of 4096, probes one more byte, so truncated
                // is true only if the stream continues.
                truncated = stream.read() != -1;
                break;
            }
        }

        return new TraceResult(buffer.toString(StandardCharsets.UTF_8.name()), truncated);
    }

    static final class TraceResult {
        final String text;
        final boolean truncated;

        TraceResult(String text, boolean truncated) {
            this.text = text;
            this.truncated = truncated;
        }
    }
}
