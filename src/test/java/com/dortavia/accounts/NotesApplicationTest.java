/*
 * Verifies that the test host runs NotesApplication as its application and that OkHttp's
 * PlatformRegistry ends up holding that same application as its context.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.internal.platform.PlatformRegistry;

@RunWith(RobolectricTestRunner.class)
public class NotesApplicationTest {
    @Test
    public void hostStartsTheApplicationWhichInitializesOkHttp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NotesApplication);
        assertTrue(PlatformRegistry.INSTANCE.getApplicationContext() instanceof NotesApplication);
    }
}
