package com.galdalio.clash.util

import java.io.File

object DataUtils {

    /** Deletes the file at path; true when it is gone. */
    fun deleteFile(path: String): Boolean {
        val file = File(path)
        return !file.exists() || file.delete()
    }

    /** Paths of the files (not folders) directly in the folder at path; empty when there are none. */
    fun getAllFilePath(path: String): List<String> =
        File(path).listFiles()?.filter { it.isFile }?.map { it.absolutePath } ?: emptyList()
}
