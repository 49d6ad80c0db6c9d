/*
 * Adds nothing to UserBasic. ModelUtil returns it with only mail set.
 */
package fr.privenex.onedrive.models;

public class User extends UserBasic {}
