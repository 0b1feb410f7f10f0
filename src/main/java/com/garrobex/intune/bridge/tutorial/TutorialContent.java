/*
 * Supplies the fixed tutorial catalogue. getTutorialTypes lists the three tutorials as logo, title
 * and type. getScreens maps a chosen TutorialType to its ordered image-and-instruction steps. A
 * caller shows the type list, then passes the selected item's type back to getScreens. Content is
 * rebuilt from resource ids on every call, so nothing is kept beyond the shared INSTANCE.
 */
package com.garrobex.intune.bridge.tutorial;

import com.garrobex.intune.bridge.R;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

@SuppressWarnings({"MagicNumber", "WeakerAccess"})
final public class TutorialContent {

    // Single shared instance; the private constructor below prevents any other from being created.
    public final static TutorialContent INSTANCE = new TutorialContent();

    // private because this is a singleton
    private TutorialContent() { }

    // Builds a new three-element list on each call, in the order the tutorials are presented. Each
    // item pairs a drawable id and a string id with the TutorialType that getScreens later
    // accepts.
    public final List<TutorialTypeItem> getTutorialTypes() {
        return CollectionsKt.listOf(
            new TutorialTypeItem(R.drawable.edit_file_from_work_logo, R.string
                .tut_edit_file_from_work_title, TutorialType.EDIT_FILE_FROM_WORK),
            new TutorialTypeItem(R.drawable.save_new_file_in_work_logo, R.string
                .tut_save_new_file_in_work_title, TutorialType.SAVE_NEW_FILE_IN_WORK),
            new TutorialTypeItem(R.drawable.transfer_file_from_work_logo, R.string
                .tut_transfer_file_from_work_title, TutorialType.TRANSFER_FILE_FROM_WORK)
        );
    }

    // Returns 9 screens for EDIT_FILE_FROM_WORK, 8 for SAVE_NEW_FILE_IN_WORK and 5 for
    // TRANSFER_FILE_FROM_WORK. A null type makes the enum switch throw NullPointerException before
    // any case is tried.
    public final List<TutorialScreenItem> getScreens(final TutorialType tutorialType) {
        // There is no default branch, so reaching the throw below means a TutorialType constant
        // has no case here; each new enum value needs its own case.
        switch (tutorialType) {
            case EDIT_FILE_FROM_WORK: return editFileScreens();
            case SAVE_NEW_FILE_IN_WORK: return saveNewFileScreens();
            case TRANSFER_FILE_FROM_WORK: return transferFileScreens();
        }
        // looks like a type is not handled
        throw new NoWhenBranchMatchedException();
    }

    // Nine steps in display order. Each drawable and instruction string share the same numeric
    // suffix, so keep them paired when inserting or removing a step.
    private final List<TutorialScreenItem> editFileScreens() {
        return CollectionsKt.listOf(
            new TutorialScreenItem(R.drawable.tut_edit_file_from_work01,
                R.string.instruction_edit_file_from_work01),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work02,
                R.string.instruction_edit_file_from_work02),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work03,
                R.string.instruction_edit_file_from_work03),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work04,
                R.string.instruction_edit_file_from_work04),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work05,
                R.string.instruction_edit_file_from_work05),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work06,
                R.string.instruction_edit_file_from_work06),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work07,
                R.string.instruction_edit_file_from_work07),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work08,
                R.string.instruction_edit_file_from_work08),

            new TutorialScreenItem(R.drawable.tut_edit_file_from_work09,
                R.string.instruction_edit_file_from_work09)
        );
    }

    // Eight steps, with each drawable paired to its instruction by suffix as in the edit tutorial.
    private final List<TutorialScreenItem> saveNewFileScreens() {
        return CollectionsKt.listOf(
            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work01,
                R.string.instruction_save_new_file_in_work01),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work02,
                R.string.instruction_save_new_file_in_work02),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work03,
                R.string.instruction_save_new_file_in_work03),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work04,
                R.string.instruction_save_new_file_in_work04),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work05,
                R.string.instruction_save_new_file_in_work05),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work06,
                R.string.instruction_save_new_file_in_work06),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work07,
                R.string.instruction_save_new_file_in_work07),

            new TutorialScreenItem(R.drawable.tut_save_new_file_in_work08,
                R.string.instruction_save_new_file_in_work08)
        );
    }

    // Five steps, with the third step split into three screens suffixed a, b and c. From index 2
    // on, the list index no longer matches the resource number; index 2 holds 03a and index 4
    // holds 03c.
    private final List<TutorialScreenItem> transferFileScreens() {
        return CollectionsKt.listOf(
            new TutorialScreenItem(R.drawable.tut_transfer_file_from_work01,
                R.string.instruction_transfer_a_file_from_work01),

            new TutorialScreenItem(R.drawable.tut_transfer_file_from_work02,
                R.string.instruction_transfer_a_file_from_work02),

            new TutorialScreenItem(R.drawable.tut_transfer_file_from_work03a,
                R.string.instruction_transfer_a_file_from_work03a),

            new TutorialScreenItem(R.drawable.tut_transfer_file_from_work03b,
                R.string.instruction_transfer_a_file_from_work03b),

            new TutorialScreenItem(R.drawable.tut_transfer_file_from_work03c,
                R.string.instruction_transfer_a_file_from_work03c)
        );
    }

}
