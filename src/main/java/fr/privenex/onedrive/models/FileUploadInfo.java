/*
 * Immutable description of one upload: the stream to read, the file name, the byte size the caller
 * states, the folder path on the drive ("/" by default) and an optional progress callback. Builder
 * collects these and build copies them into a new instance.
 */
package fr.privenex.onedrive.models;

import java.io.InputStream;
import java.util.Optional;

public class FileUploadInfo {

    private final InputStream inputStream;
    private final String nameFile;
    private final String pathRelative;
    private final long size;
    private final IProgressCallback progressCallback;

    private FileUploadInfo(Builder builder) {
        this.inputStream = builder.inputStream;
        this.nameFile = builder.nameFile;
        this.pathRelative = builder.pathRelative;
        this.size = builder.size;
        this.progressCallback = builder.progressCallback;
    }

    public long getSize() {
        return size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getNameFile() {
        return nameFile;
    }

    public String getPathRelativeToDrive() {
        return pathRelative;
    }

    /**
     * Returns an empty Optional when setProgressCallback was never called or was given null.
     */
    public Optional<IProgressCallback> getProgressCallback() {
        return Optional.ofNullable(progressCallback);
    }

    /**
     * The stream, name and size are required together. The size is taken as given and is never
     * measured from the stream.
     */
    public static Builder builder(InputStream inputStream, String nameFile, long sizeFile) {
        return new Builder(inputStream, nameFile, sizeFile);
    }

    public static class Builder {

        private final long size;
        private final InputStream inputStream;
        private final String nameFile;
        private String pathRelative = "/";

        private IProgressCallback progressCallback;

        private Builder(InputStream inputStream, String nameFile, long size) {
            this.inputStream = inputStream;
            this.nameFile = nameFile;
            this.size = size;
        }

        public Builder pathRelativeToDrive(String pathRelativeToDrive) {
            this.pathRelative = pathRelativeToDrive;
            return this;
        }

        public Builder setProgressCallback(IProgressCallback progressCallback) {
            this.progressCallback = progressCallback;
            return this;
        }

        public FileUploadInfo build() {
            return new FileUploadInfo(this);
        }
    }

    public interface IProgressCallback {

        /**
         * Reports progress as a count out of max. For example, 512 of 2048 means a quarter is
         * done.
         */
        void progress(long progress, long max);
    }
}
