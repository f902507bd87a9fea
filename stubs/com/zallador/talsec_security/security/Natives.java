package com.zallador.talsec_security.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the security part's native library, which can't be had here. It does what its
 * callers ask on Robolectric's Android: arguments and replies are masked with the caller's key,
 * followed by the salt xor all bytes, masked; a null reply means nothing was found.
 */
public final class Natives {
    public static final Natives INSTANCE = new Natives();
    public static final Natives instance = INSTANCE;

    /** Each event handed in, unmasked: key, user info, command, data, env, origin. */
    public final List<String[]> events = new ArrayList<>();

    /**
     * Each file opened by {@link #n}, kept so that it is never finalised: its caller adopts and
     * closes the descriptor, whose number may then be reused.
     */
    private final List<ParcelFileDescriptor> opened = new ArrayList<>();

    /** Opens the file at the given path for reading and answers its descriptor number. */
    public synchronized byte[] n(byte[] path, byte key, byte salt) {
        String name = unmask(path, key, salt);
        if (name == null || !new File(name).isFile()) {
            return null;
        }
        try {
            ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(name), ParcelFileDescriptor.MODE_READ_ONLY);
            opened.add(file);
            int fd = file.getFd();
            return mask(String.valueOf(fd).getBytes(StandardCharsets.UTF_8), key, salt);
        } catch (Exception e) {
            return null;
        }
    }

    /** Answers the app's signing certificate (SHA-256 hash, zero byte, encoding) when no allowed hash matches it. */
    public byte[] j(Context context, byte[] allowed, byte key, byte salt) {
        String list = unmask(allowed, key, salt);
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (list == null || signatures == null || signatures.length == 0) {
                return null;
            }
            byte[] encoded = signatures[0].toByteArray();
            String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(encoded), Base64.NO_WRAP);
            if (Arrays.asList(list.split("\n")).contains(hash)) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(hash.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.write(encoded);
            return mask(out.toByteArray(), key, salt);
        } catch (Exception e) {
            return null;
        }
    }

    /** Names the app's installer when it is not one of the allowed packages. */
    public byte[] h(Context context, byte[] allowed, byte key, byte salt) {
        String list = unmask(allowed, key, salt);
        if (list == null) {
            return null;
        }
        String installer = String.valueOf(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        if (Arrays.asList(list.split("\n")).contains(installer)) {
            return null;
        }
        return mask(installer.getBytes(StandardCharsets.UTF_8), key, salt);
    }

    /** Takes an event: every part masked with t2, its last byte t1 xor the part's bytes, masked. */
    public synchronized void d(byte[] key, byte[] userInfo, byte[] cmd, byte[] data, byte[] env, byte[] origin, byte t1, byte t2) {
        events.add(new String[]{unmask(key, t2, t1), unmask(userInfo, t2, t1), unmask(cmd, t2, t1),
                unmask(data, t2, t1), unmask(env, t2, t1), unmask(origin, t2, t1)});
    }

    static byte[] mask(byte[] in, byte key, byte salt) {
        byte[] out = new byte[in.length + 1];
        byte checksum = salt;
        for (int i = 0; i < in.length; i++) {
            checksum ^= in[i];
            out[i] = (byte) (in[i] ^ key);
        }
        out[in.length] = (byte) (checksum ^ key);
        return out;
    }

    static String unmask(byte[] in, byte key, byte salt) {
        if (in == null || in.length == 0) {
            return null;
        }
        byte[] out = new byte[in.length - 1];
        byte checksum = salt;
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (in[i] ^ key);
            checksum ^= out[i];
        }
        return (byte) (checksum ^ key) == in[out.length] ? new String(out, StandardCharsets.UTF_8) : null;
    }
}
