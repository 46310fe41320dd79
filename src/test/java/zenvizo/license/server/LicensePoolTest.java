/*
 * Checks how LicensePool counts licences. It grants up to its maximum and then answers
 * no-more-license, and it hands a freed licence out again. It refuses once past its validity, and
 * when its maximum is zero.
 */
package zenvizo.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import zenvizo.license.LicenseException;

class LicensePoolTest {
	/**
	 * The one argument is the timeout as a Long, as LicenseMakerImpl passes it.
	 */
	static final Object[] ARGS = { Long.valueOf(1000) };

	@Test
	void grantsUpToItsMaximumAndReusesAFreedLicence() throws Exception {
		LicensePool pool = new LicensePool(2, Long.MAX_VALUE);
		pool.setKey("APPLI.NAME");
		Object a = pool.getSession(ARGS);
		Object b = pool.getSession(ARGS);
		assertEquals(2, pool.getUsedCount());
		Exception full = assertThrows(Exception.class, () -> pool.getSession(ARGS));
		assertEquals("no-more-license", full.getMessage());
		pool.setAvailable(b);
		assertEquals(1, pool.getReadyCount());
		// The freed object comes back and no new one is made, because getSession hands out a
		// matching available object before starting a new one.
		assertSame(b, pool.getSession(ARGS));
		assertEquals(0, pool.getReadyCount());
		assertEquals(2, pool.getUsedCount());
	}

	@Test
	void refusesOncePastItsValidityAndWhenItsMaximumIsZero() {
		Exception e = assertThrows(LicenseException.class, () -> new LicensePool(2, System.currentTimeMillis() - 1).getSession(ARGS));
		assertTrue(e.getMessage().startsWith("License expired"));
		assertThrows(Exception.class, () -> new LicensePool(0, Long.MAX_VALUE).getSession(ARGS));
	}
}
