/*
 * Keeps one SQLite database per user, named after that user, and defines its schema. getInstance
 * takes the user from the current UserThread, or else from Session.user, and caches one helper per
 * name in instanceList, so repeated calls for the same user share one helper. When the file is
 * first opened, onCreate builds every table. When a file with an older stored version is opened,
 * onUpgrade adds what that version lacks. The companion's version is what the constructor passes,
 * so it decides which of the two runs.
 */
package at.ralravex.handycubes

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.UserThread

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

import java.util.HashMap

class SqlHelper : ManagedSQLiteOpenHelper {
    /**
     * The database file is named after the given user (Session.user by default). The version decides
     * whether onCreate or onUpgrade runs when the file is opened.
     */
    constructor(ctx: Context, user: String = Session.user) : super(ctx, user, null, version)

    /**
     * Runs only for a database file that does not exist yet. Each createTable passes ifNotExists =
     * true, so a table that is already present is left as it is instead of raising an error. Most
     * tables declare no primary key, so duplicate rows are possible unless the code that writes
     * them prevents it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Prints to standard output each time a new database file is created.
        println("ON CREATE..........................................................")
        // ID INTEGER PRIMARY KEY makes ID the SQLite rowid alias, so an insert without an ID gets
        // the next free number.
        db.createTable("USER",true,
                "ID" to INTEGER + PRIMARY_KEY,
                "UID" to TEXT,
                "USER" to TEXT,
                "HASH" to TEXT,
                "TOKEN" to TEXT,
                "COMPANYNAME" to TEXT,
                "IMAGE"     to TEXT,
                "STAYLOGGED" to INTEGER
        )

        db.createTable("ERRORLOG", true,
                "ts" to TEXT,
                "type" to TEXT,
                "context" to TEXT,
                "text" to TEXT)

        db.createTable("SETTINGS",true,
                "Key" to TEXT,
                "Value" to TEXT
        )
        db.createTable("BASEOBJECT", true,
                "ID" to INTEGER,
                "RefID" to INTEGER,
                "UID" to TEXT,
                "Label" to TEXT,
                "Type" to TEXT,
                "Sync" to INTEGER,
                "ConnectedObjects" to TEXT,
                "CategoryIDs" to TEXT)

        db.createTable("StatusReportEntry", true,
                "RefID" to INTEGER,
                "ParentObject" to INTEGER,
                "receivers" to TEXT,
                "description" to TEXT,
                "ChecklistRefId" to INTEGER)

        db.createTable("ChecklistEntry", true,
                "RefID" to INTEGER,
                "ChecklistRefId" to INTEGER,
                "ChecklistEntryParent" to INTEGER,
                "ChecklistEntryParentRefId" to INTEGER,
                "IndexField" to INTEGER,
                "ChecklistEntryType" to TEXT,
                "Checked" to TEXT,
                "Description" to TEXT,
                "Comment" to TEXT)

        db.createTable("Folder", true,
                "RefID" to INTEGER,
                "BaseObjectRefID" to INTEGER)

        db.createTable("FolderItems", true,
                "RefID1" to INTEGER,
                "RefID2" to INTEGER)

        db.createTable("Document", true,
                "RefID" to INTEGER,
                "File" to TEXT,
                "FileName" to TEXT,
                "VersionID" to INTEGER)


        db.createTable("EmailAttachment", true,
                "EmailRefID" to INTEGER,
                "RefID" to INTEGER)

        db.createTable("EmailObject", true,
                "RefID" to INTEGER,
                "BodyText" to TEXT,
                "BodyHtml" to TEXT,
                "BodyHtmlWithEmbeddedImages" to TEXT,
                "Description" to TEXT,
                "SentTime" to INTEGER,
                "ReceivedTime" to INTEGER,
                "Von" to INTEGER,
                "ReplyTo" to INTEGER,
                "MessageStatus" to INTEGER)

        db.createTable("EmailAddressObject", true,
                "emailobjectrefid" to INTEGER,
                "RefID" to INTEGER,
                "Email" to TEXT,
                "Name" to TEXT,
                "AddressType" to INTEGER)

        db.createTable("ConnectedObjects", true,
                "RefID" to INTEGER,
                "Items" to TEXT)

        db.createTable("CUBEUSER", true,
                "RefID" to INTEGER,
                "Name" to TEXT,
                "Image" to TEXT,
                "OnlineStatus" to INTEGER)


        db.createTable("PROJECT",true,
                "RefID" to INTEGER,
                "CODE" to TEXT,
                "ParentObjectLabel" to TEXT)

        db.createTable("ADDRESS", true,
                "RefID" to INTEGER,
                "CityLabel" to TEXT,
                "ZipCode" to TEXT,
                "Street" to TEXT)

        db.createTable("CONNECTION", true,
                "RefID" to INTEGER,
                "SourceRefID" to INTEGER,
                "TargetRefID" to INTEGER)

        db.createTable("ENUMERATION", true,
                "RefID" to INTEGER,
                "Namespace" to TEXT,
                "Value" to TEXT)

        db.createTable("ConstructionDiary", true,
                "RefID" to INTEGER,
                "ProjectID" to INTEGER,
                "ProjectRefID" to INTEGER,
                "Configuration" to TEXT)

        db.createTable("ConstructionDiaryReport", true,
                "RefID" to INTEGER,
                "ProjectID" to INTEGER,
                "ProjectRefID" to INTEGER,
                "ConstructionDiaryID" to INTEGER,
                "ConstructionDiaryRefID" to INTEGER,
                "ReportDate" to TEXT,
                "StartTime" to INTEGER,
                "EndTime" to INTEGER,
                "Temperature" to INTEGER,
                "Weather" to INTEGER,
                "AdditionalVisitors" to TEXT,
                "Visitors" to TEXT,
                "SpecialIncidents" to TEXT)

        db.createTable("ConstructionDiaryReportActivity", true,
                "RefID" to INTEGER,
                "ConstructionDiaryReportRefID" to INTEGER,
                "AddressID" to INTEGER,
                "Description" to TEXT,
                "Equipment" to TEXT)

        db.createTable("ConstructionDiaryReportWorkers", true,
                "RefID" to INTEGER,
                "ConstructionDiaryReportActivityRefID" to INTEGER,
                "QualificationRefID" to INTEGER,
                "NumberOfWorkers" to INTEGER)

        db.createTable("MediaPackage", true,
                "RefID" to INTEGER,
                "ParentRefID" to INTEGER,
                "Description" to TEXT)

        db.createTable("MediaItem", true,
                "RefID" to INTEGER,
                "MediaPackageID" to INTEGER,
                "MediaPackageRefID" to INTEGER,
                "File" to TEXT,
                "Thumb" to TEXT,
                "MimeType" to TEXT)

        // Must match the definition in onUpgrade, so that a newly created database and one
        // upgraded from before version 106 end up with the same RemoteLog columns.
        db.createTable("RemoteLog", true,
                "ID" to INTEGER+PRIMARY_KEY,
                "ErrorKey" to TEXT,
                "Message" to TEXT,
                "Text" to TEXT,
                "MachineName" to TEXT,
                "User" to TEXT,
                "Comment" to TEXT,
                "Level" to INTEGER,
                "ClientTimeStamp" to INTEGER,
                "Version" to TEXT,
                "Parameters" to TEXT)

        // With AUTOINCREMENT, SQLite never hands out a used RefID again, even after its row is
        // deleted. The serialized object is stored as a BLOB next to its TypeName.
        db.createTable("JsonDbObject",true,
                "RefID" to INTEGER +PRIMARY_KEY+AUTOINCREMENT,
                "TypeName" to TEXT,
                "Object" to BLOB)

        db.createTable("PhoneCallObject",true,
                "RefID" to INTEGER,
                "PhoneNumber" to TEXT,
                "Caller" to INTEGER,
                "Receiver" to INTEGER,
                "StartTime" to INTEGER,
                "EndTime" to INTEGER,
                 "CallType" to INTEGER)
    }

    /**
     * A database from before version 106 gets the RemoteLog table; the tables it already has are
     * left untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Example: a file stored at version 105 and opened with version 110 gets RemoteLog. A file
        // stored at 106 to 109 fails this check, so the upgrade leaves its schema as it is.
        if(oldVersion < 106){
            db.createTable("RemoteLog", true,
                    "ID" to INTEGER+PRIMARY_KEY,
                    "ErrorKey" to TEXT,
                    "Message" to TEXT,
                    "Text" to TEXT,
                    "MachineName" to TEXT,
                    "User" to TEXT,
                    "Comment" to TEXT,
                    "Level" to INTEGER,
                    "ClientTimeStamp" to INTEGER,
                    "Version" to TEXT,
                    "Parameters" to TEXT)
        }
    }




    companion object {
        /**
         * Read each time a helper is constructed. SQLiteOpenHelper compares it with the version
         * stored in the file and calls onCreate for a new file or onUpgrade for a lower stored
         * version. Because it is a var, a change affects only helpers constructed afterwards.
         */
        var version = 110
        /**
         * Maps a user name to that user's helper; getInstance only ever adds entries here.
         */
        private var instanceList = HashMap<String,SqlHelper>()
        private var instance: SqlHelper? = null

        // One helper (and database) per user; a UserThread's user selects it
        @Synchronized
        fun getInstance(ctx: Context) : SqlHelper {
            var userName = Session.user
            // On a UserThread the thread's user is used instead of Session.user.
            if(Thread.currentThread() is UserThread) {
                userName = (Thread.currentThread() as UserThread).user
            }
            // The lookup and the insert run under the companion's lock from @Synchronized, so two
            // threads asking for the same new user get the same helper.
            val result: SqlHelper?
            if(instanceList.isNotEmpty() && instanceList.containsKey(userName)){
                result = instanceList[userName]
            } else {
                // The application context is stored so that the cached helper does not keep the
                // caller's own context, such as an Activity, alive.
                result = SqlHelper(ctx.applicationContext, userName)
                instanceList[userName] = result
            }
            // Both branches leave result non-null, because only newly built helpers are put into
            // the map.
            return result!!
        }

        @Synchronized
        fun setInstanceNull(){
            // Clears only this field; the helpers already cached in instanceList stay in use.
            instance = null
        }

    }

}
