package fr.privenex.onedrive;

public interface IOneDrive extends IOneDriveAuthentification, IOneDriveApplication {
    // Jonction two interfaces
}
