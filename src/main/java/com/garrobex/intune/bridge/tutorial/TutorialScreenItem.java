/*
 * Immutable value that pairs one tutorial step's image resource id with its instruction string
 * resource id, with equality and hashing over both ids.
 */
package com.garrobex.intune.bridge.tutorial;

@SuppressWarnings({"WeakerAccess"})
public final class TutorialScreenItem {

    public TutorialScreenItem(int image, int instruction) {
        this.image = image;
        this.instruction = instruction;
    }

    public final int getImageId() {
        return image;
    }

    public final int getInstructionId() {
        return instruction;
    }

    private final int image;
    private final int instruction;

    // Equal only when both ids match. Identity short-circuits to true, and any object that is not
    // a TutorialScreenItem, including null, gives false.
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TutorialScreenItem) {
                if (image == ((TutorialScreenItem)obj).image &&
                    instruction == ((TutorialScreenItem)obj).instruction){
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    // Combines the ids as image * 31 + instruction; image 2 and instruction 5 give 67, and equal
    // items hash alike.
    public final int hashCode() {
        return image * 31 + instruction;
    }

    public final String toString() {
        return "TutorialScreenItem(image=" + image + ", instruction=" + instruction + ")";
    }
}
