package com.galdalio.clash.util

import android.content.Context
import java.io.File

/** The engine's home directory: the geo files and the fetched profiles live here. */
fun getClashDir(context: Context): File = File(context.filesDir, "clash").apply { mkdirs() }
