/*
 * Four private composables each render one fixed uppercase string. Their RowScope receiver limits
 * callers to row content such as a button's, and private visibility limits them to this file.
 */
package com.lorvino.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.OpenTestLabel() { Text("OTEVŘÍT / NAČÍST TEST") }

@Composable private fun RowScope.NewTestLabel() { Text("ZAPSAT NOVÝ TEST") }

@Composable private fun RowScope.TestRecordsLabel() { Text("ČÍST EVIDENČNÍ ZÁZNAMY") }

@Composable private fun RowScope.ScannerLabel() { Text("ZPĚT KE SKENERU") }
