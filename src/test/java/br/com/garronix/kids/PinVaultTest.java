/*
 * Checks PinVault's PIN format rule, its failure counting, the lockout and the recovery code,
 * using a vault built over a private SharedPreferences file.
 */
package br.com.garronix.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinVaultTest {
    private final PinVault vault = new PinVault(
            RuntimeEnvironment.getApplication().getSharedPreferences("vault", Context.MODE_PRIVATE));

    @Test
    public void onlySixDigitsMakeAPin() throws Exception {
        // Exactly six digits make a PIN, a leading zero included.
        assertTrue(PinVault.validFormat("012345"));
        for (String pin : new String[]{null, "12345", "1234567", "12345a", "12 456"})
            assertFalse(pin, PinVault.validFormat(pin));
        // setPin refuses a bad format with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> vault.setPin("12345"));
        vault.setPin("123456");
        // A five-digit entry is rejected without counting as a failure.
        assertFalse(vault.check("12345"));
        assertEquals(0, vault.failures());
    }

    @Test
    public void fiveMissesLockBothChecksAndASuccessClearsTheCount() throws Exception {
        // setPin returns the recovery code.
        String code = vault.setPin("123456");
        for (int i = 0; i < 4; i++) assertFalse(vault.check("000000"));
        assertEquals(4, vault.failures());
        // Recovery ignores case, surrounding spaces and spaces in place of dashes, and resets the
        // failure count.
        assertTrue(vault.checkRecovery(" " + code.toLowerCase().replace('-', ' ') + " "));
        assertEquals(0, vault.failures());
        for (int i = 0; i < 4; i++) assertFalse(vault.check("000000"));
        // Four PIN misses and one bad recovery code make five, which locks the vault.
        assertFalse(vault.checkRecovery("AAAA-AAAA-AAAA"));
        assertTrue(vault.isLocked());
        long left = vault.lockedUntil() - System.currentTimeMillis();
        // lockedUntil lies LOCKOUT_MS after the fifth miss, with five seconds allowed for the
        // test's own run time.
        assertTrue(left > PinVault.LOCKOUT_MS - 5_000 && left <= PinVault.LOCKOUT_MS);
        // While locked, even the right PIN and recovery code are refused.
        assertFalse(vault.check("123456"));
        assertFalse(vault.checkRecovery(code));
    }
}
