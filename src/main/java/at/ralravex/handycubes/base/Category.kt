/*
 * Category record: a BaseObject whose type name is fixed at construction and whose namespace
 * starts empty.
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.BaseObject

class Category : BaseObject() {
    var EditType: Long = 0
    var Index = 0
    var Namespace = ""
    var ParentCategoryID: Long = 0

    init {
        type = "RalraVex.Data.Base.Category"
        Namespace = ""
    }
}
