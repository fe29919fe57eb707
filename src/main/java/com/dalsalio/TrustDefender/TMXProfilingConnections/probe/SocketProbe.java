/*
 * Sends a text payload to a host and port over a TCP socket and, if a reply character arrives,
 * writes NUL characters and waits for one more read. The socket's streams and its close method are
 * reached by reflection through names from NameDecoder, and InvocationTargetExceptions are
 * unwrapped so I/O failures reach the logging handlers. Anything else escapes run unchecked
 * through sneakyThrow. The public static counters set at class load are checked again after the
 * writer is closed.
 */
package com.dalsalio.TrustDefender.TMXProfilingConnections.probe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

public class SocketProbe implements Runnable {
    private static final String logTag = LogHelper.tagFor(SocketProbe.class);
    public static int divisor;
    public static int factor;

    static {
        SocketProbe.factor = 85;
        SocketProbe.divisor = 2;
        SocketProbe.offset = 1;
        // With the initial values this is 85 * (1 + 85) = 7310, which is even, so the remainder is
        // 0 and 85, 2 and 1 are kept.
        if (SocketProbe.factor * (one() + SocketProbe.factor) % SocketProbe.divisor != 0) {
            SocketProbe.factor = thirtyFour();
            SocketProbe.offset = 43;
        }
    }

    private
    @Nonnull
    final String host;
    private final int port;
    /**
     * Read timeout in milliseconds, passed to setSoTimeout; zero makes reads wait indefinitely.
     */
    private final int timeout;
    private
    @Nonnull
    final String payload;
    public static int offset;

    public SocketProbe(@Nonnull final String host, final int port, @Nonnull final String payload, final int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.payload = payload;
    }

    public static int one() {
        return 1;
    }

    public static int thirtyFour() {
        return 34;
    }

    @Override
    public void run() {
        try {
            Socket socket = null;
            BufferedWriter out = null;
            BufferedReader in = null;

            try {
                // Connects at once; UnknownHostException goes to its own handler, other connect
                // failures to the IOException handler.
                socket = new Socket(host, port);
                socket.setSoTimeout(timeout);
                // Invokes a no-argument method found by reflection on the socket and casts the
                // result to OutputStream, so the decoded names must resolve to such a method.
                Method outputStreamGetter = Class.forName(NameDecoder.decode("",(char) 173,(char) 4)).getMethod(NameDecoder.decode("",(char) 252,(char) 3),(Class<?>[])null);
                try {
                    out = new BufferedWriter(new PrintWriter((OutputStream) outputStreamGetter.invoke(socket,null)));
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so an IOException from the call is logged
                    // below like a direct one; other causes reach the outer Throwable handler.
                    throw e.getCause();
                }
                Method inputStreamGetter = Class.forName(NameDecoder.decode("",(char) 92,(char) 5)).getMethod(NameDecoder.decode("",(char) 136,(char) 5),(Class<?>[])null);
                try {
                    in = new BufferedReader(new InputStreamReader((InputStream) inputStreamGetter.invoke(socket,null)));
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // The writer chain encodes with the platform default charset; the flush is needed
                // because BufferedWriter holds the text until then.
                out.write(payload);
                out.flush();

                // Blocks up to timeout milliseconds; a timeout raises SocketTimeoutException, an
                // IOException, so it is logged and the NUL step skipped. -1 means the peer closed
                // without replying.
                final int readChar = in.read();
                if (readChar != -1) {
                    // a reply arrived: write 15 NUL characters and wait for one more read
                    final char[] bytes = new char[1];
                    bytes[0] = 0;

                    for (int i = 0; i < 15; i++) {
                        out.write(bytes);
                    }
                    out.flush();
                    // The character read is discarded; only the wait matters.
                    in.read();
                }
            } catch (UnknownHostException e) {
                LogHelper.Logger.logException(logTag, MessageDecoder.decode("", (char) 103, (char) 2), e);
            } catch (IOException e) {
                LogHelper.Logger.logException(logTag, MessageDecoder.decodeWithTwoKeys("", (char) 241,(char) 186, (char) 2), e);
            } finally {
                if (socket != null) {
                    // The socket is closed first, by the same reflective pattern; an IOException
                    // there is logged and the writer and reader are still closed.
                    Method closeMethod = Class.forName(NameDecoder.decode("",(char) 164,(char) 1)).getMethod(NameDecoder.decode("",(char) 20,(char) 3),(Class<?>[])null);
                    try {
                        try {
                            closeMethod.invoke(socket,null);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    } catch (IOException e) {
                        LogHelper.Logger.log(logTag, MessageDecoder.decodeWithTwoKeys("", (char) 205, (char) 185, (char) 0));
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        LogHelper.Logger.log(logTag, MessageDecoder.decode("", (char) 78, (char) 4));
                    }
                    // Same test as the static block; with 85, 2 and 1 it gives 7310 % 2 = 0, so
                    // the fields change only if other code has altered them.
                    if ((SocketProbe.factor * (SocketProbe.factor+ SocketProbe.offset)) % SocketProbe.divisor != 0) {
                        SocketProbe.factor = SocketProbe.thirtyFour();
                        SocketProbe.offset = 11;
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        LogHelper.Logger.log(logTag, MessageDecoder.decode("", (char) 128, (char) 0));
                    }
                }
            }
        } catch (Throwable thrown) {
            // Lets reflection failures such as ClassNotFoundException leave run unchecked, keeping
            // Runnable's signature.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
