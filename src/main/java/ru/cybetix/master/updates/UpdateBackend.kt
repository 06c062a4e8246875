package ru.cybetix.master.updates

/**
 * What [AppUpdateViewModel] needs from the platform: the installed build, the offered release and
 * one tracked download of it.
 */
interface UpdateBackend {
    /**
     * Installed build number, set against a release's versionCode.
     */
    val installedVersion: Long
    /**
     * Device API level, set against AppRelease.minSdk.
     */
    val sdk: Int

    /** The release the CRM server currently offers. */
    suspend fun latest(): AppRelease

    /** The release whose download is being tracked, or null when there is none. */
    suspend fun pending(): AppRelease?

    /** Starts downloading [release], replacing any earlier tracked download. */
    suspend fun enqueue(release: AppRelease)

    /** State of the tracked download, or null when there is none. */
    suspend fun progress(): UpdateState?

    /** Drops the tracked download, its files and its saved state. */
    suspend fun discard()
}
