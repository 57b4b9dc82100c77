/*
 * A package-private contract for filling a ByteBuffer, with a separate readiness check.
 */
package com.dalvavan.microserver;

import java.io.IOException;
import java.nio.ByteBuffer;

interface Reader {
    public boolean isReady();

    public boolean readFrom(ByteBuffer buf) throws IOException;
}
