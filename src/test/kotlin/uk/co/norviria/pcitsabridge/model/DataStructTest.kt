/*
 * Checks the data struct that SourceDataMapping builds for a message name or a dotted message
 * path. It checks that sheet values are converted to each field's type and that a second value for
 * a field is refused. It also checks that unknown fields are reported, that only a path's children
 * are serialised, and that limits are checked inclusively.
 */
package uk.co.norviria.pcitsabridge.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

/** The rules a submission's data struct enforces on the values read from the sheets. */
class DataStructTest {

    @Test
    fun valuesAreConvertedToTheFieldsType() {
        val ds = SourceDataMapping.createDataStruct("UkPropertyAllowAndAdjust")
        // A string cell such as "£1,000" is stored as 1000.0 for a numeric field, together with
        // its cell reference and last argument.
        assertEquals(AddDataResult.Success, ds.tryAddDataValue("propertyIncomeAllowance", StringDataValueType("£1,000", "A1", "f")))
        assertEquals(1000.0, ds.getDoubleValue("propertyIncomeAllowance"))
        assertEquals(AddDataResult.DuplicateField, ds.tryAddDataValue("propertyIncomeAllowance", DoubleDataValueType(1.0, "A2", "f")))
        assertIs<AddDataResult.FieldNotFound>(ds.tryAddDataValue("noSuchField", DoubleDataValueType(1.0, "A3", "f")))
    }

    @Test
    fun aStructMadeFromAMessagePathHoldsOnlyItsChildren() {
        // Building from the child path periodExpenses makes the struct encode as just that object,
        // without the enclosing message.
        val expenses = SourceDataMapping.createDataStruct("SelfEmploymentPeriod.periodExpenses")
        expenses.tryAddDataValue("consolidatedExpenses", DoubleDataValueType(10.0, "A1", "f"))
        assertEquals("""{"consolidatedExpenses":10.0}""", Json.encodeToString(DataStructSerializer, expenses))
    }

    @Test
    fun limitsAreCheckedInclusively() {
        val ok = SourceDataMapping.createDataStruct("UkPropertyAllowAndAdjust")
        ok.tryAddDataValue("propertyIncomeAllowance", DoubleDataValueType(1000.0, "A1", "f"))
        // validityCheck gives null when every value is within its limits. 1000.0 equals the limit
        // and passes, while 1000.01 gives a message naming the limit.
        assertNull(ok.validityCheck())

        val over = SourceDataMapping.createDataStruct("UkPropertyAllowAndAdjust")
        over.tryAddDataValue("propertyIncomeAllowance", DoubleDataValueType(1000.01, "A1", "f"))
        assertTrue(over.validityCheck().orEmpty().contains("Value is greater than 1000.0"))
    }
}
