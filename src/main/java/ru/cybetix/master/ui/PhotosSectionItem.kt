/*
 * Renders the additional-photos section from the shared MasterState: a count of photos with null
 * kind, an error with retry, a placeholder when there are none, and, when editable, a gallery
 * button. Picking only launches photoPicker; its result is handled wherever the launcher was
 * registered.
 */
package ru.cybetix.master.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PhotosSectionItem(
    private val state: MasterState,
    private val editable: Boolean,
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val vm: MasterViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val photos = state.photos
        // Only photos with a null kind count, so three photos with one kind set give 2.
        val additional = photos.count { it.kind == null }
        DetailSection("Дополнительные фото", "$additional фото") {
            val photosError = state.photosError
            if (photosError != null) {
                ErrorState(photosError, vm::refresh, true)
            }
            // An empty list also passes all, so the placeholder shows; while busy it reads as a
            // loading message.
            if (state.photos.all { it.kind != null } && state.photosError == null) {
                Text(
                    if (state.busy) "Загрузка фотографий…" else "Дополнительных фотографий нет",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (editable) {
                // Asks the picker for any image MIME type.
                SecondaryButton(
                    "Добавить фото из галереи",
                    { photoPicker.launch("image/*") },
                    Modifier.fillMaxWidth(),
                    !state.busy,
                    AppIcons.photo
                )
            }
        }
    }
}
