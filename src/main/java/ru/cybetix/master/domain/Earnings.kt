/*
 * Holds weekly earnings, expected payout, payout date and status, all as text.
 */
package ru.cybetix.master.domain

data class Earnings(val earnedThisWeek: String, val expectedPayout: String, val payoutDate: String, val status: String)
