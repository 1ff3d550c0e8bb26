/*
 * Compose screens and dialogs for an Android app. AppScreen builds an AppModel when it enters
 * composition, turns the model's flows into Compose state, and keeps remembered flags that decide
 * which dialogs are composed. Dialog callbacks clear those flags before calling into the model, so
 * a dialog disappears on the next recomposition after its callback runs. The message boxes report
 * the user's choice by writing into a decision state the caller owns, while the progress and
 * simple dialogs hide themselves by clearing a visibility state the caller passes in. Small get
 * and set helpers read or write the value of a state handed to them.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.AccountSettings
import SelbeVan.AppSettings
import SelbeVan.ClientSettings
import android.annotation.SuppressLint
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.RadioButton
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import uk.co.norviria.pcitsabridge.data.AAAProcessData
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.FPPeriodSubmission
import uk.co.norviria.pcitsabridge.data.IEReturnProcessData
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress

/**
 * A null return is replaced with an empty VatReturn, so the state never holds null and readers
 * need no null check.
 */
fun setVatReturn (uiState: AppModel.UiState, vatReturn: MutableState<VatReturn>, vRtn: VatReturn?) {
    // Both branches fall through to the reset below, so the stored UI state is cleared whether or
    // not a return was passed.
    if (vRtn == null) {
        vatReturn.value = VatReturn()
    } else {
        vatReturn.value = vRtn
    }
    // reset the ui state as well
    //todo use flow to do the following
    uiState.storedUiState = UiState.NoUiState
}

@SuppressLint("CoroutineCreationDuringComposition")
@OptIn(
    ExperimentalPersistentCali::class,
    ExperimentalSerializationApi::class, ExperimentalLayoutApi::class
)
/**
 * Reads muiState once per composition and hands that UiState to the VAT login form. Each dialog
 * below is composed only while its flag is set, and its callbacks clear the flag, so it leaves
 * composition on the next pass. Collected flows supply lists and current values, with empty
 * defaults until the model emits.
 */
