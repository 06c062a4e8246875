package ru.cybetix.master.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item that shows the load error with a retry action. */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.ErrorStateItem(message: String, viewModel: MasterViewModel) {
  // Retry runs the view model's load again rather than a separate retry path.
  ErrorState(message, viewModel::refresh)
}
