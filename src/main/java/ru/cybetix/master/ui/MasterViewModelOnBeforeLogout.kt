package ru.cybetix.master.ui

// Перед выходом никаких дополнительных действий не выполняется.
private suspend fun MasterViewModel.onBeforeLogout() {}
