/*
 * Drives provider pairing from remembered states. Before pairing it asks for a code; after pairing
 * it offers a voucher, channel loading and a reset. An effect keyed on the pairing flag and both
 * page numbers calls refresh, which loads the configuration JSON and the play right. The list then
 * reads its messages and catalog objects, each with an items array and a pages count. Button
 * actions run in the screen's coroutine scope and receive the states they change.
 */
package com.obreza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Fetches the configuration pages in view. Without playback rights no channel or selection stays.
 */
internal suspend fun refresh(
    client: PlatformEnrollmentClient,
    catalogPage: MutableState<Int>,
    messagesPage: MutableState<Int>,
    configuration: MutableState<JsonObject?>,
    channels: MutableState<List<Channel>>,
    selectedCatalogId: MutableState<String?>,
    selected: MutableState<Channel?>,
    mayPlay: MutableState<Boolean>,
) {
    // Configuration is written before the play right is read. If configuration throws, mayPlay and
    // the selection keep their old values, and the caller handles the exception.
    configuration.value = client.configuration(catalogPage.value, messagesPage.value)
    mayPlay.value = client.mayPlay()
    // Clearing selected restarts the screen's selection effect with null. That effect returns at
    // once, so nothing is played once the right is lost.
    if (!mayPlay.value) {
        channels.value = emptyList()
        selectedCatalogId.value = null
        selected.value = null
    }
}

/**
 * Tenant pairing: pair with the provider's code, redeem a voucher, the panel's messages and
 * catalogue pages, the private provider's channels, Play only while the client may play, and a
 * confirmed reset of the pairing. onPlay receives the chosen entry; a failure reports it.
 */
