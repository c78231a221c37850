/*
 * Gets a detail's sync status by delegating to AndroidSync with the hosting activity.
 */
package com.lorvino.evidence

import androidx.activity.ComponentActivity

internal suspend fun syncEvidenceDetail(activity: ComponentActivity,
    current: EvidenceDetail): DetailSyncStatus =
        AndroidSync.recordSyncStatus(activity, current)
