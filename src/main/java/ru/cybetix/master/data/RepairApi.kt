/*
 * Declares the backend's HTTP endpoints as suspend functions for Retrofit to implement, with each
 * path resolved against the client's base URL and each body or result converted by the configured
 * converter. The endpoints cover PIN and admin login, trusted-device biometrics, the dashboard and
 * queue, shifts, repair editing, printing, AI helpers, photos and device registration. Methods
 * typed ResponseBody hand back the raw response unread, and the caller owns it and must close it;
 * typed results arrive already parsed. Nothing here keeps state, so the order of multi-step flows
 * is up to the callers.
 */
package ru.cybetix.master.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import ru.cybetix.master.domain.AiAcceptedBody
import ru.cybetix.master.domain.AiAnswer
import ru.cybetix.master.domain.AiAskBody
import ru.cybetix.master.domain.AiBikePhoto
import ru.cybetix.master.domain.AiClientMessage
import ru.cybetix.master.domain.AiClientMessageBody
import ru.cybetix.master.domain.AiDictation
import ru.cybetix.master.domain.AiDictationBody
import ru.cybetix.master.domain.AiIntake
import ru.cybetix.master.domain.AiPhotoBody
import ru.cybetix.master.domain.AiPhotoCheck
import ru.cybetix.master.domain.AiRepairBody
import ru.cybetix.master.domain.AiStatus
import ru.cybetix.master.domain.AiStoryBody
import ru.cybetix.master.domain.AiText
import ru.cybetix.master.domain.AiTips
import ru.cybetix.master.domain.AiWorkSuggestion
import ru.cybetix.master.domain.AuthResult
import ru.cybetix.master.domain.BikeLookup
import ru.cybetix.master.domain.BillingBody
import ru.cybetix.master.domain.CommentBody
import ru.cybetix.master.domain.CreateRepairBody
import ru.cybetix.master.domain.Dashboard
import ru.cybetix.master.domain.DeviceBody
import ru.cybetix.master.domain.Earnings
import ru.cybetix.master.domain.Employee
import ru.cybetix.master.domain.InternalWorkBody
import ru.cybetix.master.domain.InternalWorkRow
import ru.cybetix.master.domain.JobBody
import ru.cybetix.master.domain.LoginBody
import ru.cybetix.master.domain.ManualPartBody
import ru.cybetix.master.domain.MasterLite
import ru.cybetix.master.domain.NoPartsBody
import ru.cybetix.master.domain.NotificationPage
import ru.cybetix.master.domain.OwnerWeek
import ru.cybetix.master.domain.PartBody
import ru.cybetix.master.domain.Photo
import ru.cybetix.master.domain.PinBody
import ru.cybetix.master.domain.PriceItem
import ru.cybetix.master.domain.PrintAgentLite
import ru.cybetix.master.domain.PrintJobBody
import ru.cybetix.master.domain.QueueItem
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.RepairInsight
import ru.cybetix.master.domain.RepairPage
import ru.cybetix.master.domain.ShiftStatus
import ru.cybetix.master.domain.StatusBody
import ru.cybetix.master.domain.StockItem
import ru.cybetix.master.security.DeviceChallenge
import ru.cybetix.master.security.DevicePreparation
import ru.cybetix.master.security.DeviceProof
import ru.cybetix.master.security.DeviceRegistration
import ru.cybetix.master.security.DeviceRevocation
import ru.cybetix.master.security.TrustedDevice

