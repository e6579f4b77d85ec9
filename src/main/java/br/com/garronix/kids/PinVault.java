/*
 * Protects a six-digit PIN and a recovery code by storing only salted PBKDF2-HMAC-SHA256 hashes in
 * the given SharedPreferences. setPin writes fresh salts, both hashes and a new recovery code in
 * one edit, clears any lockout and returns the plain code once. check and checkRecovery derive the
 * hash again, compare it in constant time and share one failure counter. Five misses in a row lock
 * both checks for a minute, and a success clears the counter and the lock.
 */
package br.com.garronix.kids;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinVault {
    static final int MAX_FAILURES = 5;
    static final long LOCKOUT_MS = 60_000L;

    /**
     * Every check runs one full derivation at this cost.
     */
    private static final int ITERATIONS = 210_000;
    /**
     * Thirty-two symbols without I, O, 0 or 1, so each character carries 5 bits and 12 characters
     * give 60 bits.
     */
    private static final String RECOVERY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    PinVault(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    boolean hasPin() {
        return prefs.contains("pinHash") && prefs.contains("salt");
    }

    boolean hasRecovery() {
        return prefs.contains("recoveryHash");
    }

    long lockedUntil() {
        return prefs.getLong("lockedUntil", 0L);
    }

    boolean isLocked() {
        // Compares wall-clock time; a stored 0, meaning no lock, is always in the past.
        return System.currentTimeMillis() < lockedUntil();
    }

    static boolean validFormat(String pin) {
        return pin != null && pin.matches("[0-9]{6}");
    }

    String setPin(String pin) throws GeneralSecurityException {
        // A bad format throws IllegalArgumentException, not GeneralSecurityException.
        if (!validFormat(pin)) throw new IllegalArgumentException("PIN inválido");
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String recoveryCode = newRecoveryCode();
        byte[] recoverySalt = new byte[16];
        random.nextBytes(recoverySalt);
        // One editor writes every field together, so the PIN and recovery hashes always belong to
        // the same setPin call.
        prefs.edit()
                .putString("salt", b64(salt))
                .putString("pinHash", b64(derive(pin, salt)))
                .putString("recoverySalt", b64(recoverySalt))
                .putString("recoveryHash", b64(derive(normalize(recoveryCode), recoverySalt)))
                .remove("failures")
                .remove("lockedUntil")
                .apply();
        return recoveryCode;
    }

    boolean check(String pin) throws GeneralSecurityException {
        // Attempts while locked, badly formatted input and a missing PIN all return false without
        // counting as failures.
        if (isLocked() || !validFormat(pin) || !hasPin()) return false;
        byte[] salt = unb64(prefs.getString("salt", ""));
        byte[] expected = unb64(prefs.getString("pinHash", ""));
        byte[] actual = derive(pin, salt);
        if (MessageDigest.isEqual(expected, actual)) {
            prefs.edit().remove("failures").remove("lockedUntil").apply();
            return true;
        }
        registerFailure();
        return false;
    }

    boolean checkRecovery(String code) throws GeneralSecurityException {
        // Any text is accepted here; normalize strips it to the canonical form before hashing.
        if (isLocked() || code == null || !hasRecovery()) return false;
        byte[] salt = unb64(prefs.getString("recoverySalt", ""));
        byte[] expected = unb64(prefs.getString("recoveryHash", ""));
        byte[] actual = derive(normalize(code), salt);
        if (MessageDigest.isEqual(expected, actual)) {
            prefs.edit().remove("failures").remove("lockedUntil").apply();
            return true;
        }
        registerFailure();
        return false;
    }

    int failures() {
        return prefs.getInt("failures", 0);
    }

    private void registerFailure() {
        // On the fifth miss the count goes from 4 to 5, which reaches MAX_FAILURES; the count is
        // then reset to 0 and the lock is set to now plus 60000 ms.
        int failures = prefs.getInt("failures", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit().putInt("failures", failures);
        if (failures >= MAX_FAILURES) {
            editor.putInt("failures", 0)
                    .putLong("lockedUntil", System.currentTimeMillis() + LOCKOUT_MS);
        }
        editor.apply();
    }

    private String newRecoveryCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            // A hyphen goes before characters 4 and 8, giving XXXX-XXXX-XXXX.
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(RECOVERY_ALPHABET.charAt(random.nextInt(RECOVERY_ALPHABET.length())));
        }
        return code.toString();
    }

    private static String normalize(String code) {
        // Uppercases the code and drops every non-alphanumeric char, so "abcd-efgh-jkmn" and
        // "ABCDEFGHJKMN" hash the same.
        return code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    private static byte[] derive(String secret, byte[] salt) throws GeneralSecurityException {
        // A 256-bit key length yields 32 hash bytes.
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's copy of the secret chars even when derivation throws.
            spec.clearPassword();
        }
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] unb64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
