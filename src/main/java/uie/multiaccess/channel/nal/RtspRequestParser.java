/*
 * Incrementally parses an RTSP control stream in which requests are mixed with '$'-prefixed
 * interleaved binary frames. Callers append received bytes with feed() and then call next()
 * repeatedly. Each call returns one interleaved payload as a ByteBuffer, one complete request as
 * an HttpRequest, or null when nothing complete is available. The parse state, the accumulated
 * buffer and the partly built request persist between calls, so a request split across several
 * reads resumes where it stopped. After a limit or syntax check fails, the parser stays failed
 * until reset().
 */
package uie.multiaccess.channel.nal;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicRequestLine;
import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

public final class RtspRequestParser  {

    private static Logger log = AppLog.getLoggerFor(AppLog.rtspTag);
    
    /**
     * INIT peeks at the next byte to pick a branch. FAILURE matches no branch in next(), so once
     * it is entered every call returns null until reset().
     */
    public static enum ParseState {
        INIT, 
        INTERLEAVED_HEADER, INTERLEAVED_BODY,
        REQUEST_FIRST_LINE, REQUEST_HEADER, CONTENT, FAILURE
    }
    
    private ByteBuffer buf;
    private ParseState state = ParseState.INIT;
    
    private HttpRequest request;
    private HttpRequestFactory requestFactory;
    
    /**
     * Offset in the decoded unconsumed text where the next header line starts. buf itself stays at
     * the request line until the whole header block, and any body, is complete.
     */
    private int pos;
    private int contentLength;
    private int interleavedLength;
    private int maxLineLen;
    private int maxContentLen;
    
    public RtspRequestParser(int eol, int maxLineLen, int maxContentLen) {
        this.pos = 0;
        this.contentLength = 0;
        this.interleavedLength = 0;
        this.maxLineLen = maxLineLen;
        this.maxContentLen = maxContentLen;
        this.requestFactory = new RtspRequestParser.RtspRequestFactory();
    }

    public RtspRequestParser() {
        // Lines and bodies are each capped at 2048.
        this(256, 2 * 1024, 2 * 1024);
    }

    /**
     * With nothing left over, buf becomes a duplicate of src and shares its bytes, so later writes
     * into src's array would change unparsed data. Otherwise the leftover and the new bytes are
     * copied into a fresh buffer positioned at 0.
     */
    public void feed(final ByteBuffer src) {
        if (src != null) {
            if (buf == null || buf.remaining() == 0) {
                buf = src.duplicate();
            }
            else {
                ByteBuffer tmp = ByteBuffer.allocate(buf.remaining() + src.remaining());
                try {
                    tmp.put(buf);
                    tmp.put(src);
                    ((Buffer) tmp).position(0);
                    buf = tmp;
                } catch (BufferOverflowException e) {
                    log.warn("BufferOverflowException while receiving RTSP");
                    buf = null;
                }
            }
        }
    }
    
