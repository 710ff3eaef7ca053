/*
 * Represents a document record held in three places: the server, a local Document table keyed by
 * RefID, and files on the device. The companion fetches documents through Khttp. It can load
 * metadata into a Document, decode the content into the public downloads folder, or decode it into
 * a temp file that it opens with a view intent through a FileProvider. toJson serializes an
 * instance through the "serializer" filter, with the file content sent base64-encoded as
 * DataBase64. insert, update and loadByRefID each call the BaseObject version first and then write
 * or read the Document row.
 */
package at.ralravex.handycubes.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.Toast

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.ExceptionHandler
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.database
import at.ralravex.handycubes.utils.decodeFile

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

import java.io.File
import java.io.FileInputStream

import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * toJson registers a provider for this filter id; Jackson fails to serialize this class with a
 * mapper that has no provider for it.
 */
@JsonFilter("serializer")
open class Document() : BaseObject() {

    /**
     * Filled from the server's Size field by the download methods; the filter keeps it out of the
     * JSON.
     */
    var filesize: Long = 0
    companion object {
        // Properties left out of the JSON sent to the server
        val filer: SimpleFilterProvider
            get() = SimpleFilterProvider().addFilter(
                "serializer", SimpleBeanPropertyFilter.serializeAllExcept("typeLabel",
                "versionID",
                "file",
                "baseObjectValues",
                "filesize",
                "categoryIDs",
                "connectedObjects",
                "sync",
                "id",
                "uid",
                "label",
                "type",
                "refID",
                "filename",
                "extension"))

        /**
         * Requests only ID, Type, Label and TypeLabel for the given id and copies them onto a new
         * Document, which is always returned even if the request fails.
         */
        fun getDocumentById(id: Long): Document {
            val document = Document()
            try {
                Khttp.getDataObject(ExceptionHandler.ctx, DataObject().apply {
                    this.id = id
                    properties.add(DataObject.Property("ID"))
                    properties.add(DataObject.Property("Type"))
                    properties.add(DataObject.Property("Label"))
                    properties.add(DataObject.Property("TypeLabel"))
                })?.let { data ->
                    (0 until data.length()).forEach {
                        // Every row writes into the same document, so when several rows come back
                        // the last one wins.
                        data.getJSONObject(it).apply {
                            document.apply {
                                ID = getLong("ID")
                                type = getString("Type")
                                typeLabel = getString("TypeLabel")
                                label = getString("Label")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; the caller still gets the Document, with default
                // values for anything not yet set.
                RemoteLog.error(ExceptionHandler.ctx, "Document.getDocumentById", "error in method", e)
            }
            return document
        }

        /**
         * Fetches the content of one document, decodes it into a new file in the public downloads
         * folder and returns that file's absolute path, or an empty string on any error.
         */
        fun downloadDocumentById(ctx: Context, id: Long): String {
            try {
                var newFile: File? = null
                val data = Khttp.getDataObject(ctx, DataObject().apply {
                    this.id = id
                    properties.add(DataObject.Property("Label"))
                    properties.add(DataObject.Property("DataBase64"))
                    properties.add(DataObject.Property("Extension"))
                    properties.add(DataObject.Property("Size"))
                })

                val temp = Document()
                data?.let { array ->
                    (0 until array.length()).forEach {
                        array.getJSONObject(it).apply {
                            temp.ID = getLong("ID")
                            temp.type = getString("Type")
                            temp.label = getString("Label")
                            temp.extension = getString("Extension")
                            temp.filesize = getLong("Size")
                            var filename = ""
                            // Only the text before the first dot is kept, so a label of
                            // "report.v2.pdf" becomes "report".
                            if (temp.label.split(".").size > 1) {
                                filename = temp.label.split(".")[0]
                            } else {
                                filename = temp.label
                            }
                            filename = fileNamePart(filename)
                            temp.extension = fileNamePart(temp.extension)
                            val tempfilename = filename

                            // Append a counter until the name is free in the downloads folder
                            var count = 0
                            while (File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename + temp.extension).exists()) {
                                // With "report" + extension and "report(0)" + extension already
                                // present, the loop tries "report", then "report(0)", and settles
                                // on "report(1)".
                                filename = tempfilename + "(" + count + ")"
                                count++
                            }

                            newFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename + temp.extension)
                            // The file is created empty first; decodeFile then writes the decoded
                            // Base64 content into it.
                            newFile!!.createNewFile()
                            val base64string = getString("DataBase64")
                            decodeFile(ctx, base64string, newFile!!)
                        }
                    }
                }
                // A null or empty result leaves newFile null, so the !! throws into the catch and
                // the method returns an empty string.
                return newFile!!.absolutePath
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Document.downloadDocumentById", "error in method", e)
            }
            return ""
        }

        /**
         * Fetches a document's content into a temp file and asks the system to open it in a viewer
         * app; nothing is returned, and errors are only logged.
         */
        fun downloadFileObject(ctx: Context, id: Long) {
            try {
                val data = Khttp.getDataObject(ctx, DataObject().apply {
                    this.id = id
                    properties.add(DataObject.Property("Label"))
                    properties.add(DataObject.Property("DataBase64"))
                    properties.add(DataObject.Property("Extension"))
                    properties.add(DataObject.Property("Size"))
                })

                val temp = Document()
                data?.let { array ->
                    (0 until array.length()).forEach {
                        array.getJSONObject(it).apply {
                            temp.ID = getLong("ID")
                            temp.type = getString("Type")
                            temp.label = getString("Label")
                            temp.extension = getString("Extension")
                            temp.filesize = getLong("Size")
                            var filename = ""
                            if (temp.label.split(".").size > 1) {
                                filename = temp.label.split(".")[0]
                            } else {
                                filename = temp.label
                            }

                            // createTempFile adds a generated part between prefix and suffix and
                            // throws if the prefix is shorter than three characters, which the
                            // outer catch then logs.
                            val newFile = File.createTempFile(fileNamePart(filename), fileNamePart(temp.extension))
                            val base64string = getString("DataBase64")
                            decodeFile(ctx, base64string, newFile)


                            val myMime = MimeTypeMap.getSingleton()
                            val newIntent = Intent(Intent.ACTION_VIEW)
                            // Dots are stripped because MimeTypeMap expects a bare extension such
                            // as "pdf"; an unknown extension yields a null type.
                            var mimeType: String? = myMime.getMimeTypeFromExtension(temp.extension.replace(".", ""))
                            println("MIMETYPE::::::::::::::::::::::::::::::::::::: " + mimeType)
                            // The authority must match a FileProvider the app declares, or
                            // getUriForFile throws.
                            val apkURI = FileProvider.getUriForFile(ctx, "at.ralravex.handycubes.fileprovider", newFile)
                            newIntent.setDataAndType(apkURI, mimeType)
                            // Without this flag the receiving app could not read the content URI.
                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            try {
                                ctx.startActivity(newIntent)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(ctx, "No handler for this type of file.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Document.downloadDocumentById", "error in method", e)
            }
        }

        // Keeps a name from the server to a single path element
        private fun fileNamePart(name: String): String {
            return name.replace(File.separatorChar, '_').replace('/', '_')
        }

        /**
         * Maps an extension to a file-type icon by lowercase substring checks in a fixed order, so
         * "XLSX" shows the xls icon and "docx" the doc icon. "ai" and "cubesmessage" must match
         * exactly, so ".ai" falls through to the unknown icon.
         */
        fun getImageByExtension(ext: String): Int {
            var drawable = 0
            val e = ext.toLowerCase()
            if (e.contains("jpg")) drawable = R.drawable.jpg_filtype
            else
                if (e.contains("jpeg")) drawable = R.drawable.jpg_filtype
                else
                    if (e.contains("xls")) drawable = R.drawable.xls_filetype
                    else
                        if (e.contains("pdf")) drawable = R.drawable.pdf_filetype
                        else
                            if (e.contains("txt")) drawable = R.drawable.txt_filetype
                            else
                                if (e.contains("doc")) drawable = R.drawable.doc_filetype
                                else
                                    if (e.contains("mp3")) drawable = R.drawable.mp3_filetype
                                    else
                                        if (e.contains("mp4")) drawable = R.drawable.mp4_filetype
                                        else
                                            if (e.contains("zip")) drawable = R.drawable.zip_filetype
                                            else
                                                if (e.contains("php")) drawable = R.drawable.php_filetype
                                                else
                                                    if (e.contains("psd")) drawable = R.drawable.psd_filetype
                                                    else
                                                        if (e.contains("gif")) drawable = R.drawable.gif_filetype
                                                        else
                                                            if (e.contains("eps")) drawable = R.drawable.eps_filetype
                                                            else
                                                                if (e.contains("css")) drawable = R.drawable.css_filetype
                                                                else
                                                                    if (e == "ai") drawable = R.drawable.ai_filetype
                                                                    else
                                                                        if (e.contains("email")) drawable = R.drawable.email_filetype
                                                                        else
                                                                            if (e == "cubesmessage") drawable = R.drawable.cubesmessage_filetype
        // Reached when no check matched, leaving the initial 0.
        if (drawable == 0)
            drawable = R.drawable.unknown_filetype
        return drawable
    }

    }

    var filename = ""
        set(value) {
            field = value
            if (label.isEmpty())
                label = value
            // Setting filename also recomputes extension and fills label only while it is still
            // empty. ext prefers file, so assign file before filename.
            extension = ext
        }

    /**
     * Serialized under the JSON name "Extension". The filename setter overwrites it, and the
     * download methods set it from the server.
     */
    @JsonProperty("Extension")
    var extension = ""


    /**
     * Local copy of the content. base64 reads it, ext prefers it over filename, and its absolute
     * path is the value stored in the File column.
     */
    var file: File? = null

    var versionId: Long = 0

    /**
     * Every instance starts with this type string, including those built by the database parser.
     */
    init {
        type = "RalraVex.Data.Dms.Document"
    }

    /**
     * classParser fills these parameters in the column order of the Document row: RefID, File,
     * FileName, VersionID. file is assigned before filename so the setter derives extension from
     * the file.
     */
    @ClassParserConstructor
    constructor(refid: Long, stringFile: String, fileName: String, versionId: Long) : this() {
        file = File(stringFile)
        filename = fileName
        this.versionId = versionId
    }


    /**
     * Exposes the file content to Jackson as DataBase64, so toJson reads the whole file on every
     * call.
     */
    @JsonProperty("DataBase64")
    fun getDataBase64(): String {
        return base64
    }


    /**
     * Prints a pretty-printed copy to standard output, then returns a compact serialization with
     * empty values left out.
     */
    fun toJson(): String {
        val mapper = ObjectMapper().setFilterProvider(filer)
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
        println(json)

        return mapper.writer().writeValueAsString(this)
    }

    /**
     * Takes the last dot-separated part of the file name, or of filename when there is no file,
     * with a leading dot: "scan.final.pdf" gives ".pdf". A name with no dot is returned whole, so
     * "README" gives ".README".
     */
    private val ext: String
        get() {
            if (this.file != null) {
                val temp = this.file!!.name.split(".")
                if (temp.size > 1)
                    return "." + temp.last()
                else
                    return "." + temp[0]
            } else {
                val temp = this.filename.split(".")
                if (temp.size > 1)
                    return "." + temp.last()
                else
                    return "." + temp[0]
            }
        }


    /**
     * Yields an empty string when extension contains "null" in any case; otherwise it yields the
     * Base64 text of the whole file.
     */
    private val base64: String
        get() = if (!(extension).contains("null", true)) {

            try {
                // A missing file makes the !! throw, so the catch prints the message and the
                // result is an empty string.
                val inputStreamReader = FileInputStream(file!!)
                val bytes = ByteArray(file!!.length().toInt())
                inputStreamReader.read(bytes)

                Base64.encodeToString(bytes, Base64.DEFAULT)
            } catch (e: Exception) {
                println(e.message)
                ""
            }

        } else ""


    /**
     * Writes the BaseObject part first, then a Document row. File is stored as null when no file
     * is attached.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("Document",
                    "RefID" to refID,
                    "File" to file?.absolutePath,
                    "FileName" to filename,
                    "VersionID" to versionId
            )
        }
    }

    /**
     * Rewrites the Document row whose RefID matches this object's refID, after the BaseObject part
     * is updated.
     */
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("Document",
                    "RefID" to refID,
                    "File" to file?.absolutePath,
                    "FileName" to filename,
                    "VersionID" to versionId
            ).whereArgs("RefID = " + refID).exec()

        }
    }

    /**
     * Loads the BaseObject part first, then reads at most one Document row with the same RefID
     * through the annotated constructor and copies its values over.
     */
    override fun loadByRefID(ctx: Context) {
        super.loadByRefID(ctx)
        val rows = ctx.database.use {
            select("Document")
                    .whereArgs("RefID = " + refID)
                    .limit(1)
                    .parseList(classParser<Document>())
        }
        // Fields are left untouched when no row exists. file is copied before filename so the
        // setter derives extension from the stored file.
        if (rows.isNotEmpty()) {

            file = rows.get(0).file
            filename = rows.get(0).filename
            versionId = rows.get(0).versionId
        }
    }

}
