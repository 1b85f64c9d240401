/*
 * Stand-in for Amplify, whose S3 storage plugin is not served here: the app's storage calls
 * answer from files seeded on the class path under "stubdata/s3/" (a key is the file's path
 * below that folder, its ETag the MD5 of its bytes). Callbacks run before the call returns.
 */
package com.amplifyframework.storage;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.amplifyframework.storage.result.StorageDownloadFileResult;
import com.amplifyframework.storage.result.StorageListResult;
import com.amplifyframework.storage.result.StorageTransferProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class StorageCategory {
    private static final String ROOT = "stubdata/s3/";

    public void list(String path, Consumer<StorageListResult> onResult, Consumer<StorageException> onError) {
        try {
            List<StorageItem> items = new ArrayList<>();
            for (String key : keys()) {
                if (key.startsWith(path)) items.add(new StorageItem(key, md5(read(key))));
            }
            onResult.accept(new StorageListResult(items));
        } catch (Exception e) {
            onError.accept(new StorageException(e.toString()));
        }
    }

    public void downloadFile(String key, File local, StorageDownloadFileOptions options,
                             Consumer<StorageTransferProgress> onProgress,
                             Consumer<StorageDownloadFileResult> onResult, Consumer<StorageException> onError) {
        try {
            byte[] data = read(key);
            if (data == null) throw new IOException("No such key: " + key);
            File parent = local.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(local)) {
                for (int done = 0; done < data.length || done == 0; ) {
                    int n = Math.min(8192, data.length - done);
                    out.write(data, done, n);
                    done += n;
                    onProgress.accept(new StorageTransferProgress(done, data.length));
                    if (data.length == 0) break;
                }
            }
            onResult.accept(new StorageDownloadFileResult(local));
        } catch (Exception e) {
            onError.accept(new StorageException(e.toString()));
        }
    }

    private static byte[] read(String key) throws IOException {
        InputStream in = StorageCategory.class.getClassLoader().getResourceAsStream(ROOT + key);
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static List<String> keys() throws IOException {
        List<String> keys = new ArrayList<>();
        URL root = StorageCategory.class.getClassLoader().getResource(ROOT);
        if (root == null) return keys;
        if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.startsWith(ROOT) && !name.endsWith("/")) keys.add(name.substring(ROOT.length()));
            }
        } else {
            walk(new File(root.getPath()), "", keys);
        }
        return keys;
    }

    private static void walk(File dir, String prefix, List<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) walk(file, prefix + file.getName() + "/", keys);
            else keys.add(prefix + file.getName());
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
