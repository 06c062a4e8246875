package ru.cybetix.master

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.data.KeystoreSessionStore
import ru.cybetix.master.security.SecurityDialogs
import ru.cybetix.master.security.SecurityViewModel
import ru.cybetix.master.ui.LifecycleObserverDisposable
import ru.cybetix.master.ui.MasterAppBottomBar
import ru.cybetix.master.ui.MasterAppPaddedContent
import ru.cybetix.master.ui.MasterAppSnackbarHost
import ru.cybetix.master.ui.MasterViewModel
import ru.cybetix.master.ui.RepairTheme
import ru.cybetix.master.updates.AndroidUpdateBackend
import ru.cybetix.master.updates.AppUpdateViewModel

/**
 * Hosts the app: builds the repository the way PushRegistrationWorker does, so both share one stored
 * session, and joins the view models to the lifecycle, the biometric prompt and the launch extras.
 */
class MainActivity : FragmentActivity() {
    private lateinit var master: MasterViewModel
    private lateinit var security: SecurityViewModel
    private lateinit var updates: AppUpdateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = NetworkRepairRepository(KeystoreSessionStore(applicationContext))
        master = ViewModelProvider(this, viewModelFactory { initializer { MasterViewModel(repository) } })[MasterViewModel::class.java]
        security = ViewModelProvider(this, viewModelFactory { initializer { SecurityViewModel(applicationContext, repository, master) } })[SecurityViewModel::class.java]
        updates = ViewModelProvider(this, viewModelFactory { initializer { AppUpdateViewModel(AndroidUpdateBackend(applicationContext)) } })[AppUpdateViewModel::class.java]
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { updates.watch() } }
        lifecycleScope.launch { security.promptRequests.collect { if (it > 0) showPrompt() } }
        setContent { RepairTheme { MasterApp(master, security, updates) } }
        if (savedInstanceState == null) handleExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleExtras(intent)
    }

    /**
     * Extras set by MasterMessagingService: an assignment opens its repair once the app is unlocked and no
     * load is running (a tap on a cold start meets the lock first), an update push the update screen the same way.
     */
    private fun handleExtras(intent: Intent) {
        intent.getStringExtra("notificationId")?.let { id -> whenReady { master.openNotification(id) } }
        if (intent.getBooleanExtra("openUpdate", false)) whenReady { master.tab(6) }
    }

    /** Runs [action] once the app is unlocked and no load is running. */
    private fun whenReady(action: () -> Unit) =
        lifecycleScope.launch { security.state.first { !it.locked }; master.state.first { !it.busy }; action() }

    /** Shows the system prompt for the Signature the security model armed and hands the result back. */
    private fun showPrompt() {
        val signature = security.promptSignature ?: return
        if (security.promptStarted) return
        security.promptLaunched()
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = security.signed(result.cryptoObject?.signature)
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) security.usePin() else security.promptError(errString.toString())
            override fun onAuthenticationFailed() = security.promptMismatch()
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Вход по отпечатку")
            .setNegativeButtonText("PIN-код")
            .setAllowedAuthenticators(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
    }
}

@Composable
private fun MasterApp(vm: MasterViewModel, security: SecurityViewModel, updates: AppUpdateViewModel) {
    val stateDelegate = vm.state.collectAsState()
    val updateState = updates.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val state = stateDelegate.value
    val scanning = state.authenticated && state.tab == 2 && state.detailId == null
    val canNavigate = !state.busy
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> security.background()
                Lifecycle.Event.ON_START -> security.resume()
                Lifecycle.Event.ON_RESUME -> updates.permissionReturned(context)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
    LaunchedEffect(state.message) {
        state.message?.let { snackbar.showSnackbar(it); vm.dismissMessage() }
    }
    Scaffold(
        bottomBar = { MasterAppBottomBar(scanning, stateDelegate, vm, canNavigate)() },
        snackbarHost = { MasterAppSnackbarHost(snackbar)() },
    ) { padding ->
        MasterAppPaddedContent(padding, scanning, vm, LocalView.current, stateDelegate, updates, updateState.value, context, canNavigate, security)
    }
    SecurityDialogs(security, vm)
}
