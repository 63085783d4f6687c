/*
 * Reads a patch's meta text file and turns its first usable line into a SoMetaData, or returns
 * null.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

import android.text.TextUtils

import com.ixmeto.flutter.hotfix.utils.FileOperation
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.isLegalFile

import java.io.File

object PatchMetaParser {

    private const val TAG = "PatchMetaParser"

    fun parseSoMeta(soMetaFile: File): SoMetaData? {
        if (isLegalFile(soMetaFile)) {
            val contents = FileOperation.readContents(soMetaFile)
            val soMeta = String(contents)
            Logger.w(TAG, "parseSoMeta -> SoMeta=$soMeta")
            return if (soMeta.isNotEmpty()) {
                // The split uses "\n" only, so with CRLF line endings the "\r" stays at the end of
                // each line's last field.
                val metaList = soMeta.split("\n")
                for (ml in metaList) {
                    if (TextUtils.isEmpty(ml)) {
                        continue
                    }
                    val meta = ml.split(",")
                    // The first line with at least five comma fields wins; extra fields are
                    // ignored and none are trimmed. For example, "diff,x,a,b,c" gives type "diff"
                    // and newSoMD5 "c".
                    if (meta.isNotEmpty() && meta.size >= 5) {
                        Logger.d(TAG, "parseSoMeta -> meta=$meta")
                        return SoMetaData(meta[0], meta[1], meta[2], meta[3], meta[4])
                    }
                }
                // Reached when every line is blank or has fewer than five fields.
                null
            } else {
                null
            }
        } else {
            Logger.e(TAG, "parseSoMeta -> soMetaFile is not legal file")
        }
        return null
    }
}
