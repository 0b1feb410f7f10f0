/*
 * Immutable value describing one entry of the tutorial menu: logo and title resource ids plus the
 * TutorialType that selects its screens, with equality and hashing over all three.
 */
package com.garrobex.intune.bridge.tutorial;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings({"WeakerAccess", "MagicNumber"})
public final class TutorialTypeItem {

    // type is stored as given and nothing rejects null; equals, hashCode and toString all tolerate
    // a null type.
    public TutorialTypeItem(int logo, int title, TutorialType type) {
        this.logo = logo;
        this.title = title;
        this.type = type;
    }

    public final int getLogoId() {
        return logo;
    }

    public final int getTitleId() {
        return title;
    }

    public final TutorialType getType() {
        return type;
    }

    private final int logo;
    private final int title;
    private final TutorialType type;

    // Equal when logo and title ids match and the types match by Intrinsics.areEqual.
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TutorialTypeItem) {
                if (logo == ((TutorialTypeItem)obj).logo &&
                    title == ((TutorialTypeItem)obj).title &&
                    Intrinsics.areEqual(type, ((TutorialTypeItem)obj).type)){
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    // Folds the fields as (logo * 31 + title) * 31 plus the type's hash. A null type contributes 0
    // instead of throwing, and items equal under equals get the same value.
    public final int hashCode() {
        int result = (logo * 31 + title) * 31;
        return result + (type != null ? type.hashCode() : 0);
    }

    public final String toString() {
        return "TutorialTypeItem(logoId=" + logo + ", titleId=" + title + ", type=" + type + ")";
    }
}
