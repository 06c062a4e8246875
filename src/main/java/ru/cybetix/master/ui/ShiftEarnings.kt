/*
 * Renders the repair master's shift controls, the queue of open repairs and a weekly earnings card
 * as Compose UI. ShiftCard and QueueSection read MasterState and pass taps to MasterViewModel:
 * shiftAction receives a string command and takeFromQueue receives a queue item id. Both disable
 * their action buttons while state.busy is true. Server timestamps are ISO-8601 instant strings
 * that the private formatters show in Moscow time, with a dash when parsing fails. EarningsCard
 * needs only an Earnings value and formats its string amounts as rubles.
 */
package ru.cybetix.master.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.cybetix.master.domain.Earnings

/**
 * Fixed zone for time and day, so their output does not depend on the device's time zone.
 */
private val moscow = ZoneId.of("Europe/Moscow")
/**
 * Null input and unparseable input both give "—", because runCatching absorbs the parse exception.
 * For example, an instant at 06:30 UTC shows as 09:30 at Moscow's UTC+3.
 */
private fun time(raw: String?): String = raw?.let{runCatching{DateTimeFormatter.ofPattern("HH:mm").withZone(moscow).format(Instant.parse(it))}.getOrNull()} ?: "—"
/**
 * Two values give four states: state.shift null means status is still loading, activeShift null
 * means no shift, a non-null activeBreak means a break, and otherwise the shift is running. An
 * active shift gets a filled secondary surface with no border; otherwise the card is an outlined
 * plain surface.
 */
@Composable fun ShiftCard(vm: MasterViewModel,state: MasterState){val shift=state.shift?.activeShift; Surface(Modifier.fillMaxWidth().testTag("shift-card"),shape=MaterialTheme.shapes.large,color=if(shift!=null)MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surface,contentColor=if(shift!=null)MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurface,border=if(shift==null)BorderStroke(1.dp,MaterialTheme.colorScheme.outlineVariant)else null){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){Icon(AppIcons.clock,null,Modifier.size(28.dp),tint=if(shift!=null)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant);Column(Modifier.weight(1f)){Text(if(state.shift==null)"Статус смены загружается…" else if(shift==null)"Смена не начата" else if(shift.activeBreak!=null)"Обед" else "Смена идёт",style=MaterialTheme.typography.titleMedium);Text(if(shift!=null)"С ${time(shift.startedAt)} по Москве. Время считает сервер." else "Без начатой смены нельзя принять ремонт и начать работу.",color=if(shift!=null)MaterialTheme.colorScheme.onSecondary.copy(.78f)else MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)}}
 // No buttons appear until the shift status has loaded. Without a shift there is one start button.
 // During a shift a toggle sends "breakEnd" or "breakStart", chosen by activeBreak, next to the
 // end button.
 if(state.shift!=null){if(shift==null) PrimaryButton("Начать смену",{vm.shiftAction("start")},Modifier.fillMaxWidth().testTag("shift-start"),!state.busy,AppIcons.play) else Row(horizontalArrangement=Arrangement.spacedBy(10.dp)){OutlinedButton(onClick={vm.shiftAction(if(shift.activeBreak!=null)"breakEnd"else"breakStart")},Modifier.weight(1f).heightIn(min=48.dp),enabled=!state.busy,shape=MaterialTheme.shapes.medium,colors=ButtonDefaults.outlinedButtonColors(contentColor=MaterialTheme.colorScheme.onSecondary)){Text(if(shift.activeBreak!=null)"Вернуться с обеда"else"Обед")};PrimaryButton("Завершить смену",{vm.shiftAction("end")},Modifier.weight(1f).testTag("shift-end"),!state.busy)}}}}}
/**
 * Returns without drawing anything when the queue is empty. The header counts the whole queue but
 * only the first ten items get cards, so 14 queued items show "(14)" over 10 cards. The title
 * joins the non-blank model and number with " · ". The take button also requires
 * state.shift.isOnShift, and the red hint appears whenever that is false.
 */
@Composable fun QueueSection(vm: MasterViewModel,state: MasterState){if(state.queue.isEmpty())return; Column(Modifier.testTag("queue-section"),verticalArrangement=Arrangement.spacedBy(8.dp)){SectionHeader("Свободные ремонты (${state.queue.size})","Сначала самые старые. Можно взять любой, если вы на смене и у вас нет ремонта в работе.");state.queue.take(10).forEach{item-> OutlinedCard(Modifier.fillMaxWidth()){Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Text("Заказ №${item.repairNumber}",style=MaterialTheme.typography.titleSmall);ClassChip(item.repairClass)};Text(listOfNotNull(item.bikeModel?.takeIf{it.isNotBlank()},item.bikeNumber?.takeIf{it.isNotBlank()}).joinToString(" · ").ifBlank{"Техника без модели"},style=MaterialTheme.typography.titleMedium);Text(item.issueDescription.ifBlank{"Неисправность не описана"},style=MaterialTheme.typography.bodyMedium,maxLines=2);Text("Ждёт с ${formatInstant(item.acceptedAt)}",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant);PrimaryButton("Взять в работу",{vm.takeFromQueue(item.id)},Modifier.fillMaxWidth().testTag("take-${item.repairNumber}"),!state.busy&&state.shift.isOnShift);if(!state.shift.isOnShift)Text("Сначала начните смену.",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.error)}}}}}
/**
 * Numeric strings get Russian grouping and two decimals, so "12345.5" becomes "12 345,50 ₽".
 * Non-numeric text is shown as is, followed by the ruble sign.
 */
private fun rubles(raw:String)=raw.toDoubleOrNull()?.let{String.format(Locale("ru"),"%,.2f ₽",it)}?:"$raw ₽"
/**
 * Shows the day and the full Russian month name in Moscow time. Any parse failure gives "—".
 */
private fun day(raw:String)=runCatching{DateTimeFormatter.ofPattern("d MMMM",Locale("ru")).withZone(moscow).format(Instant.parse(raw))}.getOrDefault("—")
/**
 * Only an exact "APPROVED" status shows the approved line. Any other value, including a different
 * letter case, shows the preliminary note.
 */
@Composable fun EarningsCard(earnings: Earnings){Surface(Modifier.fillMaxWidth().testTag("earnings-card"),shape=MaterialTheme.shapes.large,color=MaterialTheme.colorScheme.surface,border=BorderStroke(1.dp,MaterialTheme.colorScheme.outlineVariant)){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){Text("МОЙ ЗАРАБОТОК",style=MaterialTheme.typography.labelSmall,color=MaterialTheme.colorScheme.onSurfaceVariant);Text(rubles(earnings.earnedThisWeek),style=MaterialTheme.typography.headlineMedium);Text("за эту неделю (предварительно)",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant);HorizontalDivider(color=MaterialTheme.colorScheme.outlineVariant);Text("К выплате ${day(earnings.payoutDate)}: ${rubles(earnings.expectedPayout)}",style=MaterialTheme.typography.bodyLarge);Text(if(earnings.status=="APPROVED")"Ведомость утверждена" else "Расчёт предварительный, окончательно — после закрытия недели",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)}}}