@Composable
fun TenantPairingScreen(client: PlatformEnrollmentClient, onPlay: (Channel) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val voucher = remember { mutableStateOf("") }
    // A receipt call that throws counts as not paired, so it does not fail the first composition.
    val paired = remember { mutableStateOf(runCatching { client.receipt() != null }.getOrDefault(false)) }
    val catalogPage = remember { mutableStateOf(1) }
    val messagesPage = remember { mutableStateOf(1) }
    val libraryPage = remember { mutableStateOf(1) }
    val configuration = remember { mutableStateOf<JsonObject?>(null) }
    val channels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val selectedCatalogId = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Channel?>(null) }
    val mayPlay = remember { mutableStateOf(client.mayPlay()) }
    val confirmReset = remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    // Changing either page number or the pairing flag cancels the running load and starts a new
    // one, so only the latest pages are applied. While unpaired, the effect does nothing.
    LaunchedEffect(paired.value, catalogPage.value, messagesPage.value) {
        if (paired.value) try {
            refresh(client, catalogPage, messagesPage, configuration, channels, selectedCatalogId, selected, mayPlay)
        } catch (ex: Exception) {
            // Cancellation from a restarted or departed effect is rethrown, so it ends the
            // coroutine instead of showing as an error.
            if (ex is CancellationException) throw ex
            error.value = message(ex)
        }
    }
    // Runs each time a new entry is chosen. A null selection plays nothing, and an exception from
    // onPlay goes to the error state instead of escaping.
    LaunchedEffect(selected.value) {
        val channel = selected.value ?: return@LaunchedEffect
        runCatching { onPlay(channel) }.onFailure { reportPlaybackError(client, error) }
    }
    // Before the first refresh, or when an object lacks its items array, both lists are empty. In
    // that case only the heading and the pairing controls show.
    val data = configuration.value
    val messages = data?.getAsJsonObject("messages")
    val catalog = data?.getAsJsonObject("catalog")
    val messageItems = messages?.getAsJsonArray("items")?.toList().orEmpty()
    val catalogItems = catalog?.getAsJsonArray("items")?.toList().orEmpty()
    LazyColumn(Modifier.fillMaxSize().padding(24.dp)) {
        item {
            Text("Provider pairing", style = MaterialTheme.typography.headlineSmall)
            error.value?.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (!paired.value) {
                OutlinedTextField(code.value, { code.value = it }, label = { Text("Pairing code") }, singleLine = true)
                Button({ scope.launch { pairDevice(client, busy, error, code, paired, catalogPage, messagesPage, configuration, channels, selectedCatalogId, selected, mayPlay) } }, enabled = !busy.value) {
                    Text("Pair")
                }
            } else {
                OutlinedTextField(voucher.value, { voucher.value = it }, label = { Text("Voucher") }, singleLine = true)
                Row {
                    Button({ scope.launch { redeemVoucher(client, busy, error, voucher, catalogPage, messagesPage, configuration, channels, selectedCatalogId, selected, mayPlay) } }, enabled = !busy.value) {
                        Text("Redeem")
                    }
                    // Loading channels needs the configuration, so this button appears only after
                    // a refresh has succeeded.
                    if (data != null) Button({ scope.launch { loadProviderChannels(client, data, busy, error, channels, libraryPage) } }, enabled = !busy.value) {
                        Text("Load channels")
                    }
                    TextButton({ confirmReset.value = true }, enabled = !busy.value) { Text("Reset pairing") }
                }
            }
        }
        if (messageItems.isNotEmpty()) item { Text("Messages", style = MaterialTheme.typography.titleMedium) }
        val entryRow = EntryContent(messageItems)
        // The prefixes keep keys distinct when a message and a catalogue entry share an id,
        // because a LazyColumn needs every key to be unique.
        items(messageItems.size, EntryKeys({ "message:" + it.asJsonObject["id"].asString }, messageItems)) { entryRow(this, it) }
        item { Pager("Messages", messages, messagesPage) }
        if (catalogItems.isNotEmpty()) item { Text("Catalogue", style = MaterialTheme.typography.titleMedium) }
        // Catalogue rows receive mayPlay and both selection states. Choosing an entry there sets
        // selected and triggers the play effect above.
        val playRow = PlayEntryItem(catalogItems, client, mayPlay, selectedCatalogId, selected)
        items(catalogItems.size, PlayEntryKeys({ "entry:" + it.asJsonObject["id"].asString }, catalogItems)) { playRow(this, it) }
        item { Pager("Catalogue", catalog, catalogPage) }
        // Shows 50 channels per library page. Page 2 drops the first 50 and shows items 51 to 100,
        // and a page past the end shows no rows.
        val pageChannels = channels.value.drop((libraryPage.value - 1) * 50).take(50)
        val channelRow = ChannelItem(pageChannels, client, selectedCatalogId, selected)
        items(pageChannels.size) { channelRow(this, it) }
    }
    // The reset runs only from the dialog's confirm button. Dismissing the dialog or pressing
    // Cancel only closes it.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TextButton({ scope.launch { clearPairing(client, busy, paired, configuration, selected, channels, confirmReset, catalogPage, messagesPage, error) } }) { Text("Reset") }
            },
            dismissButton = { TextButton({ confirmReset.value = false }) { Text("Cancel") } },
            title = { Text("Reset pairing?") },
            text = { Text("This removes the pairing and its key from this device.") }
        )
    }
}

/** Previous / next for one of the panel's paged lists ("page" of "pages"). */
@Composable
private fun Pager(name: String, list: JsonObject?, page: MutableState<Int>) {
    // Draws nothing when the list is absent, has no pages field, or fits on one page.
    val pages = list?.get("pages")?.asInt ?: return
    if (pages <= 1) return
    Row {
        // The buttons are disabled at the ends, so the page stays between 1 and pages. Each new
        // value restarts the screen's load effect.
        TextButton({ page.value-- }, enabled = page.value > 1) { Text("Previous") }
        Text("$name ${page.value} / $pages")
        TextButton({ page.value++ }, enabled = page.value < pages) { Text("Next") }
    }
}
