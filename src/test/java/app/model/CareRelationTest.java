/*
 * Checks CareRelation.equals: a relation with an empty second argument and no care_id is unequal
 * to one with g1 and care_id c1, and equal to another built from the same ids.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareRelationTest {

    @Test
    public void aRelationWithoutACareIdIsComparedByItsIds() {
        CareRelation asked = new CareRelation("u1", "");
        CareRelation given = new CareRelation("u1", "g1");
        given.care_id = "c1";
        assertFalse(asked.equals(given));
        assertTrue(asked.equals(new CareRelation("u1", "")));
    }
}
