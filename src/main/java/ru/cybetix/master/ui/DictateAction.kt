/*
 * Wraps the speech result launcher and the view model as a no-argument callback, and each call
 * runs dictate with both.
 */
package ru.cybetix.master.ui

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class DictateAction internal constructor(
  private val speech: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val viewModel: MasterViewModel,
) : Function0<Unit> {
  override operator fun invoke() = dictate(speech, viewModel)
}
