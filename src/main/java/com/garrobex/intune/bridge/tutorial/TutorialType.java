/*
 * Names the three tutorials that TutorialContent.getScreens returns screens for.
 */
package com.garrobex.intune.bridge.tutorial;

public enum TutorialType {
    EDIT_FILE_FROM_WORK, SAVE_NEW_FILE_IN_WORK, TRANSFER_FILE_FROM_WORK
}
