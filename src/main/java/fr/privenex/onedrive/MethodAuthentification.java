/*
 * Selects the sign-in flow: browser redirect (Interactive) or device code (Code).
 */
package fr.privenex.onedrive;

public enum MethodAuthentification {
    Interactive,
    Code
}