interface RepairApi {
    /**
     * PIN login and admin login send different bodies, but both answer with AuthResult, so callers
     * can handle either result the same way.
     */
    @POST("auth/mobile/login") suspend fun login(@Body body: PinBody): AuthResult
    @POST("auth/mobile/admin-login") suspend fun adminLogin(@Body body: LoginBody): AuthResult
    /**
     * Sends no body at all, so whatever identifies the session being refreshed has to travel
     * outside this declaration.
     */
    @POST("auth/mobile/refresh") suspend fun refresh(): AuthResult
    /**
     * Enrolling takes two calls: this one returns a DeviceChallenge, and registerBiometric then
     * posts a DeviceProof. biometricChallenge and biometricAuthenticate repeat the same shape for
     * sign-in.
     */
    @POST("auth/mobile/devices/prepare") suspend fun prepareBiometric(@Body body: DevicePreparation): DeviceChallenge
    @POST("auth/mobile/devices/register") suspend fun registerBiometric(@Body body: DeviceProof): DeviceRegistration
    /**
     * The body is an untyped map, so its keys are not checked at compile time, and how null values
     * appear in the JSON depends on the converter.
     */
    @POST("auth/mobile/devices/challenge") suspend fun biometricChallenge(@Body body: Map<String, String?>): DeviceChallenge
    @POST("auth/mobile/devices/authenticate") suspend fun biometricAuthenticate(@Body body: DeviceProof): BiometricAuthResult
    @GET("auth/mobile/devices") suspend fun trustedDevices(): List<TrustedDevice>
    /**
     * Revocation exists in two forms: by a DeviceRevocation body here, or by id in the path with
     * DELETE.
     */
    @POST("auth/mobile/devices/revoke")
    suspend fun revokeBiometric(@Body body: DeviceRevocation): ResponseBody
    @DELETE("auth/mobile/devices/{id}") suspend fun revokeTrustedDevice(@Path("id") id: String): ResponseBody
    @POST("auth/branch") suspend fun branch(@Body body: Map<String, String?>): ResponseBody
    @POST("auth/logout") suspend fun logout(): ResponseBody
    @GET("auth/me") suspend fun profile(): Employee

    @GET("mobile/dashboard") suspend fun dashboard(): Dashboard
    @GET("mobile/earnings") suspend fun earnings(): Earnings
    @GET("mobile/queue") suspend fun queue(): List<QueueItem>
    @GET("mobile/qr/{token}") suspend fun qr(@Path("token") token: String): Repair
    @POST("mobile/qr/{token}/accept") suspend fun acceptQr(@Path("token") token: String): ResponseBody
    @POST("mobile/queue/{id}/accept") suspend fun acceptQueued(@Path("id") id: String): ResponseBody
    /**
     * Only the page number is sent here; unlike repairs, no page size is passed.
     */
    @GET("mobile/notifications") suspend fun notifications(@Query("page") page: Int): NotificationPage
    @GET("mobile/notifications/{id}/repair") suspend fun notificationRepair(@Path("id") id: String): Repair
    @POST("mobile/notifications/{id}/read") suspend fun readNotification(@Path("id") id: String): ResponseBody

    @GET("work-shifts/me") suspend fun shift(): ShiftStatus
    @POST("work-shifts/me/start") suspend fun startShift(): ResponseBody
    @POST("work-shifts/me/end") suspend fun endShift(): ResponseBody
    @POST("work-shifts/me/break/start") suspend fun startBreak(): ResponseBody
    @POST("work-shifts/me/break/end") suspend fun endBreak(): ResponseBody

    /**
     * Retrofit leaves a null search, status or completed out of the query string, and pageSize
     * falls back to 25 when callers omit it. For example, repairs(null, "done", 2, null) requests
     * status=done&page=2&pageSize=25.
     */
    @GET("repairs") suspend fun repairs(
        @Query("search") search: String?,
        @Query("status") status: String?,
        @Query("page") page: Int,
        @Query("completed") completed: Boolean?,
        @Query("pageSize") pageSize: Int = 25
    ): RepairPage
    @GET("repairs/{id}") suspend fun repair(@Path("id") id: String): Repair
    @PATCH("repairs/{id}/status") suspend fun status(@Path("id") id: String, @Body body: StatusBody): ResponseBody
    @POST("repairs/{id}/jobs") suspend fun job(@Path("id") id: String, @Body body: JobBody): ResponseBody
    @POST("repairs/{id}/assignments/accept") suspend fun accept(@Path("id") id: String): ResponseBody
    @POST("repairs/{id}/assignments/finish") suspend fun finish(@Path("id") id: String): ResponseBody
    @PATCH("repairs/{id}/comment") suspend fun comment(@Path("id") id: String, @Body body: CommentBody): ResponseBody
    @POST("repairs/{id}/no-parts") suspend fun noParts(@Path("id") id: String, @Body body: NoPartsBody): ResponseBody
    @POST("repairs/{id}/parts") suspend fun part(@Path("id") id: String, @Body body: PartBody): ResponseBody
    /**
     * The stock search is not tied to a repair; only the text goes out, as q.
     */
    @GET("warehouse/available") suspend fun stock(@Query("q") query: String): List<StockItem>
    @POST("repairs/{id}/parts/manual") suspend fun manualPart(@Path("id") id: String, @Body body: ManualPartBody): ResponseBody
    /**
     * Both ids are path segments, so billing is set for one part of one specific repair.
     */
    @PATCH("repairs/{id}/parts/{partId}/billing") suspend fun partBilling(@Path("id") id: String, @Path("partId") partId: String, @Body body: BillingBody): ResponseBody
    /**
     * active defaults to true, so a plain call sends active=true; employees does the same.
     */
    @GET("price-items") suspend fun prices(@Query("q") query: String, @Query("active") active: Boolean = true): List<PriceItem>
    /**
     * Sends days=30 when no argument is given.
     */
    @GET("internal-works") suspend fun internalWorks(@Query("days") days: Int = 30): List<InternalWorkRow>
    /**
     * Creating an internal work answers with a list of rows, not a single new row.
     */
    @POST("internal-works") suspend fun createInternalWork(@Body body: InternalWorkBody): List<InternalWorkRow>

