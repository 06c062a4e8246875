/*
 * Shows the list item at an index as a photo preview for one repair.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.cybetix.master.domain.Photo
import ru.cybetix.master.domain.Repair

/**
 * The item at that index must be a Photo, or the cast fails.
 */
@Composable
internal fun LazyItemScope.PhotoItem(index: Int, items: List<Any?>, vm: MasterViewModel, repair: Repair) =
    PhotoPreview(vm, repair.id, items[index] as Photo)
