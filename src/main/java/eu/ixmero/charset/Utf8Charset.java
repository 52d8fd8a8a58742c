package eu.ixmero.charset;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * UTF-8 charset that only supports decoding.
 */
public final class Utf8Charset extends Charset {

    /**
     * Registered under the canonical name UTF-8 with no aliases.
     */
    public Utf8Charset() {
        super("UTF-8", null);
    }

    /**
     * Encoding is not supported.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public final CharsetEncoder newEncoder() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean canEncode() {
        return false;
    }

    @Override
    public final CharsetDecoder newDecoder() {
        return new Utf8Decoder(this);
    }

    @Override
    public final boolean contains(final Charset cs) {
        // Only this class or a charset named exactly UTF-8 counts as contained. No other charset
        // is reported, not even an ASCII subset.
        return cs instanceof Utf8Charset || cs.name().equals("UTF-8");
    }

    /**
     * The decoder has no fields of its own, so all progress between calls lives in the buffer
     * positions.
     */
    private static final class Utf8Decoder extends CharsetDecoder {

        private Utf8Decoder(final Charset cs) {
            // At most one char per byte. A four-byte sequence yields two chars, so the ratio never
            // exceeds 1.
            super(cs, 1f, 1f);
        }

        /**
         * True for any byte outside 80..BF. Masking the low 8 bits makes this work on
         * sign-extended bytes too.
         */
        private static boolean isNotContinuation(final int b) {
            return (b & 0xc0) != 0x80;
        }

        // Determines how many bytes of a malformed sequence are reported; the source position is left unchanged
        private static CoderResult malformedAt(final ByteBuffer src,
                                               final int position,
                                               final int inputLength) {
            CoderResult res = null;
            src.position(position); // rewind to the start of the sequence, reset again at the end
            // Callers have already read inputLength bytes, so the reads below stay inside the
            // sequence.
            switch (inputLength) {
                case 1:
                case 2:
                    res = CoderResult.malformedForLength(1);
                    break;
                case 3: {
                    // overlong lead (E0 followed by 80..9F) or bad second byte: malformed at 1, otherwise at 2
                    byte b1 = src.get();
                    byte b2 = src.get();
                    int malformedAt = (b1 == (byte) 0xE0 && (b2 & 0xE0) == 0x80) ||
                            isNotContinuation(b2) ?
                            1 : 2;
                    res = CoderResult.malformedForLength(malformedAt);
                    break;
                }
                case 4: {
                    int b1 = src.get() & 0xFF;
                    int b2 = src.get() & 0xFF;
                    if (b1 > 0xF4 || // no lead byte above F4
                            // after F0 the second byte must be in 90..BF
                            b1 == 0xF0 && (b2 < 0x90 || b2 > 0xBF) ||
                            // after F4 the second byte must be in 80..8F
                            b1 == 0xF4 && (b2 & 0xF0) != 0x80 ||
                            isNotContinuation(b2))
                        res = CoderResult.malformedForLength(1);
                    else if (isNotContinuation(src.get()))
                        res = CoderResult.malformedForLength(2);
                    else
                        res = CoderResult.malformedForLength(3);
                    break;
                }
            }
            src.position(position);
            return res;
        }

        private static CoderResult malformed(final ByteBuffer src,
                                             final int position,
                                             final int readBytes) {
            src.position(position);
            return CoderResult.malformedForLength(readBytes);
        }

        // Overflow when the input still holds the whole sequence (the output is full), underflow otherwise
        private static CoderResult underflowOrOverflow(final Buffer src,
                                                       final int position,
                                                       final int leadingPlaneByte) {
            src.position(position);
            // Zero means the loop used up all input. Otherwise a short input asks for more bytes,
            // and a complete sequence means the output was full.
            if (leadingPlaneByte == 0 || src.remaining() < leadingPlaneByte)
                return CoderResult.UNDERFLOW;
            return CoderResult.OVERFLOW;
        }