    @GET("printing/agents") suspend fun printAgents(): List<PrintAgentLite>
    @POST("printing/jobs") suspend fun printJob(@Body body: PrintJobBody): ResponseBody
    @GET("rentprog/lookup") suspend fun lookupBike(@Query("bikeNumber") number: String): BikeLookup
    /**
     * Unlike most writes here, creation returns the parsed Repair rather than a raw body.
     */
    @POST("repairs") suspend fun createRepair(@Body body: CreateRepairBody): Repair

    @GET("employees") suspend fun employees(@Query("active") active: Boolean = true): List<MasterLite>

    @POST("ai/ask") suspend fun aiAsk(@Body body: AiAskBody): AiAnswer
    @GET("ai/status") suspend fun aiStatus(): AiStatus
    @POST("ai/intake") suspend fun aiIntake(@Body body: AiStoryBody): AiIntake
    @POST("ai/dictation") suspend fun aiDictation(@Body body: AiDictationBody): AiDictation
    @POST("ai/suggest-work") suspend fun aiSuggestWork(@Body body: AiRepairBody): AiWorkSuggestion
    @POST("ai/model-tips") suspend fun aiTips(@Body body: AiRepairBody): AiTips
    @POST("ai/photo-check") suspend fun aiPhotoCheck(@Body body: AiPhotoBody): AiPhotoCheck
    @POST("ai/client-message") suspend fun aiClientMessage(@Body body: AiClientMessageBody): AiClientMessage
    /**
     * A POST that carries its only input, days, in the query string and sends no body.
     */
    @POST("ai/owner-digest") suspend fun ownerDigest(@Query("days") days: Int): AiText
    @POST("ai/calls/{id}/accepted") suspend fun aiAccepted(@Path("id") id: String, @Body body: AiAcceptedBody): ResponseBody

    @Multipart
    @POST("ai/intake-photo")
    suspend fun aiBikePhoto(@Part file: MultipartBody.Part): AiBikePhoto

    @GET("ai/insights/repair/{id}") suspend fun repairInsight(@Path("id") id: String): RepairInsight
    @GET("ai/insights/week") suspend fun ownerWeek(@Query("days") days: Int): OwnerWeek
    /**
     * Both query values are non-null strings, so both are always sent, even when empty.
     */
    @GET("ai/insights/intake") suspend fun intakeInsight(
        @Query("bikeNumber") bikeNumber: String,
        @Query("bikeModel") bikeModel: String
    ): RepairInsight

    @GET("repairs/{id}/photos") suspend fun photos(@Path("id") id: String): List<Photo>
    @Multipart
    @POST("repairs/{id}/photos")
    suspend fun upload(@Path("id") id: String, @Part file: MultipartBody.Part, @Part("kind") kind: RequestBody?): ResponseBody
    /**
     * Returns the photo response unread, for the caller to stream and then close.
     */
    @GET("repairs/{id}/photos/{photo}")
    suspend fun photo(@Path("id") id: String, @Path("photo") photo: String): ResponseBody

    /**
     * Registration under mobile/devices is separate from the biometric trusted devices under
     * auth/mobile/devices.
     */
    @POST("mobile/devices") suspend fun registerDevice(@Body body: DeviceBody): ResponseBody
    @DELETE("mobile/devices/{id}") suspend fun unregisterDevice(@Path("id") id: String): ResponseBody
}
