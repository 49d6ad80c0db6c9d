/*
 * Immutable pair of a folder name and the path on the drive where it lives, made through Builder.
 * The path defaults to "/" unless pathRelativeToDrive changes it. Values are stored as given,
 * without checks, and build can be called more than once.
 */
package fr.privenex.onedrive.models;

public class FolderInfo {

    private final String pathRelative;
    private final String folder;

    private FolderInfo(FolderInfo.Builder builder) {
        this.pathRelative = builder.pathRelative;
        this.folder = builder.folder;
    }

    public String getFolder() {
        return folder;
    }

    public String getPathRelativeToDrive() {
        return pathRelative;
    }

    public static FolderInfo.Builder builder(String folder) {
        return new FolderInfo.Builder(folder);
    }

    public static class Builder {

        private String pathRelative = "/";
        private final String folder;

        private Builder(String folder) {
            this.folder = folder;
        }

        public FolderInfo.Builder pathRelativeToDrive(String pathRelativeToDrive) {
            this.pathRelative = pathRelativeToDrive;
            return this;
        }

        public FolderInfo build() {
            return new FolderInfo(this);
        }
    }
}