@Composable
fun AppScreen(
    storage: Storage,
    backPressCounter: MutableState<Int>,         //used on android side for keeping track of back key presses
    muiState: MutableState<AppModel.UiState>,

    snackBarHostState: SnackbarHostState,
    veriscapeSnackBar: (header: String, message: String) -> Unit,
    tam: VeriscapeCppApi? = null
) {
    // Read here, in composition, because a composition local cannot be read inside the
    // LaunchedEffect body that shows the toast.
    val context = LocalContext.current

    // Reading value subscribes AppScreen, so putting a new UiState into muiState recomposes this
    // screen; the dialogs get the new object, but the model keeps the stored state it was built
    // with.
    val uiState = muiState.value

    // Built once per entry into composition from the stored UI state seen at that moment; later
    // changes to muiState do not rebuild the model.
    val appModel = remember { AppModel(uiState.storedUiState, storage, tam) }

    // While true the VAT login form is composed; both login callbacks set it back to false.
    val showVatLogin = remember {
        mutableStateOf(false)
    }

    // Until the model's flow emits, this holds a default AppSettings, so readers never see null.
    val appSettings = appModel.appSettings.collectAsState(
        initial = AppSettings()
    )

    // Collected without an initial value, so activeAccount must be a StateFlow that already holds
    // a value.
    val activeAccount = appModel.activeAccount.collectAsState().value



    // The upper-case local name needs the suppression; its value is read once per composition into
    // availableClients below.
    @Suppress("LocalVariableName")
    val AVAILABLE_CLIENTS_source = appModel.availableClients.collectAsState(initial = emptyList())
    // A map from string to Boolean that starts empty until the model emits.
    val authorisedServices = appModel.authorisedServices.collectAsState(initial = emptyMap())
    // Collected with no initial value, so sourceFilesUpdated must be a StateFlow; its value keys
    // the VAT reload effect further down.
    val sourceFilesUpdated = appModel.sourceFilesUpdated.collectAsState()
    @Suppress("LocalVariableName")
    val AVAILABLE_ACCOUNT_source = appModel.availableAccounts.collectAsState(initial = emptyList())

    // Starts as an empty VatCustomerInfo and follows the model's flow after that.
    val vatInfo = appModel.vatCustomerInfo.collectAsState(initial = VatCustomerInfo())
    val availableClients = AVAILABLE_CLIENTS_source.value
    // The same account list feeds both the account chooser and the client account dialog.
    val availableAccounts = AVAILABLE_ACCOUNT_source.value

    val vatReturn = appModel.vatReturn.collectAsState(initial = VatReturn())
    // An editable copy kept apart from the vatReturn flow above; it starts empty rather than from
    // the flow's value, and remember keeps the same state object across recompositions.
    var newVatReturn = remember {
        mutableStateOf(VatReturn())
    }
    // Holds an empty string until the model's nino flow emits.
    val nino = appModel.nino.collectAsState(initial = "")
    // Plain flags starting false; the set helpers further down write them.
    val showBSAdjustableSummaryDialog = remember { mutableStateOf(false) }
    // Holds a BusinessSummary or null and starts null; its setter further down writes it.
    val showLossClaimBusinessSummaryDialog = remember { mutableStateOf<BusinessSummary?>(null) }
    val showVatReturnDialog = remember { mutableStateOf(false) }
    val showSelectDataDialog = remember { mutableStateOf(false) }
    // Starts empty; setManagePropertyId replaces the whole string.
    val managePropertyId = remember { mutableStateOf<String>("") }
    // Null until a business source summary is chosen through its setter.
    val  selectedBSAdjustableSummary = remember {
        mutableStateOf<BSAdjustableSummaries.BusinessSourceSummary?>(null)
    }

    // these are non sync elements
    val showSelectAccountDialog = remember { mutableStateOf(false) }
    // First is whether the dialog is visible; second is the client to edit, or null to create a
    // new one. Both are reset together on cancel and on save.
    val showManageClientAccountDialog = remember { mutableStateOf(Pair<Boolean, ClientSettings?>(first = false, second = null)) }

    // A pending toast message; the block at the end shows it and then sets it back to null, so
    // each message is shown once.
    var currentToast: MutableState<AppMessage?> = remember {
        mutableStateOf(null)
    }
    // Null until the model reports a source data error.
    val invalidDataSourceErrorStatus = appModel.invalidDataSourceErrorStatus.collectAsState(null)

    // Null until an obligation is chosen through setSelectedVatObligation.
    val selectedVatObligation = remember { mutableStateOf<VatObligations.VatObligation?>(value = null) }

    // Starts from a default SubmissionProgress before the model emits.
    val submissionProgress = appModel.submissionProgress.collectAsState(initial = SubmissionProgress())

    // newFPData and oldFPData start from the same submission but are separate states, so editing
    // one leaves the other as the comparison point.
    val newFPData: MutableState<FPPeriodSubmission> = remember {
        // Inside remember, so appModel.fpPeriodSubmission is read only on the first composition; a
        // null there becomes an empty FPPeriodSubmission.
        mutableStateOf(appModel.fpPeriodSubmission ?: FPPeriodSubmission())
    }

    val oldFPData: MutableState<FPPeriodSubmission> = remember {
        mutableStateOf(appModel.fpPeriodSubmission ?: FPPeriodSubmission())
    }

    // A default VatFinancialDetails until the flow emits.
    val vatFinancialDetails = appModel.vatFinancialDetails.collectAsState(initial = VatFinancialDetails())

    val ieReturnProcessData: MutableState<IEReturnProcessData> = remember {
        // Read once under remember like the FP data above, with an empty IEReturnProcessData in
        // place of null.
        mutableStateOf(appModel.ieReturnProcessData ?: IEReturnProcessData())
    }

    // Unlike the states above there is no empty fallback, so this holds whatever the model has,
    // null included, and its type follows appModel.aaaProcessData.
    val aaaProcessData = remember {
        mutableStateOf(appModel.aaaProcessData)
    }

    // Seeded once from the model the same way, with no fallback for null.
    val triggerSummaryProcessData = remember {
        mutableStateOf(appModel.triggerSummaryProcessData)
    }

    // No losses-and-claims entry is selected until setSelectedLAC writes one.
    val selectedLACforUI = remember {
        mutableStateOf<LossesAndClaims?>(null)
    }

    //always force accounts settings
    LaunchedEffect(key1 = Unit) {
        // Keyed on Unit, so this runs once each time AppScreen enters composition, not on every
        // recomposition.
        appModel.storage.resetAccountSettingsFirst()
    }

    //if vat sources updated reverse check
    LaunchedEffect(key1 = sourceFilesUpdated.value) {
        // Runs on first composition and again every time the source-files value changes, so VAT
        // info is reloaded after each source update.
        appModel.initVatInfo()
    }

    // The row whose name equals activeAccount.accountName is highlighted, but the radio selection
    // still starts empty.
    if (showSelectAccountDialog.value) {
        SelectAccountDialog(
            availableAccounts,
            activeAccount.accountName,
            onDismiss = {
                showSelectAccountDialog.value = false
            },
            onSelected = {
                if (it != null) {
                    // The dialog closes only on a real choice: pressing Select with no row chosen
                    // passes null, so nothing happens and it stays open.
                    showSelectAccountDialog.value = false

                    // The flag is cleared first, then the model switches to the account with the
                    // chosen name.
                    appModel.changeCurrentAccount(it)
                }
            }
        )
    }

    // Only the first half of the pair decides visibility; the second half is passed on as the
    // client to edit.
    if (showManageClientAccountDialog.value.first) {
        ManageClientAccountsDialog(
            clientSettings = showManageClientAccountDialog.value.second,
            availableAccounts = availableAccounts,
            onCancel = {
                showManageClientAccountDialog.value = Pair(first = false, second = null)
            },
        ) {
            // The client is added before the dialog is hidden, so the hide never runs if the add
            // throws.
            appModel.addClientAccount(it)
            showManageClientAccountDialog.value = Pair(first = false, second = null)
        }
    }

    // uiState goes to the form so it can store an error message and stamp the time the login job
    // started.
    if (showVatLogin.value) {
        VatLoginDialog(uiState = uiState, vcAppModel = appModel,
            onLoginSuccess = {
                showVatLogin.value = false
                appModel.login()
            },
            onLoginError = {
                showVatLogin.value = false // use snackbar ?
            }
        )
    }

    // A missing toast gives an empty message, which only matters when a length is present.
    val message = currentToast.value?.message ?: ""
    // Null exactly when there is no pending toast, so the let block below is skipped.
    val longDuration = currentToast.value?.toastLength

    // No message means no toast and no effect; the effect is keyed on text and length, so a repeat
    // with the same values does not restart it.
    longDuration?.let {
        LaunchedEffect(key1 = message, key2 = longDuration ) {
            // it is the Boolean length flag: true gives LENGTH_LONG and false gives LENGTH_SHORT.
            // Clearing currentToast during this composition schedules another one in which
            // longDuration is null, so the effect then leaves composition.
            Toast.makeText(
                context,
                message,
                if (it) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }

        //consume
        currentToast.value = null
    }

}

/**
 * Like every helper down to setCurrentToast, this reads or writes only the value of the state
 * passed in, and a write recomposes whatever read that state.
 */
fun setNewFPPeriodSubmission(
    item: MutableState<FPPeriodSubmission>,
    submission: FPPeriodSubmission) {
    item.value = submission
}

private fun getOldFPPeriodSubmission(
    item: MutableState<FPPeriodSubmission>): FPPeriodSubmission {
    return item.value
}

private fun setOldFPPeriodSubmission(
    item: MutableState<FPPeriodSubmission>,
    submission: FPPeriodSubmission) {
    item.value = submission
}

private fun getAvailableClients(item: State<List<ClientSettings>>) =
    item.value

private fun getAuthorisedServices(item: State<Map<String, Boolean>>) =
    item.value
private fun getSourceFilesUpdated(item: State<Long>) =
    item.value

private fun getNewVatReturn(item: MutableState<VatReturn>) =
    item.value
fun setNewVatReturn(item: MutableState<VatReturn>, vr: VatReturn) {
    item.value = vr
}

private fun getVatReturn(item: State<VatReturn?>) =
    item.value
private fun getVatInfo(item: State<VatCustomerInfo?>) =
    item.value
private fun getNino(item: State<String?>) =
    item.value
private fun getSubmissionProgress(item: State<SubmissionProgress?>) =
    item.value
private fun getAppSettings(item: State<AppSettings?>) =
    item.value
private fun getActiveAccount(item: State<ActiveAccount?>) =
    item.value
private fun getAvailableAccounts(item: State<List<AccountSettings>?>) =
    item.value
private fun getVatFinancialDetails(item: State<VatFinancialDetails?>) =
    item.value
private fun getIeReturnProcessData(item: MutableState<IEReturnProcessData?>) =
    item.value
private fun setIeReturnProcessData(item: MutableState<IEReturnProcessData?>, data: IEReturnProcessData?) {
    item.value = data
}
private fun getAaaProcessData(item: MutableState<AAAProcessData?>) =
    item.value
private fun setAaaProcessData(item: MutableState<AAAProcessData?>, data: AAAProcessData?) {
    item.value = data
}

/**
 * Works on the same AAAProcessData state type as the AAA helpers above.
 */
private fun getTriggerSummaryProcessData(item: MutableState<AAAProcessData?>) =
    item.value

private fun setTriggerSummaryProcessData(item: MutableState<AAAProcessData?>, data: AAAProcessData?) {
    item.value = data
}
private fun getSelectedLAC(item: MutableState<LossesAndClaims?>) =
    item.value
private fun setSelectedLAC(item: MutableState<LossesAndClaims?>, claims: LossesAndClaims?) {
    item.value = claims
}

private fun getShowLossClaimBusinessSummary(item: MutableState<BusinessSummary?>) =
    item.value
private fun setShowLossClaimBusinessSummary(item: MutableState<BusinessSummary?>, summary: BusinessSummary?) {
    item.value = summary
}

private fun getSelectedBSAdjustableSummary(item: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>) =
    item.value
private fun setSelectedBSAdjustableSummary(item: MutableState<BSAdjustableSummaries.BusinessSourceSummary?>, summary: BSAdjustableSummaries.BusinessSourceSummary?) {
    item.value = summary
}
/**
 * Public, unlike most of these; returns null while no obligation is selected.
 */
fun getSelectedVatObligation(item: MutableState<VatObligations.VatObligation?>) =
    item.value

private fun setSelectedVatObligation(item: MutableState<VatObligations.VatObligation?>, obligation: VatObligations.VatObligation?) {
    item.value = obligation
}

private fun getShowBSAdjustableSummaryDialog(item: MutableState<Boolean>) =
    item.value

private fun setShowBSAdjustableSummaryDialog(item: MutableState<Boolean>, b: Boolean) {
    item.value = b
}

private fun getShowVatReturnDialog(item: MutableState<Boolean>) =
    item.value

/**
 * Public setter for the VAT return dialog flag, which AppScreen creates as false.
 */
fun setShowVatReturnDialog(item: MutableState<Boolean>, b: Boolean) {
    item.value = b
}

private fun getShowSelectDataDialog(item: MutableState<Boolean>) =
    item.value

private fun setShowSelectDataDialog(item: MutableState<Boolean>, b: Boolean) {
    item.value = b
}

private fun getManagePropertyId(item: MutableState<String>) =
    item.value

private fun setManagePropertyId(item: MutableState<String>, s: String) {
    item.value = s
}

private fun getInvalidDataSourceError(item: State<AppModel.SourceDataError?>) =
    item.value

private fun getShowSelectAccountDialog(item: MutableState<Boolean>) =
    item.value

private fun setShowSelectAccountDialog(item: MutableState<Boolean>, b: Boolean) {
    item.value = b
}
private fun getShowManageClientAccountDialog(item: MutableState<Boolean>) =
    item.value

private fun setShowManageClientAccountDialog(item: MutableState<Boolean>, b: Boolean) {
    item.value = b
}

private fun getCurrentToast(item: MutableState<AppMessage?>) =
    item.value

/**
 * Given AppScreen's currentToast, a non-null message is shown as a toast on the next composition
 * and then cleared back to null.
 */
fun setCurrentToast(item: MutableState<AppMessage?>, message: AppMessage?) {
    item.value = message
}

/**
 * Shows a title and a scrolling message until closed, and owns its own open flag. With
 * showCloseButton false there is no Close button and outside taps are ignored, so the dialog
 * cannot be closed from inside and decision stays null while it is composed.
 */
@ExcludeFromCodeCoverage
/**
 * pop message
 */
@Composable
fun MessageBox (
    title: String,
    message: String,
    showCloseButton: Boolean = true,
    decision: MutableState<AppMessage.PopMessageSelection?>)
{
    // Local to this dialog: once closed it stays closed for as long as this call stays in
    // composition.
    val viewMessage = remember { mutableStateOf(true) }

    // decision is written on every composition: null while shown, No once closed, so callers poll
    // it rather than get a callback.
    if (viewMessage.value.not()) {
        decision.value = AppMessage.PopMessageSelection.No
    } else {
        decision.value = null

        val scroll = rememberScrollState(0)

        // Outside taps and the back key close the dialog only when a close button is allowed.
        AlertDialog(
            onDismissRequest = {
                if (showCloseButton) {
                    viewMessage.value = false
                } else {
                    //ignore
                }
            },
            title = {
                Text(text = title)
            },
            text = {
                Text(
                    message,
                    modifier = Modifier
                        .verticalScroll(scroll)
                )
            },
            //View Logs(TODO) & Close
            buttons = {
                Row(
                    modifier = Modifier.padding(horizontal = 3.dp, vertical = 3.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {


                    if (showCloseButton) {
                        TextButton(onClick = {
                            viewMessage.value = false
                        })
                        {
                            Text("Close")
                        }
                    }
                }
            }
        )



        // Keyed on the scroll range, so the text jumps to its end each time the content grows and
        // the newest lines stay in view.
        LaunchedEffect(scroll.maxValue) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
}

/**
 * Same display as MessageBox, but the buttons come from message: a first button when
 * showCloseButton is set, labelled Yes when isYesNo and OK otherwise, and a No button when
 * isYesNo. The title falls back to message.type.title when message.title is blank.
 */
@ExcludeFromCodeCoverage
/**
 * pop message
 */
@Composable
fun AppMessageBox (
    message : AppMessage,
    decision: MutableState<MessageType?>)
{
    val viewMessage = remember { mutableStateOf(true) }


    // Unlike MessageBox, each button writes its own result: OK or Yes gives Ok, No gives Cancel,
    // and closing by dismissal gives Dismiss.
    if (viewMessage.value.not()) {
        // Dismiss is written only if nothing was recorded yet, so the Ok or Cancel from the click
        // that closed the dialog survives this pass.
        if (decision.value == null) decision.value = MessageType.Dismiss
    } else {
        // Cleared on every composition while shown, so an Ignore from a blocked dismissal lasts
        // only until this dialog composes again.
        decision.value = null

        val scroll = rememberScrollState(0)

        AlertDialog(
            onDismissRequest = {
                if (message.showCloseButton) {
                    // With a close button, an outside tap or back press records Dismiss and closes
                    // the dialog; without one, it records Ignore and the dialog stays open.
                    decision.value = MessageType.Dismiss
                    viewMessage.value = false
                } else {
                    //ignore
                    decision.value = MessageType.Ignore
                }
            },
            title = {
                Text(text = message.title.ifBlank { message.type.title })
            },
            text = {
                Text(
                    message.message,
                    modifier = Modifier
                        .verticalScroll(scroll)
                )
            },
            //View Logs(TODO) & Close
            buttons = {
                /*
                 * Custom LAyout because we want to overide default button positions
                 * to account for the 3 modes Ok, Yes/No,
                 */
                Layout(
                    content =
                    {
                        if (message.showCloseButton) {
                            // Confirming writes Ok before hiding, and that is the value the hidden
                            // branch above then keeps.
                            TextButton(
                                onClick = {
                                    decision.value = MessageType.Ok
                                    viewMessage.value = false
                                }
                            ) {
                                if (message.isYesNo.not()) {
                                    Text("OK")
                                } else {
                                    Text("Yes")
                                }
                            }
                        }

                        if (message.isYesNo) {
                            // Present only for yes/no messages; No records Cancel.
                            TextButton(
                                onClick = {

                                    decision.value = MessageType.Cancel
                                    viewMessage.value = false
                                }
                            ) {

                                Text("No")

                            }
                        }
                    },
                    measurePolicy = {
                            measurables: List<Measurable>, constraints: Constraints ->
                        val buttons = measurables.map { measurable ->
                            measurable.measure(
                                Constraints(
                                    maxWidth = constraints.maxWidth / measurables.size
                                )
                            )
                        }
                        layout(
                            //WIDTH
                            width = buttons.sumOf { it.width },
                            height = buttons.maxOf { it.height }
                        ) {
                            // Each button was measured with maxWidth divided by the button count,
                            // so with 300 px and two buttons each is at most 150. The layout is as
                            // wide as the buttons together and as tall as the tallest one.
                            val xSize = buttons.sumOf { it.width }

                            //if width > screen then only the first button is placed
                            if (xSize > constraints.maxWidth) {
                                val cult = buttons.first()

                                // Only the first button is placed here, at (count - 1) * (maxWidth
                                // - its width) / count: two buttons, maxWidth 300 and a first
                                // width of 200 give x = 1 * 100 / 2 = 50.
                                cult.place(
                                    x = (buttons.size - 1) * (constraints.maxWidth - cult.width) / buttons.size,
                                    y = 0
                                )
                            } else {

                                //else place the buttons side by side
                                buttons.foldIndexed(0) { index, xStart, nextPlaceable ->
                                    nextPlaceable.place(
                                        x = xStart,
                                        y = 0
                                    )
                                    // Returns the next start x, so widths 80 and 60 put the
                                    // buttons at 0 and 80.
                                    xStart + nextPlaceable.width
                                }

                            }
                        }
                    }
                )

            }
        )

        LaunchedEffect(scroll.maxValue) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
}

/**
 * Lists the accounts with radio buttons and reports the picked name through onSelected. The choice
 * starts empty and is not preset to the active account, so Select passes null until a row is
 * tapped. Cancel and outside taps both call onDismiss.
 */
@Composable
fun SelectAccountDialog( accounts: List<AccountSettings>, activeAccount: String,
                         onDismiss: () -> Unit,
                         onSelected: (String?) -> Unit,
) {


    //TODO remember the settings
    val select = remember { mutableStateOf<String?>(null) }

    // Stays visible as long as the caller composes it; it does not hide itself.
    AlertDialog(

        onDismissRequest = {
            onDismiss()
        },
        title =
        {
            Text("Select Bridge Software Account")
        },
        text =
        {
            Column(modifier = Modifier.padding(top = 20.dp)) {

                LazyColumn(modifier =
                Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                ) {

                    // Indexed by position, so each row shows the account at that index of the list
                    // passed in.
                    items(accounts.size) { i ->

                        val item = accounts[i]

                        // The background sits between two paddings: 4 dp outside it separates
                        // rows, 3 dp inside it surrounds the content, and the click area lies
                        // inside the 3 dp.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .background(color = if (item.name == activeAccount) Color.Magenta else Color.White)
                                .padding(3.dp)
                                .clickable {
                                    // Row tap and radio tap set the same value, so either selects
                                    // the account.
                                    select.value = item.name
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selection is by name, so two accounts with the same name are both
                            // marked when either one is tapped.
                            RadioButton(
                                selected = (select.value == item.name),
                                onClick = { select.value = item.name }
                            )
                            Text(text = item.name)
                        }
                    }
                }

            }
        },
        buttons =
        {

            Row(modifier = Modifier.padding(all = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly

            ) {
                // Cancel leaves the selection as it is; in AppScreen onDismiss hides the dialog,
                // and leaving composition drops that selection.
                TextButton(
                    onClick = {
                        onDismiss()
                    }
                ) {
                    Text("Cancel")
                }




                // Select hands over whatever is selected, null included, and onSelected decides
                // what to do with null.
                Button(

                    onClick = {

                        onSelected(select.value)
                    }
                )
                {
                    Text("Select")
                }
            }
        }
    )
}

/**
 * Edits or creates a client account with local state seeded from clientSettings. Save builds a new
 * ClientSettings from the three flags, the first text field as publicAccountName and the second as
 * description, and carries accountName and keyOfActiveAccount over from clientSettings, both null
 * when creating. Save and Cancel both sit in the dismissButton slot, and confirmButton is empty.
 */
@Composable
fun ManageClientAccountsDialog(
    clientSettings: ClientSettings?,
    availableAccounts: List<AccountSettings>?,
    onCancel: () -> Unit,
    onSave: (ClientSettings) -> Unit
) {
    // These remembers have no keys, so fields are seeded from clientSettings only on first
    // composition; a different clientSettings passed later does not reset them.
    var accountName by remember {
        mutableStateOf(clientSettings?.publicAccountName.orEmpty())
    }
    var description by remember {
        mutableStateOf(clientSettings?.description.orEmpty())
    }

    // A null clientSettings and a null flag both become false through the == true test.
    val hasBusiness = remember {
        mutableStateOf(clientSettings?.hasBusiness == true)
    }
    val hasLand = remember {
        mutableStateOf(clientSettings?.hasLand == true)
    }
    val isVatRegistered = remember {
        mutableStateOf(clientSettings?.hasVat == true)
    }

    // Both start hidden even when editing a client that already has VAT, business or land, and
    // stay hidden until the matching radio is clicked.
    val showVatDetailsBox = remember { mutableStateOf(false) }
    val showIncomeTaxDetails = remember { mutableStateOf(false) }

    // The VAT entry shared with VatEntryCommon; it is cleared when VAT is unticked and after Save.
    val vatTextEntry = remember {
        mutableStateOf("")
    }

    // The title prefix switches to Secondary Details once business or land has been ticked in this
    // dialog.
    val status = if (showIncomeTaxDetails.value) "Secondary Details" else "Bridge Software (Island Apps)"
    //todo use labels
    AlertDialog(
        onDismissRequest =
        {
            onCancel()
        },
        title =
        {
            Text(
                "$status:" +
                        "Create Client Account"

            )
        },
        text =
        {
            Column(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
            )

            {
                // Fixed help text shown above the inputs.
                Column(
                    Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Save details currently active on Bridge Software",
                        style = White14Medium,
                        modifier = Modifier.padding(bottom = 3.dp)
                    )
                    Text(text = "Note: If any data series using this account are selected on the business, self employment, lost and claims or property screens,")
                    Text(text = "any changes you make now will set future AAA calculations to prompt for saving before loading new data." )
                    Text(text = "It is good practise to add the same(ish) name to any data source you use to save AAA preferences to.")
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .weight(weight = 1.0f),
                    horizontalArrangement = Arrangement.Start
                ) {


                    Column(
                        Modifier
                            .fillMaxWidth()
                    ) {

                        Text(
                            "Choose a description to help identify the account/ client",
                            maxLines = 2,
                        )

                        // Despite the shared label, this field becomes publicAccountName and gates
                        // the Save button; the next field becomes description.
                        TextField(
                           value = accountName,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Description") },
                            onValueChange = {
                                accountName = it
                            }
                        )

                        Text("Account Description", modifier = Modifier.padding(top = 3.dp))

                        TextField(
                            value = description,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Description") },
                            maxLines = 3,
                            onValueChange = { description = it }
                        )

                        //todo use state if no income taxables pc details
                        if (isVatRegistered.value || hasBusiness.value)
                            // Shown for VAT or business but not for land alone, while the label
                            // lower down appears for business or land.
                            Text("NINO required:", modifier = Modifier.padding(top = 3.dp))

                        val ninoTextEntry = remember {
                            mutableStateOf("")
                        }



                        if (isVatRegistered.value || hasBusiness.value || hasLand.value)
                            if (showIncomeTaxDetails.value)
                                // The NINO field needs showIncomeTaxDetails, which only the
                                // business and land radios set, so ticking VAT alone never shows
                                // it.
                                NinoField(ninoTextEntry)


                        if (showVatDetailsBox.value) {
                            // Remembered inside the if, so this key is reset to null each time the
                            // VAT box is hidden and shown again.
                            val vatKeyOfActiveAccount = remember {
                                mutableStateOf<String?>(null)
                            }
                            // Passes the stored accountName of the client being edited, which is
                            // null for a new client.
                            VatEntryCommon(vatTextEntry, vatKeyOfActiveAccount, clientSettings?.accountName)
                        }

                        // The VAT details toggle exists only while VAT is ticked, and its click
                        // handler checks that condition again.
                        if (isVatRegistered.value)
                            Row(horizontalArrangement = Arrangement.Start) {
                                // This click turns the box on and off.
                                RadioButton(showVatDetailsBox.value,
                                    onClick = {
                                        //to fix clicking and clearing all
                                    if (isVatRegistered.value)
                                        showVatDetailsBox.value = showVatDetailsBox.value.not();
                                    }
                                )
                                Text("VAT Login Details", modifier = Modifier.padding(vertical = 3.dp))
                            }

                        Row(horizontalArrangement = Arrangement.Start) {
                            Column() {
                                Row() {
                                    RadioButton(isVatRegistered.value,
                                        onClick = {
                                            isVatRegistered.value = isVatRegistered.value.not();
                                            if (!isVatRegistered.value) {
                                                // Unticking VAT also hides the VAT box and clears
                                                // its entry, so no VAT input survives into a save
                                                // without VAT.
                                                showVatDetailsBox.value = isVatRegistered.value; //all false
                                                vatTextEntry.value = "" //clear
                                            }
                                        }
                                    )
                                    Text("Pay VAT in this account", modifier = Modifier.padding(vertical = 3.dp))
                                }
                                Row() {
                                    // Recomputes income tax visibility from both flags: with land
                                    // off, ticking business shows it and unticking business hides
                                    // it again.
                                    RadioButton(hasBusiness.value,
                                        onClick = {
                                            hasBusiness.value = hasBusiness.value.not()
                                            showIncomeTaxDetails.value = hasBusiness.value || hasLand.value
                                        }
                                    )
                                    Text("Account includes Sole Trader and/or UK Property", modifier = Modifier.padding(vertical = 3.dp), style = White15Book)
                                }
                                Row() {
                                    // Toggling land updates the same visibility as business, also
                                    // from both flags.
                                    RadioButton(hasLand.value,
                                        onClick = {
                                            hasLand.value = hasLand.value.not()
                                            showIncomeTaxDetails.value = hasBusiness.value || hasLand.value
                                        }
                                    )
                                    Text("Account includes UK Property", modifier = Modifier.padding(vertical = 3.dp), style = White15Book)
                                }
                                // Appears whenever business or land is ticked, so when editing a
                                // client that already has either, this label shows before the NINO
                                // field does.
                                if (hasBusiness.value || hasLand.value) Text("NINO required:")
                            }
                        }

                    }
                }
            }
        },

        confirmButton =
        {},

        dismissButton =
        {

            Button(
                    enabled =  accountName.isNotBlank() && when (isVatRegistered.value) {
                    // Save needs a non-blank first field and, only when VAT is ticked, input that
                    // VatValidator accepts; with VAT unticked any VAT text is ignored.
                    true -> VatValidator.isValidVatLoginInput(vatTextEntry.value)
                    false -> true
                },
                onClick =
                { //create the copy buypass logic preserved keyOfActiveAccount
                    onSave(ClientSettings(hasVat = isVatRegistered.value,
                        hasLand = hasLand.value, hasBusiness = hasBusiness.value,
                        accountName = clientSettings?.accountName,
                        publicAccountName = accountName,//In case of update
                        //non changeable items
                        description = description,
                        keyOfActiveAccount = clientSettings?.keyOfActiveAccount))

                    vatTextEntry.value = ""
                    showVatDetailsBox.value = false

                }
            )
            {
                Text("Save")
            }
            //todo [open] show/hide toggle

            TextButton(


                onClick =
                {
                    onCancel()

                }

            )
            {
                // Cancel only calls onCancel; in AppScreen that hides the dialog, and leaving
                // composition drops everything typed here.
                Text("Cancel")
            }
        },
    )
}

/**
 * Has no restart scope of its own, so a change to a state read here, such as viewMessage,
 * recomposes the calling composable's scope. Otherwise it matches AppMessageBox apart from the
 * values it records.
 */
@NonRestartableComposable
@Composable
fun AppMessageBox2 (
    message : AppMessage,
    decision: MutableState<MessageType?>)
{
    val viewMessage = remember { mutableStateOf(true) }

    // Same shape as AppMessageBox with different results: Yes or OK gives ManualConfirm, No gives
    // Ignore, and dismissal with a close button gives Dismiss.
    if (viewMessage.value.not()) {
        if (decision.value == null) decision.value = MessageType.Dismiss
    } else {
        decision.value = null

        val scroll = rememberScrollState(0)

        // Without a close button an outside tap records ManualConfirm, the same value as OK or
        // Yes, yet the dialog stays open.
        AlertDialog(
            onDismissRequest = {
                if (message.showCloseButton) {
                    decision.value = MessageType.Dismiss
                    viewMessage.value = false
                } else {
                    //ignore
                    decision.value = MessageType.ManualConfirm
                }
            },
            title = {
                Text(text = message.title.ifBlank { message.type.title })
            },
            text = {
                Text(
                    message.message,
                    modifier = Modifier
                        .verticalScroll(scroll)
                )
            },
            //View Logs(TODO) & Close
            buttons = {

                    /*
                     * Custom LAyout because we want to overide default button positions
                     * to account for the 3 modes Ok, Yes/No,
                     */
                    Layout(
                        content =
                        {
                            if (message.showCloseButton) {
                                // Records ManualConfirm before hiding, so the hidden branch above
                                // keeps it instead of writing Dismiss.
                                TextButton(
                                    onClick = {
                                        decision.value = MessageType.ManualConfirm
                                        viewMessage.value = false
                                    }
                                ) {
                                    if (message.isYesNo.not()) {
                                        Text("OK")
                                    } else {
                                        Text("Yes")
                                    }
                                }
                            }

                            if (message.isYesNo) {
                                TextButton(
                                    onClick = {

                                        decision.value = MessageType.Ignore
                                        viewMessage.value = false
                                    }
                                ) {

                                    Text("No")

                                }
                            }
                        },
                        measurePolicy = {
                                measurables: List<Measurable>, constraints: Constraints ->
                            val buttons = measurables.map { measurable ->
                                    measurable.measure(
                                        Constraints(
                                            maxWidth = constraints.maxWidth / measurables.size
                                        )
                                    )
                                }
                            layout(
                                //WIDTH
                                width = buttons.sumOf { it.width },
                                height = buttons.maxOf { it.height }
                            ) {
                                val xSize = buttons.sumOf { it.width }

                                //if width > screen then only the first button is placed
                                if (xSize > constraints.maxWidth) {
                                    val cult = buttons.first()

                                    // Same overflow placement as AppMessageBox: (count - 1) *
                                    // (maxWidth - first width) / count.
                                    cult.place(
                                        x = (buttons.size - 1) * (constraints.maxWidth - cult.width) / buttons.size,
                                        y = 0
                                    )
                                } else {

                                    //else place the buttons side by side
                                    buttons.foldIndexed(0) { index, xStart, nextPlaceable ->
                                        nextPlaceable.place(
                                            x = xStart,
                                            y = 0
                                        )
                                        xStart + nextPlaceable.width
                                    }

                                }
                            }
                        }
                    )

                }
            )

        LaunchedEffect(scroll.maxValue) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
}




/**
 * Shows a title on an animated red-to-grey strip above a scrolling message. viewMessage belongs to
 * the caller; Cancel and outside taps both set it false and then call onDismiss, and no other
 * result is reported.
 */
@Composable
fun ProgressBox(
    title: String,
    message: String,
    onDismiss: (()->Unit)? = null,
    viewMessage: MutableState<Boolean>) {



    // Nothing is composed while hidden, so the animation and scroll state restart each time the
    // box is shown.
    if (viewMessage.value) {
        val infiniteTransition =
            rememberInfiniteTransition()
        // The default repeat mode restarts, so the colour fades red to dark grey over 1500 ms,
        // then jumps back to red.
        val colorAnim =
            infiniteTransition.animateColor(
                initialValue = Color.Red,
                targetValue = Color.DarkGray,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 1500,
                        easing = LinearEasing
                    )
                )
            )

        // The dialog's own modifier paints red behind it, while only the title strip carries the
        // animated colour.
        AlertDialog(
            onDismissRequest = {
                //ok
                viewMessage.value = false
                onDismiss?.invoke()
            },
            modifier = Modifier.background(color = Color.Red),

            title = {
                Text(text = title,
                    Modifier.background(color = colorAnim.value).padding(vertical = 15.dp, horizontal = 7.dp).fillMaxSize(),
                )
            },
            text = {
                val scroll = rememberScrollState(0)
                if (message.isNotBlank())
                    Text(message, modifier = Modifier.verticalScroll(scroll))
                LaunchedEffect(scroll.maxValue) {
                    // Runs even when the message is blank and no text is shown, in which case
                    // there is nothing to scroll.
                    scroll.scrollTo(scroll.maxValue)
                }
                   },
            buttons = {


                TextButton(onClick = {
                    //ok
                    viewMessage.value = false
                    onDismiss?.invoke()

                }) {
                    Text("Cancel")
                }
            }
        )
    }
}

/**
 * Like ProgressBox but with an optional title and optional buttons. Cancel and outside taps hide
 * it and call onDismiss; Ok hides it and calls onConfirm without onDismiss.
 */
@Composable
fun SimpleDialog(
    title: String? = null,
    message: String,
    onDismiss: (()->Unit)? = null,
    onConfirm: (()->Unit)? = null,
    showDialog: MutableState<Boolean>,
    showCancel: Boolean = true) {



    if (showDialog.value) {

        // Same colour animation as ProgressBox, composed only while the dialog is shown.
        val infiniteTransition =
            rememberInfiniteTransition()
        val colorAnim =
            infiniteTransition.animateColor(
                initialValue = Color.Red,
                targetValue = Color.DarkGray,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 1500,
                        easing = LinearEasing
                    )
                )
            )

        AlertDialog(
            onDismissRequest = {
                //ok
                showDialog.value = false
                onDismiss?.invoke()
            },
            modifier = Modifier.background(color = Color.Red),

            title = if (title != null) {{
                // A null title drops the title slot altogether, so the animated strip appears only
                // when a title is given.
                Text(text = title,
                    Modifier.background(color = colorAnim.value).padding(vertical = 15.dp, horizontal = 7.dp).fillMaxSize(),
                )
            }} else null,
            text = {
                val scroll = rememberScrollState(0)
                Text(message, modifier = Modifier.verticalScroll(scroll))
                LaunchedEffect(scroll.maxValue) {
                    scroll.scrollTo(scroll.maxValue)
                }
            },
            buttons = {

                Row(
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    modifier = Modifier.fillMaxWidth()
                ) {

                    // If showCancel is false and onConfirm is null there are no buttons; outside
                    // taps still hide the dialog and call onDismiss.
                    if (showCancel) {
                        // Cancel is offered unless showCancel is false, and it does the same as an
                        // outside tap.
                        TextButton(onClick = {
                            //ok
                            showDialog.value = false
                            onDismiss?.invoke()
                        }) {
                            Text("Cancel")
                        }
                    }

                    // onConfirm is smart-cast to non-null inside this block, so the Ok button is
                    // built only when there is something to call.
                    if (onConfirm != null)
                    {
                        TextButton(onClick = {
                            //ok + confirm
                            showDialog.value = false
                            onConfirm.invoke()

                        }) { Text("Ok") }
                    }
                }
            }
        )
    }
}




 /**
  * Passes the string through a byte round trip; the initial value of returnMe is always replaced
  * before it is returned.
  */
 fun getLatexSymbol(strLatex:String):String
{
    var returnMe = "";

    // toByteArray encodes as UTF-8; decoding with the platform default gives the input back
    // wherever that default is UTF-8.
    val byteArray = strLatex.toByteArray()
    // ASCII-only LaTeX such as \frac{a}{b} comes back unchanged under any ASCII-compatible
    // default, while other characters can change if the default charset is not UTF-8.
    val strDecode = byteArray.toString(Charset.defaultCharset())
    returnMe = strDecode;

    return returnMe;
}
/**
 * Renders latexText as display math inside a WebView, using the MathJax script the page loads. The
 * html is rebuilt from latexText on every composition, so a new formula gives a new page.
 */
@ExcludeFromCodeCoverage
@Composable
fun MathJaxText(latexText: String, modifier: Modifier) {
                // Inside a raw string ${'$'} yields a literal dollar sign, so the formula sits
                // between $$ delimiters as display math; latexText goes in unescaped.
                val html = """
                    <html>
                        <header>
                            <script type="text/javascript" async
                                    src="https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.8/MathJax.js?config=TeX-MML-AM_CHTML">
                            </script>
                            <script type="text/x-mathjax-config">
                                MathJax.Hub.Config({
                                    extensions: ["tex2jax.js"],
                                    jax: ["input/TeX", "output/HTML-CSS"],
                                    tex2jax: {
                                        inlineMath: [ ['${'$'}','${'$'}'], ["\\(","\\)"] ],
                                        displayMath: [ ['${'$'}${'$'}','${'$'}${'$'}'], ["\\[","\\]"] ],
                                        processEscapes: false
                                    },
                                    "HTML-CSS": { availableFonts: ["TeX"] }
                                });
                            </script>
                        </header>
                        <body>
                            <div id="main-div">
                                ${'$'}${'$'
                                }${latexText}${'$'
                                }${'$'
                                }
                            </div>
                        </body>
                    </html>
                """.trimIndent()
    // factory loads the page into a new WebView, and update loads the current html again, so the
    // view follows the latest formula.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            // Creates view
            WebView(context).apply {
                // loadData takes the markup itself together with a MIME type and an encoding, not
                // a URL.
                loadData(html, "text/html", "utf-8")
            }
        },
        update = {
            it.loadData(html,"text/html", "utf-8")
        }
    )
}