    /**
     * Returns an interleaved data frame as ByteBuffer, a complete request as HttpRequest,
     * or null if more data is needed.
     */
    public Object next() {
        HttpRequest req = null;
        ByteBuffer interleavedData = null;
        String s = null;

        // Each call yields at most one frame or request, so callers loop until null.
        if (buf != null && buf.remaining() != 0) {
            // Mark and reset peek at the first byte, so a request line is not shortened.
            if (state == ParseState.INIT){
                ((Buffer) buf).mark();
                byte t = buf.get();
                // '$' starts an interleaved binary frame
                if (t == '$') {
                    state = ParseState.INTERLEAVED_HEADER;
                } else {
                    ((Buffer) buf).reset();
                    state = ParseState.REQUEST_FIRST_LINE;
                }
            }
            
            if (state == ParseState.INTERLEAVED_HEADER) {
                // The frame header after '$' is a channel byte and a big-endian 16-bit length;
                // bytes 0x01 0x02 give 258. With fewer than 3 bytes the '$' is already consumed
                // and the state stays here, so the next call resumes.
                if (buf.remaining() < 3) return null;
                byte[] b = new byte[3];
                buf.get(b);
                interleavedLength = ((b[1] & 0x00FF) << 8) | (b[2] & 0x00FF);
                // A zero-length frame is dropped, and this call returns null even if more data is
                // buffered.
                if (interleavedLength <= 0) {
                    state = ParseState.INIT;
                    return null;
                }
                state = ParseState.INTERLEAVED_BODY;
            }
            
            if (state == ParseState.INTERLEAVED_BODY) {
                if (buf.remaining() >= interleavedLength) {
                    // The returned frame is a view over buf's content from the payload start to
                    // its end, while buf moves past the payload.
                    interleavedData = buf.duplicate();
                    ((Buffer) interleavedData).limit(interleavedData.position() + interleavedLength);
                    ((Buffer) buf).position(buf.position() + interleavedLength);
                    interleavedLength = 0;
                    state = ParseState.INIT;
                }
                else return null;
            }
            else {

                // s holds every unconsumed byte decoded with the platform default charset, and
                // buf's position is restored. An unfinished request is therefore re-read from its
                // first line on each call.
                if (state != ParseState.INIT && state != ParseState.INTERLEAVED_HEADER && state != ParseState.INTERLEAVED_BODY) {
                    ((Buffer) buf).mark();
                    byte[] b = new byte[buf.remaining()];
                    buf.get(b);
                    ((Buffer) buf).reset();
                    s = new String(b);
                }
                int endOfLine;

                if (state == ParseState.REQUEST_FIRST_LINE) {
                    // skip empty lines before the request line
                    while ((endOfLine = s.indexOf("\r\n")) == 0) {
                        int headOfNextLine = endOfLine + 2;
                        ((Buffer) buf).position(buf.position() + headOfNextLine);
                        s = s.substring(headOfNextLine);
                    }

                    // Fails when the line is longer than maxLineLen, or when no CRLF has arrived
                    // yet and the text already exceeds it.
                    if (endOfLine > maxLineLen || (endOfLine < 0 && s.length() > maxLineLen)) {
                        log.warn("request line too long");
                        state = ParseState.FAILURE;
                        return null;
                    }

                    if (endOfLine > 0) {
                        String requestLine = s.substring(0, endOfLine);
                        String[] requestLineComps = requestLine.split(" ");
                        if (requestLineComps.length != 3) {
                            log.warn("requestLineComps error");
                            state = ParseState.FAILURE;
                            return null;
                        }
                        // 'RTSP/1.0' splits into 'RTSP' and '1.0', and characters 0 and 2 give
                        // version 1.0. Only single-digit versions parse; a shorter string throws,
                        // and the generic catch turns that into FAILURE.
                        String[] versionComps = requestLineComps[2].split("/");
                        if (versionComps.length != 2) {
                            log.warn("versionComps error");
                            state = ParseState.FAILURE;
                            return null;
                        }

                        try {
                            ProtocolVersion protocolVersion = new ProtocolVersion(
                                            versionComps[0], 
                                            Integer.valueOf(versionComps[1].substring(0, 1)),
                                            Integer.valueOf(versionComps[1].substring(2, 3))
                                            );
                            RequestLine reqLine = new BasicRequestLine(requestLineComps[0], requestLineComps[1], protocolVersion);
                            // Methods outside the RTSP list throw MethodNotSupportedException.
                            request = this.requestFactory.newHttpRequest(reqLine);
                            state = ParseState.REQUEST_HEADER;
                            // Header parsing starts after the request line's CRLF; buf is not
                            // advanced yet.
                            pos = endOfLine + 2;
                        } catch (MethodNotSupportedException e) {
                            log.warn(e.getMessage(), e);
                            state = ParseState.FAILURE;
                            return null;
                        } catch (Exception ex) {
                            log.warn(ex.getMessage(), ex);
                            state = ParseState.FAILURE;
                            return null;
                        }
                    } 
                    else {
                        // endOfLine is negative here, so the request line is incomplete. INIT
                        // makes the next call peek again at the same bytes.
                        state = ParseState.INIT;
                        return null;
                    }
                }

                if (state == ParseState.REQUEST_HEADER) {
                    // If the blank line has not arrived, the loop ends with the state still
                    // REQUEST_HEADER and null is returned. Headers already added stay on request,
                    // and pos skips them next time, so none are added twice.
                    while ((endOfLine = s.indexOf("\r\n", pos)) >= 0) {
                        // an empty line ends the header section
                        if (endOfLine == pos) {

                            // A missing or non-numeric Content-Length counts as 0, and a negative
                            // one also means no body.
                            Header h = request.getFirstHeader("Content-Length");
                            int clen = 0;
                            if (h != null) {
                                try {
                                    String v = h.getValue();
                                    clen = Integer.parseInt(v);
                                } catch (NumberFormatException ex) {
                                }
                            }
                            if (clen > maxContentLen) {
                                log.warn("content length too large");
                                request = null;
                                state = ParseState.FAILURE;
                                return null;
                            }
                            if (clen > 0) {
                                state = ParseState.CONTENT;
                                contentLength = clen;
                                // pos now spans the request line, the headers and the blank line;
                                // CONTENT consumes them together with the body.
                                pos += 2;
                                break;
                            } 
                            else {
                                // Steps past the blank line and consumes the whole header block
                                // from buf at once.
                                pos += 2;
                                ((Buffer) buf).position(buf.position() + pos);
                                state = ParseState.INIT;
                                pos = 0;
                                req = request;
                                break;
                            }
                        } 
                        else {
                            if (endOfLine - pos > maxLineLen) {
                                log.warn("header line too long");
                                request = null;
                                state = ParseState.FAILURE;
                                return null;
                            }
                            String headerLine = s.substring(pos, endOfLine);

                            // Splits at the first ': ' only, so values may contain ': ', but a
                            // header with no space after the colon fails.
                            String[] headerLineComps = headerLine.split(": ", 2);
                            if (headerLineComps.length != 2) {
                                request = null;
                                state = ParseState.FAILURE;
                                return null;
                            }
                            request.addHeader(headerLineComps[0], headerLineComps[1].trim());
                            pos = endOfLine + 2;
                        }
                    }
                    // An unfinished header line that already exceeds maxLineLen fails instead of
                    // waiting for more bytes.
                    if (state == ParseState.REQUEST_HEADER && endOfLine < 0 && s.length() - pos > maxLineLen) {
                        log.warn("header line too long");
                        request = null;
                        state = ParseState.FAILURE;
                        return null;
                    }
                }

                if (state == ParseState.CONTENT) {
                    // Waits until the header block and contentLength body bytes are all buffered.
                    // The body is then skipped and not attached to the returned request.
                    if (buf.remaining() < (pos + contentLength)) {
                        return null;
                    }

                    ((Buffer) buf).position(buf.position() + pos + contentLength);
                    state = ParseState.INIT;
                    pos = 0;
                    contentLength = 0;
                    req = request;
                }
            }
        }
        // The two results come from exclusive branches, so at most one is non-null.
        return interleavedData != null ? interleavedData : req;
    }

