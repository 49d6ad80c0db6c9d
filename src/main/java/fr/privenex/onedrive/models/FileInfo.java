/*
 * Immutable pair of a file name and its folder path on the drive, made through Builder. The path
 * is "/" unless pathRelativeToDrive is called. Neither value is checked, so null is kept as given.
 */
package fr.privenex.onedrive.models;

public class FileInfo {

    private final String pathRelative;
    private final String file;

    private FileInfo(Builder builder) {
        this.pathRelative = builder.pathRelative;
        this.file = builder.file;
    }

    public String getFile() {
        return file;
    }

    public String getPathRelativeToDrive() {
        return pathRelative;
    }

    /**
     * The file name is required up front. The path is optional.
     */
    public static FileInfo.Builder builder(String file) {
        return new Builder(file);
    }

    public static class Builder {

        private String pathRelative = "/";
        private final String file;

        private Builder(String file) {
            this.file = file;
        }

        public FileInfo.Builder pathRelativeToDrive(String pathRelativeToDrive) {
            this.pathRelative = pathRelativeToDrive;
            return this;
        }

        public FileInfo build() {
            return new FileInfo(this);
        }
    }
}
