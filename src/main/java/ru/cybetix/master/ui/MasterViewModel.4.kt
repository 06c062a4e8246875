package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(

    val repository: RepairRepository,

    internal val mutable: MutableStateFlow<MasterState>

) : ViewModel() {

    val state: StateFlow<MasterState> = mutable.asStateFlow()

    /**
     * Loads the next notifications page.
     */
    fun moreNotifications(){

        run("notifications"){

            loadNotifications(
                state.value.notificationPage+1
            )
        }
    }
    /**
     * Reloads notifications from the first page.
     */
    fun refreshNotifications(){

        run("notifications"){

            loadNotifications()

        }
    }
    /**
     * Marks the notification read and reloads notifications from the first page.
     */
    fun markRead(id:String){

        run("notifications"){

            repository.readNotification(id)

            // Reloads from the first page so the read state matches the repository.
            loadNotifications()
        }
    }
    /**
     * Opens the repair linked to the notification, then marks it read.
     * A failure while marking it read keeps the opened repair and only reports an error.
     */
    fun openNotification(id:String){

        run("detail"){

            ensureProfile()

            val r=repository.notificationRepair(id)

            // Comments and photos are cleared so data from the previously selected repair is not
            // shown against the new one.
            mutable.update {
                it.copy(
                    selected=r,
                    selectedId=r.id,
                    comments=null,
                    photos=emptyList()
                )
            }

            // Preview access gets no photos; the repair card stays open without them.
            if(r.accessMode!="PREVIEW"){
                loadPhotos(r.id)
            }

            try{

                repository.readNotification(id)

                loadNotifications()

            }catch(e:SessionExpired){

                // Session expiry must propagate rather than become the read-failure message, so
                // the shared handler in run can deal with it.
                throw e

            }catch(e:CancellationException){

                // Rethrown so cancelling the coroutine is not reported as a failed read.
                throw e

            }catch(e:Exception){

                mutable.update {
                    it.copy(
                        error="Карточка открыта. Не удалось отметить уведомление прочитанным."
                    )
                }
            }
        }
    }

    /**
     * Loads the repair detail, through its QR token when the selected repair has one.
     * Photos and insight are skipped in preview mode; a failed insight load leaves it empty.
     */
    private suspend fun loadDetail(id:String){

        ensureProfile()

        // The QR token is used only when the currently selected repair is this same id; a token
        // from another repair is ignored.
        val token=state.value.selected
            ?.takeIf{it.id==id}
            ?.qrAcceptToken

        val r=
            if(token==null)
                repository.repair(id)
            else
                repository.qr(token)

        mutable.update {

            it.copy(

                selected=r,

                selectedId=id
            )
        }

        if(r.accessMode!="PREVIEW"){
            loadPhotos(id)
        }

        val insight = if(r.accessMode=="PREVIEW")
            null
        else
            runCatching{repository.repairInsight(id)}.getOrNull()

        mutable.update {
            it.copy(repairInsight=insight)
        }
    }

}
