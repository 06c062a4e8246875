package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

/** Key for repair list items. */
internal val repairKey = Repair::id

/** Opens the given repair when its card is clicked. */
private fun repairClick(vm: MasterViewModel, repair: Repair): () -> Unit = { vm.open(repair.id) }
