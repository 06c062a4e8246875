package ru.cybetix.master.ui

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

import ru.cybetix.master.data.PhotoEncoder
import ru.cybetix.master.domain.Repair

internal suspend fun uploadCameraPhoto(
    vm: MasterViewModel,
    context: Context,
    file: File,
    kind: String,
    repair: Repair
) = try {
    // The authority is the package name plus ".updates", so it must match the FileProvider
    // declared for this app.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    // The file is read through its content Uri, so encoding happens before the finally block
    // deletes it.
    vm.repository.upload(repair.id, PhotoEncoder.encode(context, uri), kind)
} finally {
    // The captured file is temporary and is removed whether the upload succeeds or not.
    file.delete()
}
