/*
 * Encodes an image picked by URI and uploads it for one repair.
 */
package ru.cybetix.master.ui

import android.content.Context
import android.net.Uri

import ru.cybetix.master.data.PhotoEncoder
import ru.cybetix.master.domain.Repair

/**
 * Unlike the camera upload, no kind is passed and no file is deleted.
 */
internal suspend fun uploadPickedPhoto(
    vm: MasterViewModel,
    context: Context,
    uri: Uri,
    repair: Repair
) = vm.repository.upload(repair.id, PhotoEncoder.encode(context, uri))
