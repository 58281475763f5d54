/*
 * Stand-in for the host platform's file service: files under a local folder, by "/"-separated
 * path. An upload to a path that is taken already goes to a fresh unique path instead.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public boolean exists(String path) {
        return Files.isRegularFile(root.resolve(path));
    }

    public String upload(FileItem fileItem) {
        String path = fileItem.getPath();
        if (exists(path)) {
            path = path.substring(0, path.lastIndexOf('/') + 1) + UUID.randomUUID() + "/" + fileItem.getName();
        }
        try {
            Path target = root.resolve(path);
            Files.createDirectories(target.getParent());
            Files.copy(fileItem.getInputStream(), target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(root.resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
