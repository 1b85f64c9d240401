package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.LocalBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for StorageReference of the unserved Firebase Storage library: the file at
 * files/stub-storage/<path>, copied there from the seed data stubs/data/storage/<path> on first
 * use. Its metadata gives the local file's time and size (a seeded file dates from its copy, so
 * the app downloads it once); getFile copies it on the main thread in 64 KiB steps, reporting
 * progress; the download URL is the local file's file:// URI. A path with no file fails with
 * "Object does not exist at location."
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/");
        return new StorageReference(joined.replaceAll("^/|/$", ""));
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<StorageMetadata> getMetadata() {
        File file = localFile();
        if (file == null) return Tasks.forException(notFound());
        return Tasks.forResult(new StorageMetadata(file.lastModified(), file.length()));
    }

    public Task<Uri> getDownloadUrl() {
        File file = localFile();
        return file == null ? Tasks.forException(notFound()) : Tasks.forResult(Uri.fromFile(file));
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        new Handler(Looper.getMainLooper()).post(() -> {
            File file = localFile();
            if (file == null) {
                task.fail(notFound());
                return;
            }
            long total = file.length(), done = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.progress(done, total);
                }
            } catch (Exception e) {
                task.fail(e);
                return;
            }
            task.succeed(done, total);
        });
        return task;
    }

    /** The local file, seeded on first use; null when neither it nor a seed exists. */
    private File localFile() {
        File file = new File(LocalBackend.file("stub-storage"), path);
        if (!file.isFile() && !path.isEmpty()) {
            try (InputStream seed = LocalBackend.openSeed("storage/" + path)) {
                if (seed == null) return null;
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = seed.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return file.isFile() ? file : null;
    }

    private FirebaseException notFound() {
        return new FirebaseException("Object does not exist at location: " + getPath());
    }
}
