package util;

import java.io.File;

/**
 * Deletes one file when run, e.g. a camera capture that has been copied elsewhere.
 */
public class DeleteFileTask implements Runnable {

    private final String path;

    public DeleteFileTask(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        new File(path).delete();
    }
}
