package com.welrovio.laundryroom.ui

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.store.AppStore
import java.time.LocalDate

/**
 * Form for adding a housing invoice.
 */
class HousingInvoicesColumn(
    private val colors: LaundryColors,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val store: AppStore,
    private val email: MutableState<String>,
    private val kind: MutableState<String>,
    private val label: MutableState<String>,
    private val year: MutableState<Int>,
    private val month: MutableState<String>,
    private val whenValue: MutableState<String>,
    private val due: MutableState<String>,
    private val amount: MutableState<String>,
    private val number: MutableState<String>,
    private val note: MutableState<String>,
    private val fileName: MutableState<String?>,
    private val fileData: MutableState<String?>,
    private val reload: MutableState<Int>,
) {
    /**
     * Composable extension on ColumnScope, so callers invoke it inside a Column scope with this
     * instance in receiver position. The class keeps no state of its own: every field value lives
     * in the MutableState objects passed in by the caller, and each edit below writes straight
     * into them, which triggers recomposition.
     */
    @Composable
    fun ColumnScope.HousingInvoicesContent() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Add an invoice",
                color = colors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Email is stored exactly as typed; it is trimmed only when the request body is built.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                label = {
                    Text(
                        "Housing email (an owner)",
                        fontWeight = FontWeight.Medium,
                    )
                },
            )

            Text("What is it for?", color = colors.secondary, fontSize = 14.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips receive the shared kind state; the "other" check below reads the same
                // state on every recomposition.
                HousingKindPills(kind = kind)
            }
            // The label field appears only for "other". Its text is kept when another kind is
            // chosen, but it is sent only while kind is still "other".
            if (kind.value == "other") {
                // take(40) cuts any longer input, so a pasted 50-character name keeps its first 40
                // characters.
                OutlinedTextField(
                    value = label.value,
                    onValueChange = { label.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = {
                        Text(
                            "Name it (e.g. Parking)",
                                fontWeight = FontWeight.Medium,
                        )
                    },
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Month it covers (optional)",
                    color = colors.secondary,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                // The year arrows have no bounds and change only the year state; the chosen month
                // string is left as it is.
                OutlinePillButton("‹", onClick = { year.value = year.value - 1 })
                Text(
                    year.value.toString(),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 10.dp),
                )
                OutlinePillButton("›", onClick = { year.value = year.value + 1 })
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Period chips and the due chips further down share the same year, month,
                // whenValue and due states, so a choice in one group is visible to the other.
                HousingYearMonthPills(year = year, month = month, whenChoice = whenValue, due = due)
            }

            // The amount stays raw text. The Decimal keyboard is only a hint and does not stop
            // other characters. The value is sent as a trimmed string with no numeric check here.
            OutlinedTextField(
                value = amount.value,
                onValueChange = { amount.value = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                label = {
                    Text(
                        "Amount (e.g. 1200.00)",
                        fontWeight = FontWeight.Medium,
                    )
                },
            )

            Text("Pay it", color = colors.secondary, fontSize = 14.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These chips get the same whenValue, month and due states that the period chips
                // and the date picker also use.
                HousingWhenPills(whenChoice = whenValue, month = month, due = due)
            }
            // While due is empty the button asks for a date; otherwise it shows the stored ISO
            // string after "Due ".
            OutlinePillButton(
                if (due.value.isEmpty()) "Pick the due date" else "Due ${due.value}",
                onClick = {
                    // Start the picker at the current due date, or today if none parses.
                    val seed =
                        runCatching { LocalDate.parse(due.value) }
                            .getOrDefault(LocalDate.now())
                    DatePickerDialog(
                        context,
                        { _, y, m, d ->
                            due.value = LocalDate.of(y, m + 1, d).toString()
                            // DatePickerDialog reports a zero-based month, so m = 2 becomes month
                            // 3 above; the seed converts back with monthValue - 1. Clearing
                            // whenValue makes the explicit picked date stand in place of any
                            // whenValue choice.
                            whenValue.value = ""
                        },
                        seed.year,
                        seed.monthValue - 1,
                        seed.dayOfMonth,
                    ).show()
                },
            )

            // The invoice number is limited to 40 characters and is sent only when it is not
            // blank.
            OutlinedTextField(
                value = number.value,
                onValueChange = { number.value = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = {
                    Text(
                        "Invoice number (optional)",
                        fontWeight = FontWeight.Medium,
                    )
                },
            )

            // The note is capped at 200 characters. A note of only whitespace counts as blank and
            // is left out of the request.
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = {
                    Text(
                        "Note to housing (optional)",
                        fontWeight = FontWeight.Medium,
                    )
                },
            )

            // The launcher is started with the PDF MIME type as its only filter. Once fileName is
            // non-null, the label shows that name instead of the prompt.
            OutlinePillButton(
                text =
                    fileName.value?.let { "PDF: $it" }
                        ?: "Attach the original (PDF)",
                onClick = { launcher.launch(arrayOf("application/pdf")) },
            )
            // The body is rebuilt on every tap. Email, kind, amount and due are always present,
            // even when empty. Other keys appear only when filled: for kind "rent", an empty month
            // and a note of "  ", the body holds just those four keys. The label is added for
            // "other" even when blank, unlike number and note.
            PillButton(
                "Add invoice",
                onClick = {
                    val body =
                        mutableMapOf<String, Any?>(
                            "email" to email.value.trim(),
                            "kind" to kind.value,
                            "amount" to amount.value.trim(),
                            "due" to due.value,
                        )
                    if (kind.value == "other") body["label"] = label.value.trim()
                    if (month.value.isNotEmpty()) body["period"] = month.value
                    if (number.value.isNotBlank()) body["number"] = number.value.trim()
                    if (note.value.isNotBlank()) body["note"] = note.value.trim()
                    if (fileData.value != null) {
                        // An attachment is sent only when fileData is non-null; a name alone is
                        // not enough. If fileName is null, the name falls back to "invoice.pdf".
                        body["file"] =
                            mapOf(
                                "name" to (fileName.value ?: "invoice.pdf"),
                                "data" to fileData.value,
                            )
                    }
                    store.launch { submitHousingInvoice(store, body, amount, number, note, fileName, fileData, reload) }
                },
            )
        }
    }
}
