/*
 * Shows the body of a password prompt for an encrypted file: a message naming the file, a small
 * gap, then a masked single-line field. The typed text lives in the caller's MutableState, so
 * whoever owns that state reads the entered password from it.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Body of the password entry dialog: a message naming the encrypted file,
// followed by a masked text field bound to the password state.
@Composable
private fun passwordFileDialogBody(fileName: String, passwordState: MutableState<String>) {
	Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		Text(text = "The file $fileName is encrypted. Please enter the password:")
		Spacer(modifier = Modifier.height(8.dp))
		// Each keystroke is written back into passwordState, and the field shows that state, so
		// without the write the text would never change. The masking changes only what is
		// displayed; the stored string stays plain text.
		OutlinedTextField(
			value = passwordState.value,
			onValueChange = {
				passwordState.value = it
			},
			modifier = Modifier.fillMaxWidth(),
			singleLine = true,
			label = tabsPanelLabel,
			visualTransformation = PasswordVisualTransformation(),
		)
	}
}

/**
 * Being a top-level value, this same label lambda instance is passed on every recomposition.
 */
private val tabsPanelLabel: @Composable() (() -> Unit) = { Text("Password") }
