/*
 * Converts Microsoft authentication and Graph results into this package's small model classes.
 * Each overload copies only the fields those models keep. The User and Drive overloads return null
 * for null input; the DriveItem overloads do not check for null.
 */
package fr.privenex.onedrive.models;

import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.models.Drive;

import java.util.ArrayList;
import java.util.List;

public final class ModelUtil {

    private ModelUtil() {
    }

    /**
     * The mail comes from the signed-in account's username rather than from a Graph profile.
     */
    public static User build(IAuthenticationResult result) {
        if (result == null) {
            return null;
        }
        IAccount account = result.account();
        User user = new User();
        user.mail = account.username();
        return user;
    }

    public static User build(com.microsoft.graph.models.User userFull) {
        if (userFull == null) {
            return null;
        }
        User user = new User();
        user.mail = userFull.mail;
        return user;
    }

    /**
     * Reads total and used from drive.quota, so the Drive must carry a quota.
     */
    public static DriveInfo build(Drive drive) {
        if (drive == null) {
            return null;
        }
        DriveInfo driveInfo = new DriveInfo();
        driveInfo.sizeMax = drive.quota.total;
        driveInfo.sizeUsed = drive.quota.used;
        return driveInfo;
    }

    /**
     * Keeps the input order, and an empty list gives an empty list.
     */
    public static List<DriveItem> build(List<com.microsoft.graph.models.DriveItem> list) {
        List<DriveItem> items = new ArrayList<>();
        for (com.microsoft.graph.models.DriveItem item : list) {
            items.add(build(item));
        }
        return items;
    }

    /**
     * Needs parentReference to be set. isFile and isFolder depend only on whether the file and
     * folder facets are present.
     */
    public static DriveItem build(com.microsoft.graph.models.DriveItem driveItem) {
        DriveItem item = new DriveItem();
        item.id = driveItem.id;
        item.isFile = driveItem.file != null;
        item.isFolder = driveItem.folder != null;
        item.name = driveItem.name;
        item.size = driveItem.size;
        item.path = driveItem.parentReference.path;
        item.dateTime = driveItem.lastModifiedDateTime;
        return item;
    }
}
