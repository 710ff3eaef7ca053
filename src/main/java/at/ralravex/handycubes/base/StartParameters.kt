/*
 * Bundles an id, a type string and a list of named values into one Serializable object, with
 * lookup of a value by its name.
 */
package at.ralravex.handycubes.base

import java.io.Serializable

class StartParameters: Serializable {
    var id:Long = 0
    var type:String = ""
    var parameters:MutableList<Parameter> = mutableListOf()

    class Parameter:Serializable {
        constructor()
        constructor(name:String,value:Any){
            this.Name = name
            this.Value = value
        }
        var Name:String = ""
        // Value is typed Any, so serializing the bundle works only when each stored value is
        // itself serializable.
        var Value:Any = ""
    }
    private fun hasParameter(param:String):Boolean {
        this.parameters.forEach {
            if (it.Name == param) {
                return true
            }
        }
        return false
    }
    /**
     * Returns the Value of the first entry whose Name matches exactly, so with duplicate names the
     * earliest wins; an absent name yields null.
     */
    fun getParameter(param:String):Any? {
        if (this.hasParameter(param)) {
            parameters.forEach {
                if (it.Name == param) {
                    return it.Value
                }
            }
        }else {
            return null
        }
        return null
    }

}
