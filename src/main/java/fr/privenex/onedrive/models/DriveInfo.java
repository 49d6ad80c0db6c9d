/*
 * Holds a drive's quota figures, which ModelUtil copies from the quota's total and used values.
 */
package fr.privenex.onedrive.models;

public class DriveInfo {

    public long sizeMax;
    public long sizeUsed;
}
