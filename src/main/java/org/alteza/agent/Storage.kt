package org.alteza.agent

import android.content.Context
import java.io.File

/** Device-protected storage: usable before the first unlock. */
fun Context.deviceStorage(): Context = createDeviceProtectedStorageContext()

fun writeAtomically(file: File, data: ByteArray) {
    val temp = File("$file.tmp").apply { writeBytes(data) }
    check(temp.renameTo(file)) { "Cannot write $file" }
}
