package ru.cybetix.master.ui

// List items have no content type.
internal fun internalWorkNoContentType(item: Any?): Any? = null
