/*
 * Builds a form for choosing a facility type, giving it a name and picking floor or building
 * scope, writing each choice into caller-owned MutableState holders.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.AdminFacilities

@Composable private fun AdminFacilitiesColumn(f:AdminFacilities,type:MutableState<String>,name:MutableState<String>,building:MutableState<Boolean>){Column(verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
  // Each type pair gives a chip labelled by its second element, selected when type.value equals
  // its first; tapping stores that first element.
  FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){f.types.forEach{SafetyChip(it.second,type.value==it.first){type.value=it.first}}}
  // Typing is cut to 40 characters; the placeholder shows the selected type's label, or nothing if
  // no pair matches.
  OutlinedTextField(name.value,{name.value=it.take(40)},label={Text("Name")},singleLine=true,placeholder={Text(f.types.firstOrNull{it.first==type.value}?.second.orEmpty())})
  // Both chips flip one Boolean: false means this floor, true the whole building.
  FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)){SafetyChip("This floor",!building.value){building.value=false};SafetyChip("The whole building",building.value){building.value=true}}
}}
