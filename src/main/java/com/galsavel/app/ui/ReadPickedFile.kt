/*
 * Reads a picked content Uri fully into memory and parses it as a contact import, pairing the
 * result with its display name.
 */
package com.galsavel.app.ui

import android.app.Application
import android.net.Uri
import com.galsavel.app.data.ContactImport
import com.galsavel.app.data.ParseResult

internal suspend fun MainViewModel.readPickedFile(uri: Uri): Pair<String, ParseResult> {
    val name = displayName(uri)
    // A null input stream from the resolver is turned into an exception, so callers must expect
    // this to throw.
    val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw Exception("Could not read file")
    return name to ContactImport.parse(bytes, name)
}
