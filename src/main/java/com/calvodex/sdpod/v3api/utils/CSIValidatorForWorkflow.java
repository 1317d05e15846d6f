/*
 * Checks the category, subcategory and item chain by looking up the SubCategoryDefinition and
 * ItemDefinition rows that pair each id with its parent. Any id left null skips its own check.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Checks that a category, subcategory and item given together belong together.
 */
public class CSIValidatorForWorkflow
{
    private CSIValidatorForWorkflow()
    {
    }

    /** True when the subcategory (if given) is under the category and the item (if given) under the subcategory. */
    public static boolean validateCSI(Long categoryId, Long subcategoryId, Long itemId) throws Exception
    {
        // The category–subcategory pairing is checked only when both ids are given, so a
        // subcategory on its own passes this step.
        if (subcategoryId != null && categoryId != null) {
            DataObject d = DataAccess.get("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subcategoryId, 0)
                    .and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
            if (d.isEmpty()) {
                return false;
            }
        }
        if (itemId != null) {
            // An item cannot be placed without its subcategory, so an item id with a null
            // subcategory fails even when the category is given.
            if (subcategoryId == null) {
                return false;
            }
            DataObject d = DataAccess.get("ItemDefinition", new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), itemId, 0)
                    .and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
            if (d.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
