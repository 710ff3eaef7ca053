/*
 * Supplies fixed, fully qualified type names, one constant string per function, with no state. The
 * segment before the type name groups them, such as Construction for both diary types.
 */
package at.ralravex.handycubes

object params {
    fun Project(): String {
        return "RalraVex.Data.Pms.Project"
    }

    fun ConstructionDiary(): String {
        return "RalraVex.Data.Construction.ConstructionDiary"
    }

    fun ConstructionDiaryReport(): String {
        return "RalraVex.Data.Construction.ConstructionDiaryReport"
    }

    fun Enumeration(): String {
        return "RalraVex.Data.Base.Enumeration"
    }

    fun Address(): String {
        return "RalraVex.Data.Crm.Address"
    }
}