        @Override
        public final CoderResult decodeLoop(final ByteBuffer src, final CharBuffer dest) {
            // mark advances only after chars are written, and every return rewinds src to it. A
            // sequence is therefore consumed whole or not at all.
            int mark, limit, b;
            mark  = src.position();
            limit = src.limit();

            loop: while(mark<limit) {
                // 0xxxxxxx
                // One ASCII byte
                if ((b = src.get()) >= 0) {
                    if (dest.remaining() <= 0)
                        return underflowOrOverflow(src, mark, 1);
                    dest.put((char) b);
                    ++mark;

                    continue loop;
                }

                // 110xxxxx
                // Two bytes; the lead byte cannot be C0 or C1 (overlong)
                if ((b >> 5) == -2 && (b &  0x1e) != 0) {
                    // On a partial sequence or a full output buffer, the lead byte is left unread.
                    if (limit - mark<2 || dest.remaining() <= 0)
                        return underflowOrOverflow(src, mark, 2);
                    int b1 = src.get();
                    if (isNotContinuation(b1))
                        return malformed(src, mark, 1);

                    // Make two bytes UTF-8 into one UTF-16 char
                    dest.put((char) (b<<6 ^ b1 ^ (((byte) 0xC0 << 6) ^ ((byte) 0x80))));
                    ++mark;
                    ++mark;

                    continue loop;
                }



                // 1110xxxx
                // Three bytes, up to 16 bit (0xFFFF)
                if ((b >> 4) == -2) {
                    if (limit - mark<3 || dest.remaining() <= 0) {
                        // When the second byte is present, a bad one is reported now rather than
                        // after waiting for more input.
                        if (limit-mark>1) {
                            int b1 = src.get();
                            if ( (b == (byte) 0xE0 && (b1 & 0xE0) == 0x80) || isNotContinuation(b1) )
                                return malformed(src, mark, 1);
                        }
                        return underflowOrOverflow(src, mark, 3);
                    }

                    int b1 = src.get();
                    int b2 = src.get();
                    // E0 followed by 80..9F would encode a value below 0x800, which two bytes
                    // already cover.
                    if ( (b == (byte) 0xE0 && (b1 & 0xE0) == 0x80) ||
                            isNotContinuation(b1) || isNotContinuation(b2) )
                        return malformedAt(src, mark, 3);

                    // Combine the three bytes into one UTF-16 char
                    char c = (char) (  (b  << 12) ^
                            (b1 << 6 ) ^
                            (b2        ^
                                    (((byte) 0xE0 << 12) ^
                                            ((byte) 0x80 << 6) ^
                                            ((byte) 0x80)
                                    )));

                    // ED A0..BF decode to D800..DFFF. Such a lone surrogate is rejected with all
                    // three bytes.
                    if (Character.isSurrogate(c))
                        return malformed(src, mark, 3);

                    dest.put(c);
                    ++mark;
                    ++mark;
                    ++mark;

                    continue loop;
                }

                // 4 bytes
                // 11110xxx
                if ((b >> 3) == -2) {
                    // The code point is written as a surrogate pair, so two chars of room are
                    // needed.
                    if (limit-mark<4 || dest.remaining()<2) {
                        int unsigned_b = b & 0xFF;
                        // Lead bytes above F4 are never valid
                        if (unsigned_b <= 0xF4) {
                            // Check the available trailing bytes to report malformed input early
                            if (limit-mark>1) {
                                int b1 = src.get() & 0xFF;
                                if( (unsigned_b == 0xF0 && ((b1 < 0x90) || (b1 > 0xBF))) ||
                                        (unsigned_b == 0xF4 && (b1 & 0xF0) != 0x80) ||
                                        isNotContinuation(b1) )
                                    return malformed(src, mark, 1);
                            }

                            // This reads the third byte. limit - mark > 2 implies the second byte
                            // was already read above.
                            if (limit - mark > 2 && isNotContinuation(src.get()))
                                return malformed(src, mark, 2);

                            return underflowOrOverflow(src, mark, 4);
                        } else
                            return malformed(src, mark, 1);
                    }

                    int b1 = src.get();
                    int b2 = src.get();
                    int b3 = src.get();
                    // Combine the four bytes into the code point
                    int codePoint = (  (b  << 18) ^
                            (b1 << 12) ^
                            (b2 << 6 ) ^
                            (b3        ^
                                    (((byte) 0xF0 << 18) ^
                                            ((byte) 0x80 << 12) ^
                                            ((byte) 0x80 << 6) ^
                                            ((byte) 0x80))));
                    // A char holds only 16 bits, so the code point is written as a surrogate pair
                    if ( !( isNotContinuation(b1) || isNotContinuation(b2) || isNotContinuation(b3) )
                            && Character.isSupplementaryCodePoint(codePoint)) {
                        dest.put(Character.highSurrogate(codePoint));
                        dest.put(Character.lowSurrogate( codePoint));

                        ++mark;
                        ++mark;
                        ++mark;
                        ++mark;
                        continue loop;
                    }


                    // codePoint out of range
                    return malformedAt(src, mark, 4);
                }

                // Not a valid lead byte
                return malformedAt(src, mark, 1);
            }

            // Every byte up to limit was decoded, so this always returns UNDERFLOW.
            return underflowOrOverflow(src, mark, 0);
        }

    }

}
