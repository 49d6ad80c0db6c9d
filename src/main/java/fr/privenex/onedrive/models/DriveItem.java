/*
 * Plain copy of a drive entry made by ModelUtil.build. isFile and isFolder may both be false.
 */
package fr.privenex.onedrive.models;

import java.time.OffsetDateTime;

public class DriveItem {

    public long size;
    public String name;
    public String id;
    public String path;
    public boolean isFile;
    public boolean isFolder;

    public OffsetDateTime dateTime;
}