@Composable
fun ComposableLifecycle(
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    onEvent: (source: LifecycleOwner, event: Lifecycle.Event) -> Unit
) {
    // Keyed on the owner: a new owner disposes the old observer before attaching to the new one.
    DisposableEffect(lifecycleOwner) {
        // onEvent is captured when the effect starts; a new lambda passed with the same owner does
        // not replace it, because only the owner is a key.
        val observer = LifecycleEventObserver { source, event ->
            onEvent(source,event)
        }

        // A lifecycle observer added late still gets the events up to the current state, so
        // onEvent can see ON_CREATE to ON_RESUME at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removed on dispose so the lifecycle holds no reference to this observer after it
            // leaves composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Lets the user enter a VAT login through VatEntryCommon and log in. A click stamps the start time
 * on uiState and launches loginToVat in this composable's coroutine scope; success and
 * ApplicationError each end in one of the two callbacks.
 */
@Composable
fun VatLoginDialog(
    uiState: MyUiState,
    vcAppModel: VatCustomerInfoScope,
    onLoginSuccess: () -> Unit,
    onLoginError: () -> Unit)
{
    val vatNumberEntry = remember {
        mutableStateOf("")
    }

    // Starts null on each new instance of this dialog; the button below needs it to still be null.
    val keyOfActiveAccount = remember {
        mutableStateOf<String?>(null)
    }

    //TODO restore on dialog show

    val applicationLogic = remember { vcAppModel.application as VatAppLogicScope }
    // Collected with no initial value, so activeAccount must already hold a value; its
    // accountName, or null, goes to the entry form.
    val activeAccount = vcAppModel.activeAccount.collectAsState().value

    // Tied to this composable, so a login still running is cancelled if the form leaves
    // composition first.
    val scope = rememberCoroutineScope()

    // Only ApplicationError is caught; any other exception escapes the launched coroutine, and
    // neither callback runs.
    suspend fun loginToVat() {
        try {

            // Stores the entered VAT number for the login before connecting; a failure in either
            // step goes to the catch below.
            applicationLogic.setConnectionVatLogin(
                vatNumberEntry.value,
                group = null
            )

            // Runs on the IO dispatcher, so the UI stays live while it connects; its error still
            // reaches the catch below.
            withContext(Dispatchers.IO) { VeriscapeCppApi.connectToVatSync() }


            // Reached only if neither step threw.
            onLoginSuccess()
        } catch (e: ApplicationError) {
            // A null exception message becomes the text Login error, and the message is stored
            // before onLoginError so it is in place when the form is hidden.
            uiState.currentMessage =
                AppMessage(e.message ?: "Login error", type = MessageType.Error)

            // In AppScreen this only hides the form; no retry is made.
            onLoginError()
        }
    }

        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
        ) {



            // Shares its number and key states with the Login button, which reads both.
            VatEntryCommon(
                vatNumberEntry = vatNumberEntry,
                keyOfActiveAccount = keyOfActiveAccount,
                currentVatAccount = activeAccount?.accountName
            )

            Spacer(modifier = Modifier.width(10.dp))

            // The time is stamped before the coroutine starts, and each click launches a new
            // login, because the button stays enabled while one is running.
            Button(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = VatValidator.isValidVatLoginInput(vatNumberEntry.value) == true &&
                        keyOfActiveAccount.value == null,
                onClick = {
                uiState.startedBlockingJobInMillis = System.currentTimeMillis()
                scope.launch { loginToVat() }
                })
            {
                Text(text = "Login")
            }
        }

}
