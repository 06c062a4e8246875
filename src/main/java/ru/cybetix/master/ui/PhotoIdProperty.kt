/*
 * Exposes Photo::id as a reusable reference that reads a photo's id.
 */
package ru.cybetix.master.ui

import kotlin.reflect.KProperty1

import ru.cybetix.master.domain.Photo

internal val PhotoIdProperty: KProperty1<Photo, String> = Photo::id