    public boolean isFailed() {
        return state == ParseState.FAILURE;
    }
    
    /**
     * Drops the buffered bytes and any partly built request, so data fed before the call is never
     * parsed.
     */
    public void reset() {
        state = ParseState.INIT;

        request = null;
        buf = null;
        pos = 0;
    }
    
    /**
     * Accepts only the eleven RTSP method names, compared without regard to case; any other name
     * raises MethodNotSupportedException.
     */
    private static class RtspRequestFactory implements HttpRequestFactory {

        private static final String[] METHOD_NAMES = {
            "OPTIONS", "DESCRIBE", "ANNOUNCE", "SETUP", "PLAY", "PAUSE", "TEARDOWN", "GET_PARAMETER", "SET_PARAMETER", "REDIRECT", "RECORD"
        };
        
        /**
         * Linear scan; a null str matches nothing because equalsIgnoreCase(null) is false.
         */
        private static boolean contains(String[] n, String str) {
            boolean set = false;
            for (String c: n) {
                if (c.equalsIgnoreCase(str)) {
                    set = true;
                    break;
                }
            }
            return set;
        }
        
        public RtspRequestFactory() {
            super();
        }
        
        @Override
        public HttpRequest newHttpRequest(RequestLine requestline) throws MethodNotSupportedException {
            String method = requestline.getMethod();
            if (!contains(RtspRequestFactory.METHOD_NAMES, method)) {
                throw new MethodNotSupportedException(method + " method not supported");
            } else {
                return new BasicHttpRequest(requestline);
            }
        }

        /**
         * Same method check, for callers that hold a method name and URI instead of a request
         * line.
         */
        public HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException {
            if (!contains(RtspRequestFactory.METHOD_NAMES, method)) {
                throw new MethodNotSupportedException(method + " method not supported");
            } else {
                return new BasicHttpRequest(method, uri);
            }
        }

    }

}
