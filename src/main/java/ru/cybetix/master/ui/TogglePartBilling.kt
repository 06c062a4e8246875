package ru.cybetix.master.ui

import ru.cybetix.master.domain.Part
import ru.cybetix.master.domain.Repair

// Switches the part between being paid separately and being included in the price.
internal suspend fun togglePartBilling(
    repair: Repair,
    vm: MasterViewModel,
    part: Part,
    mode: String
) {
    // The mode is the current one, and the opposite is sent; any value other than "SEPARATE"
    // becomes "SEPARATE".
    vm.repository.setPartBilling(
        repair.id,
        part.id,
        if (mode == "SEPARATE") "INCLUDED" else "SEPARATE"
    )
}
