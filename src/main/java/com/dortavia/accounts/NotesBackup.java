/*
 * Writes and reads a password-encrypted archive of named byte entries. Writer puts out a 32-byte
 * header, then one length-prefixed AES-GCM frame per put, and finish appends an empty frame. read
 * checks the header, derives the same key and decrypts frames in turn, passing each entry to an
 * Entries callback until the empty frame. Both sides run frames through one Encryption object
 * whose counter feeds the IV, so frames decrypt only in the order they were written. Entry names
 * must match one allow-list on both sides.
 */
package com.dortavia.accounts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted backup container.
 *
 * <p>The file starts with a fresh random header. PBKDF2-HMAC-SHA256 derives an
 * AES-GCM key from the user password and random salt. Every entry is a separately
 * authenticated frame, and an empty frame marks the end of the backup.</p>
 */
final class NotesBackup {
    static final String EXTENSION = ".notesbackup";
    /**
     * Largest entry payload in bytes, checked before encryption and again after decryption.
     */
    static final int MAX_ENTRY = 16777187;
    private static final byte[] MAGIC = {'N', 'O', 'T', 'E', 'S', 'B', 'K', 1};
    /**
     * Header layout: bytes 0-7 magic, 8-23 PBKDF2 salt, 24-31 IV prefix; the whole header is also
     * the GCM associated data.
     */
    private static final int HEADER_SIZE = 32;
    private static final int TAG_SIZE = 16;
    /**
     * Cap on frames per backup, counting the closing empty frame; Encryption.transform enforces
     * it.
     */
    private static final int MAX_FRAMES = 250_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Receives each decoded entry; on read the data array is zeroed once put returns, so an
     * implementation that keeps it must copy it.
     */
    interface Entries { void put(String name, byte[] data) throws Exception; }

    /**
     * Call put for each entry, then finish, then close; close wipes the key but leaves the output
     * stream open, and without the finish frame read hits end of stream in readInt.
     */
    static final class Writer implements Entries, AutoCloseable {
        private final DataOutputStream output;
        private final Encryption encryption;

        Writer(DataOutputStream output, char[] password) throws Exception {
            this.output = output;
            byte[] header = newHeader();
            output.write(header);
            encryption = new Encryption(header, password);
        }

        @Override
        public void put(String name, byte[] data) throws Exception {
            checkName(name);
            if (data.length > MAX_ENTRY) throw new IOException("Backup entry too large");
            byte[] encoded = name.getBytes(StandardCharsets.US_ASCII);
            // Plaintext frame: one byte of name length, the ASCII name, then the data; the
            // allow-list keeps names far below 255 characters.
            byte[] plain = ByteBuffer.allocate(1 + encoded.length + data.length)
                .put((byte) encoded.length).put(encoded).put(data).array();
            try { frame(plain); } finally { Arrays.fill(plain, (byte) 0); }
        }

        private void frame(byte[] plain) throws Exception {
            byte[] encrypted = encryption.transform(Cipher.ENCRYPT_MODE, plain, plain.length);
            output.writeInt(encrypted.length);
            output.write(encrypted);
        }

        void finish() throws Exception {
            // The empty frame encrypts to just the 16-byte GCM tag, which read treats as the end.
            frame(new byte[0]);
            output.flush();
        }

        @Override
        public void close() { encryption.close(); }
    }

    static void read(DataInputStream input, char[] password, Entries entries) throws Exception {
        byte[] header = new byte[HEADER_SIZE];
        input.readFully(header);
        if (!Arrays.equals(MAGIC, Arrays.copyOf(header, MAGIC.length)))
            throw new IOException("Invalid backup format");
        try (Encryption encryption = new Encryption(header, password)) {
            while (true) {
                int length = input.readInt();
                // The upper bound leaves room for the tag, length byte and name on top of
                // MAX_ENTRY, and keeps a bad length from forcing a huge allocation before
                // authentication.
                if (length < TAG_SIZE || length > MAX_ENTRY + 80)
                    throw new IOException("Invalid backup entry length");
                byte[] encrypted = new byte[length];
                input.readFully(encrypted);
                // doFinal fails if the frame, the header or the frame order changed, since the
                // header is AAD and the frame index is part of the IV.
                byte[] plain = encryption.transform(Cipher.DECRYPT_MODE, encrypted, encrypted.length);
                byte[] data = null;
                try {
                    if (plain.length == 0) {
                        // Any byte after the end frame is rejected.
                        if (input.read() != -1) throw new IOException("Trailing backup data");
                        return;
                    }
                    int nameLength = plain[0] & 0xff;
                    // Zero would mean no name; nameLength equal to plain.length - 1 passes and
                    // yields empty data.
                    if (nameLength == 0 || nameLength >= plain.length)
                        throw new IOException("Invalid backup entry");
                    String name = new String(plain, 1, nameLength, StandardCharsets.US_ASCII);
                    checkName(name);
                    data = Arrays.copyOfRange(plain, 1 + nameLength, plain.length);
                    if (data.length > MAX_ENTRY) throw new IOException("Backup entry too large");
                    entries.put(name, data);
                } finally {
                    Arrays.fill(plain, (byte) 0);
                    if (data != null) Arrays.fill(data, (byte) 0);
                }
            }
        }
    }

    private static byte[] newHeader() {
        byte[] header = new byte[HEADER_SIZE];
        RANDOM.nextBytes(header);
        // Magic overwrites the first 8 random bytes; salt and IV prefix stay random for each
        // backup.
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        return header;
    }

    private static void checkName(String name) throws IOException {
        if (!name.matches("notes|board|settings|account-state|(?:photo|preview|trash|repeat)-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
            throw new IOException("Unknown backup entry");
    }

    private static final class Encryption implements AutoCloseable {
        private final byte[] key;
        private final byte[] header;
        /**
         * Frames processed so far; it also forms the last 4 bytes of each IV, so IVs differ
         * between frames of one backup.
         */
        private int frame;

        Encryption(byte[] header, char[] password) throws GeneralSecurityException {
            this.header = header;
            byte[] salt = Arrays.copyOfRange(header, 8, 24);
            // 600,000 iterations of PBKDF2-HMAC-SHA256 yield a 256-bit AES key.
            PBEKeySpec spec = new PBEKeySpec(password, salt, 600_000, 256);
            try {
                key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            } finally { spec.clearPassword(); }
        }

        byte[] transform(int mode, byte[] input, int length) throws Exception {
            if (frame >= MAX_FRAMES) throw new IOException("Too many backup entries");
            // IV is the 8 header bytes plus the big-endian frame counter, 12 bytes in all; the
            // counter advances before doFinal, even if decryption then fails.
            byte[] iv = ByteBuffer.allocate(12).put(header, 24, 8).putInt(frame++).array();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(header);
            return cipher.doFinal(input, 0, length);
        }

        @Override public void close() { Arrays.fill(key, (byte) 0); }
    }

    private NotesBackup() {}
}
