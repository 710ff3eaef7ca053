/*
 * Compresses an image file using a quality value stored in the app's private preferences, and
 * returns the input file if compression throws. There are two entry points: one takes a Context,
 * and the other uses ExceptionHandler.ctx. They act the same except when the stored quality is 0.
 */
package at.ralravex.handycubes.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import at.ralravex.handycubes.ExceptionHandler
import at.ralravex.handycubes.base.RemoteLog
import id.zelory.compressor.Compressor
import java.io.File

class CompressImage(val ctx: Context) {

    companion object {
        fun compress(ctx: Context, file: File): File {
            return try {
                val sharedPreferences = ctx.getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)
                // Quality defaults to 80 when the preference is unset. A value of 0 is used as a
                // switch rather than as a quality.
                val quality = sharedPreferences.getInt("compressValue", 80)

                // A nonzero quality writes a JPEG at that quality into the public Pictures
                // directory.
                if (quality != 0) {
                    Compressor(ctx)
                            .setQuality(quality)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES).absolutePath)
                            .compressToFile(file)
                } else {
                    // With quality 0, this overload still runs the Compressor with its own
                    // settings rather than returning the file unchanged.
                    Compressor(ctx).compressToFile(file)
                }
            } catch (e: Exception) {
                RemoteLog.Companion.error(ctx, "ConstructionDiary.CompressImage", "error while compressing file! returned uncompressed", e)
                // The failure is logged remotely and the original file is returned, so callers get
                // a File back rather than an exception.
                file
            }
        }

        fun compress(file: File): File {
            return try {
                val sharedPreferences = ExceptionHandler.ctx.getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)
                val quality = sharedPreferences.getInt("compressValue", 80)

                if (quality != 0) {
                    Compressor(ExceptionHandler.ctx)
                            .setQuality(quality)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES).absolutePath)
                            .compressToFile(file)
                } else {
                    // Unlike the Context overload, quality 0 here skips compression entirely and
                    // returns the input file as is.
                    file
                }
            } catch (e: Exception) {
                RemoteLog.Companion.error(ExceptionHandler.ctx, "ConstructionDiary.CompressImage", "error while compressing file! returned uncompressed", e)
                file
            }
        }
    }

}
