/*
 * Answers a yes-or-no question by calling aiStatus and keeping only its enabled flag.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi

suspend fun RepairApi.aiEnabled(): Boolean = aiStatus().enabled
