/*
 * Gives each remote call its fixed action name in the form area.method. Each function returns a
 * constant string and keeps no state. A function's name need not mirror its string: search returns
 * base.search and email returns email.inbox.
 */
package at.ralravex.handycubes

object actions {
    fun base_getUserData(): String {
        return "base.getUserData"
    }

    fun base_login(): String {
        return "base.login"
    }

    fun base_getObjectsByUid():String{
        return "base.getObjectsByUid"
    }

    fun base_getObjectsById(): String {
        return "base.getObjectsById"
    }

    fun base_getObjectsModifiedSince(): String {
        return "base.getObjectsModifiedSince"
    }

    fun base_saveObjects(): String {
        return "base.saveObjects"
    }

    fun constructionDiary_getObjectsModifiedSince(): String {
        return "constructionDiary.getObjectsModifiedSince"
    }

    fun search():String{
        return "base.search"
    }

    fun email() : String{
        return "email.inbox"
    }
}
