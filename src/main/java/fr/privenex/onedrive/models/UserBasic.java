/*
 * Keeps just a mail address, filled by ModelUtil from the account username or the Graph user's
 * mail.
 */
package fr.privenex.onedrive.models;

public class UserBasic {

    public String mail;
}
