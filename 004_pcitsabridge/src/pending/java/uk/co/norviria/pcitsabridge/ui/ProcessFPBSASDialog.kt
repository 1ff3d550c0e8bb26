package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FPBSASProcessData
import uk.co.norviria.pcitsabridge.data.FPBSAdjustments
import uk.co.norviria.pcitsabridge.data.print.PrintUtil
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

// Dialog for processing a foreign property business source adjustable summary: it holds the
// dialog state, its dismiss and submit handlers, and builds the images used for printing.
@Composable
fun ProcessFPBSASDialog(
  fpBSASProcessData: FPBSASProcessData?,
  isTestMode: Boolean,
  isAgent: Boolean,
  newFPBSAdjustments: FPBSAdjustments?,
  submissionProgress: SubmissionProgress,
  onPrint: (List<java.awt.image.BufferedImage>) -> Unit,
  onLoad: () -> Unit,
  onDeclareZero: () -> Unit,
  onSubmit: (FPBSAdjustments) -> Unit,
  onDismiss: () -> Unit,
) {
  val displayControl = remember { mutableStateOf(DisplayControl(false, false)) }
  // Changes exist exactly when new adjustments are non-null.
  val hasChanges = newFPBSAdjustments != null
  val showConfirmDismiss = remember { mutableStateOf(false) }
  // Only Pending and UserWait count as not yet submitted. Submitting is enabled only in those
  // states and only when there are changes.
  val nothingSubmitted = (submissionProgress is SubmissionProgress.Pending || submissionProgress is SubmissionProgress.UserWait)
  val displayType = remember { mutableStateOf("adjustments") }
  val scrollState = rememberScrollState()
  val scope = rememberCoroutineScope()
  // Keyed on every value the handler reads, so a changed submission state or callback rebuilds it.
  // The same handler serves both closing the dialog and the footer's dismiss action.
  val onDlgDismiss = remember(hasChanges, nothingSubmitted, onDismiss) { { lambda9(hasChanges, nothingSubmitted, onDismiss, showConfirmDismiss) } }
  AppDialog(
    title = "Process Foreign Property Business Source Adjustable Summary",
    fixedWidth = 1200.dp,
    fixedHeight = 1000.dp,
    onDismiss = onDlgDismiss,
    footer = generateSubmitButtonRow(
      Util.getSubmissionConfirmationMessage(isAgent, isTestMode),
      submitEnabled = nothingSubmitted && hasChanges,
      onPrintAction = remember(onPrint, fpBSASProcessData, newFPBSAdjustments, submissionProgress, hasChanges, scrollState) { {
      // With null data or no property details, no detail images are added. Five details give three
      // images (2, 2, 1).
      var images = mutableListOf<java.awt.image.BufferedImage>()
      // Property details are rendered two per image
      fpBSASProcessData?.fPropertyDetails?.chunked(2)?.forEach { fpDetails ->
        images.add(PrintUtil.generateImage { lambda10_0_0_0_0(fpBSASProcessData, fpDetails, newFPBSAdjustments, submissionProgress, hasChanges, scrollState, displayControl) })
      }
      // This last image is always added, so printing never gets an empty list.
      images.add(PrintUtil.generateImage { lambda10_0_0_1(fpBSASProcessData, newFPBSAdjustments, submissionProgress, hasChanges, scrollState, displayControl) })
      onPrint(images)
    } },
      onSubmitAction = remember(scope, scrollState, newFPBSAdjustments, onSubmit) { { lambda11(scope, newFPBSAdjustments, scrollState, onSubmit) } },
      onDismissAction = onDlgDismiss
    )
  ) { lambda12(fpBSASProcessData, newFPBSAdjustments, submissionProgress, hasChanges, scrollState, onLoad, onDeclareZero, displayType, displayControl, showConfirmDismiss, onDismiss) }
}
