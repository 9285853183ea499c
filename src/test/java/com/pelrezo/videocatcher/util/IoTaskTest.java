package com.pelrezo.videocatcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the order the tasks keep: compute first, cleanup exactly once, and which IOException
 * comes out as WrappedIOException.
 */
public class IoTaskTest {

    /**
     * Log of cleanup, flush and close calls. JUnit makes a new instance per test, so it starts
     * empty.
     */
    private final List<String> calls = new ArrayList<String>();

    /**
     * Task whose compute and cleanup throw the given exceptions when they are non-null.
     */
    private IoTask<String> task(final IOException computeError, final IOException cleanupError) {
        return new IoTask<String>() {
            @Override
            protected String compute() throws IOException {
                if (computeError != null) {
                    throw computeError;
                }
                return "result";
            }

            @Override
            protected void cleanup() throws IOException {
                calls.add("cleanup");
                if (cleanupError != null) {
                    throw cleanupError;
                }
            }
        };
    }

    @Test
    public void resultComesBackAfterCleanup() {
        assertEquals("result", task(null, null).call());
        assertEquals(1, calls.size());
    }

    /**
     * When both steps fail, the compute error is the one reported, and cleanup still ran once.
     */
    @Test
    public void computeErrorIsWrappedAndWinsOverCleanupError() {
        IOException error = new IOException("read");
        try {
            task(error, new IOException("close")).call();
            fail();
        } catch (WrappedIOException e) {
            assertSame(error, e.getIoException());
            assertEquals(1, calls.size());
        }
    }

    /**
     * A cleanup failure after a successful compute is not dropped. It comes back as the cause.
     */
    @Test
    public void cleanupErrorAfterSuccessIsWrapped() {
        IOException error = new IOException("close");
        try {
            task(null, error).call();
            fail();
        } catch (WrappedIOException e) {
            assertSame(error, e.getCause());
        }
    }

    /**
     * Stream that records flush and close and can fail on close. Its flush never reaches the
     * wrapped buffer.
     */
    private OutputStream stream(final boolean failClose) {
        return new FilterOutputStream(new ByteArrayOutputStream()) {
            @Override
            public void flush() {
                calls.add("flush");
            }

            @Override
            public void close() throws IOException {
                calls.add("close");
                if (failClose) {
                    throw new IOException("close");
                }
            }
        };
    }

    @Test
    public void closeableTaskFlushesThenClosesAndMaySwallowCloseErrors() {
        // With the swallow flag true, the close failure is ignored and the result returned. Flush
        // still comes before close.
        CloseableTask<Integer> silent = new CloseableTask<Integer>(stream(true), true) {
            @Override
            protected Integer compute() {
                return 1;
            }
        };
        assertEquals(Integer.valueOf(1), silent.call());
        assertEquals("[flush, close]", calls.toString());

        // With the flag false, the same close failure surfaces.
        CloseableTask<Integer> loud = new CloseableTask<Integer>(stream(true), false) {
            @Override
            protected Integer compute() {
                return 1;
            }
        };
        try {
            loud.call();
            fail();
        } catch (WrappedIOException e) {
            assertTrue(e.getIoException().getMessage().equals("close"));
        }
    }

    @Test
    public void urlFilterMatchesWholeStringsByWildcard() {
        UrlFilter filter = new UrlFilter();
        assertTrue(!filter.matches("http://a/b.mp4"));
        // Patterns are trimmed and must match the whole URL, so a query after .mp4 fails. Null
        // never matches, and clear() drops every pattern.
        filter.addWildcards(" *.mp4 ", "http://cdn*/*");
        assertTrue(filter.matches("http://a/b.mp4"));
        assertTrue(filter.matches("http://cdn1/x"));
        assertTrue(!filter.matches("http://a/b.mp4?x=1"));
        assertTrue(!filter.matches(null));
        filter.clear();
        assertTrue(!filter.matches("http://a/b.mp4"));
    }
}
