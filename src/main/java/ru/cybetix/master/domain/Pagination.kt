/*
 * Holds the current page, the page count and the total count as integers.
 */
package ru.cybetix.master.domain

data class Pagination(val page: Int, val pages: Int, val total: Int)
